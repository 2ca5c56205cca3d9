// Stand-in for Minecraft's PlayerAdvancements; the real class ships with the game.
package net.minecraft.server;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.Criterion;
import net.minecraft.advancements.CriterionTrigger;
import net.minecraft.advancements.CriterionTriggerInstance;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

/**
 * One player's advancement progress: the criteria granted, by advancement id. While the player is
 * online, each criterion not yet granted listens to its trigger; an advancement whose criteria are
 * all granted is done, stops listening and is announced in chat.
 */
public class PlayerAdvancements {
    private final Map<String, Set<String>> granted = new LinkedHashMap<>();
    private Map<Identifier, Advancement> advancements = Map.of();
    private ServerPlayer player;

    /** The player this progress belongs to now (a player that joins again gets its progress back). */
    public void setPlayer(ServerPlayer player) {
        this.player = player;
    }

    /** Takes the server's advancements and adds a listener for every criterion not yet granted. */
    public void load(Map<Identifier, Advancement> loaded) {
        stopListening();
        advancements = loaded;
        loaded.forEach((id, advancement) -> {
            if (isDone(id)) return;
            advancement.criteria().forEach((name, criterion) -> {
                if (!granted.getOrDefault(id.toString(), Set.of()).contains(name)) listen(criterion, id.toString(), name);
            });
        });
    }

    private <T extends CriterionTriggerInstance> void listen(Criterion<T> criterion, String advancement, String name) {
        criterion.trigger().addPlayerListener(this, new CriterionTrigger.Listener<>(criterion.triggerInstance(), advancement, name));
    }

    /** Removes every listener of this player's criteria (the player left). */
    public void stopListening() {
        for (Advancement advancement : advancements.values()) {
            advancement.criteria().values().forEach(criterion -> criterion.trigger().removePlayerListeners(this));
        }
    }

    /** Grants the criterion; false when it was granted already. A finished advancement is announced. */
    public boolean award(String advancement, String criterion) {
        boolean wasDone = isDone(Identifier.parse(advancement));
        if (!granted.computeIfAbsent(advancement, a -> new LinkedHashSet<>()).add(criterion)) return false;
        Advancement loaded = advancements.get(Identifier.parse(advancement));
        if (loaded != null && !wasDone && isDone(Identifier.parse(advancement))) {
            loaded.criteria().forEach((name, c) -> unlisten(c, advancement, name));
            if (player != null) {
                player.getServer().getPlayerList().broadcastSystemMessage(Component.translatable("chat.type.advancement.task",
                        player.getDisplayName(), loaded.title().orElse(Component.literal(advancement))), false);
            }
        }
        return true;
    }

    private <T extends CriterionTriggerInstance> void unlisten(Criterion<T> criterion, String advancement, String name) {
        criterion.trigger().removePlayerListener(this, new CriterionTrigger.Listener<>(criterion.triggerInstance(), advancement, name));
    }

    /** Whether every criterion of the loaded advancement is granted. */
    public boolean isDone(Identifier advancement) {
        Advancement loaded = advancements.get(advancement);
        return loaded != null && granted.getOrDefault(advancement.toString(), Set.of()).containsAll(loaded.criteria().keySet());
    }
}
