// Stand-in for Minecraft's SimpleCriterionTrigger; the real class ships with the game.
package net.minecraft.advancements.critereon;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerPlayer;

/**
 * A trigger that keeps its listeners per player; {@link #trigger} grants every listening
 * criterion whose player conditions and test match.
 */
public abstract class SimpleCriterionTrigger<T extends SimpleCriterionTrigger.SimpleInstance> implements CriterionTrigger<T> {
    private final Map<PlayerAdvancements, Set<CriterionTrigger.Listener<T>>> players = new IdentityHashMap<>();

    @Override
    public final void addPlayerListener(PlayerAdvancements advancements, CriterionTrigger.Listener<T> listener) {
        players.computeIfAbsent(advancements, a -> new LinkedHashSet<>()).add(listener);
    }

    @Override
    public final void removePlayerListener(PlayerAdvancements advancements, CriterionTrigger.Listener<T> listener) {
        Set<CriterionTrigger.Listener<T>> listeners = players.get(advancements);
        if (listeners == null) return;
        listeners.remove(listener);
        if (listeners.isEmpty()) players.remove(advancements);
    }

    @Override
    public final void removePlayerListeners(PlayerAdvancements advancements) {
        players.remove(advancements);
    }

    /** Fires for the player: each of its listeners whose instance passes the test is granted. */
    protected void trigger(ServerPlayer player, Predicate<T> test) {
        PlayerAdvancements advancements = player.getAdvancements();
        Set<CriterionTrigger.Listener<T>> listeners = players.get(advancements);
        if (listeners == null || listeners.isEmpty()) return;
        List<CriterionTrigger.Listener<T>> granted = new ArrayList<>();
        for (CriterionTrigger.Listener<T> listener : listeners) {
            T instance = listener.trigger();
            if (instance.player().map(p -> p.matches(player)).orElse(true) && test.test(instance)) granted.add(listener);
        }
        for (CriterionTrigger.Listener<T> listener : granted) listener.run(advancements);
    }

    /** A criterion with optional conditions on the player. */
    public interface SimpleInstance extends CriterionTriggerInstance {
        Optional<ContextAwarePredicate> player();
    }
}
