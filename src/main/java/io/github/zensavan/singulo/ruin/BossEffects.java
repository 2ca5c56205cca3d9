package io.github.zensavan.singulo.ruin;

import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;

/** Applies boss-specific rules for beneficial and ordinary harmful statuses. */
public final class BossEffects {
    private BossEffects() {
    }

    public static boolean isBoss(Entity entity) {
        return entity instanceof RuinBoss || entity instanceof HorizonWarden;
    }

    /** Accepts non-harmful effects and Instant Damage. */
    public static boolean accepts(MobEffectInstance instance) {
        // Every harmful effect is refused except Instant Damage.
        return instance.getEffect().value().getCategory() != MobEffectCategory.HARMFUL
                || instance.is(MobEffects.INSTANT_DAMAGE);
    }

    /**
     * Scales Instant Healing's four health, doubling per amplifier level.
     */
    public static float healing(int amplifier, double multiplier) {
        // Amplifier 1 with multiplier 1.5 gives (int)(12 + 0.5) = 12. The max zeroes shifts that
        // overflow negative, as 4 << 29 does.
        return (int) (multiplier * Math.max(4 << amplifier, 0) + 0.5D);
    }
}
