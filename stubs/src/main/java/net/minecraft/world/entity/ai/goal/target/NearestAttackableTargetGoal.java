// Stand-in for Minecraft's NearestAttackableTargetGoal; the real class ships with the game.
package net.minecraft.world.entity.ai.goal.target;

import java.util.Comparator;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.targeting.TargetingConditions;
import net.minecraft.world.entity.player.Player;
import org.jspecify.annotations.Nullable;

/**
 * Targets the nearest attackable entity of a class within follow range, looking once in
 * {@code randomInterval} ticks, filtered by an optional selector.
 */
public class NearestAttackableTargetGoal<T extends LivingEntity> extends TargetGoal {
    protected final Class<T> targetType;
    protected final int randomInterval;
    private final TargetingConditions.@Nullable Selector selector;

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, boolean mustSee) {
        this(mob, targetType, 10, mustSee, false, null);
    }

    public NearestAttackableTargetGoal(Mob mob, Class<T> targetType, int randomInterval, boolean mustSee,
            boolean mustReach, TargetingConditions.@Nullable Selector selector) {
        // mustReach is ignored here; Minecraft passes it to TargetGoal, which then rejects targets
        // that no path reaches.
        super(mob, mustSee);
        this.targetType = targetType;
        this.randomInterval = randomInterval;
        this.selector = selector;
    }

    @Override
    public boolean canUse() {
        // Minecraft halves the constructor's interval, rounding up; this stub uses it as given.
        if (randomInterval > 0 && mob.getRandom().nextInt(randomInterval) != 0) return false;
        if (!(mob.level() instanceof ServerLevel level)) return false;
        double range = getFollowDistance();
        targetMob = level.getEntitiesOfClass(targetType, mob.getBoundingBox().inflate(range, 4.0, range),
                        candidate -> candidate.isAlive() && !(candidate instanceof Player p && (p.isCreative() || p.isSpectator()))
                                && (selector == null || selector.test(candidate, level))
                                && canAttack(candidate))
                .stream()
                .min(Comparator.comparingDouble(mob::distanceToSqr))
                .orElse(null);
        return targetMob != null;
    }
}
