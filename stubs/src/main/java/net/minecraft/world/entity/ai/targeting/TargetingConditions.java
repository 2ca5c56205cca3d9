// Stand-in for Minecraft's TargetingConditions; the real class ships with the game.
package net.minecraft.world.entity.ai.targeting;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/** Tests whether a mob may target an entity: alive, in range, accepted by a selector. */
public class TargetingConditions {
    private final boolean combat;
    private double range = -1.0;
    private @Nullable Selector selector;

    private TargetingConditions(boolean combat) {
        this.combat = combat;
    }

    public static TargetingConditions forCombat() {
        return new TargetingConditions(true);
    }

    public TargetingConditions range(double range) {
        this.range = range;
        return this;
    }

    public TargetingConditions selector(@Nullable Selector selector) {
        this.selector = selector;
        return this;
    }

    /** Whether {@code targeter} (may be null) may target {@code target}. */
    public boolean test(ServerLevel level, @Nullable LivingEntity targeter, LivingEntity target) {
        if (targeter == target || !target.isAlive() || target.isSpectator()) return false;
        if (selector != null && !selector.test(target, level)) return false;
        if (combat) {
            if (target instanceof Player player && player.isCreative()) return false;
            if (targeter != null && !targeter.canAttack(target)) return false;
        }
        if (targeter != null && range > 0.0 && targeter.distanceToSqr(target) > range * range) return false;
        return true;
    }

    /** Picks entities a targeter may take aim at. */
    @FunctionalInterface
    public interface Selector {
        boolean test(LivingEntity entity, ServerLevel level);
    }
}
