// Stand-in for Minecraft's HealOrHarmMobEffect; the real class ships with the game.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

/** Instant health or damage: heals, or hurts with magic damage. */
class HealOrHarmMobEffect extends MobEffect {
    private final boolean harm;

    HealOrHarmMobEffect(MobEffectCategory category, int color, boolean harm, String descriptionId) {
        super(category, color, true, descriptionId);
        this.harm = harm;
    }

    @Override
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        // Unlike the game, which swaps heal and harm for entities that invert them, this stub
        // always follows the harm flag.
        if (harm) entity.hurtServer(level, entity.damageSources().magic(), 6 << amplifier);
        else entity.heal(Math.max(4 << amplifier, 0));
        return true;
    }

    @Override
    public void applyInstantenousEffect(ServerLevel level, @Nullable Entity source, @Nullable Entity cause,
            LivingEntity entity, int amplifier, double scale) {
        if (harm) entity.hurtServer(level, entity.damageSources().magic(), (float) (scale * (6 << amplifier)));
        else entity.heal((float) (scale * (4 << amplifier)));
    }
}
