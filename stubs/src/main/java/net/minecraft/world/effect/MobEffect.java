// Stand-in for Minecraft's MobEffect; the real class ships with the game.
package net.minecraft.world.effect;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import org.jspecify.annotations.Nullable;

/** A status effect kind. */
public class MobEffect {
    private final MobEffectCategory category;
    private final int color;
    private final boolean instant;
    private final @Nullable String descriptionId;

    protected MobEffect(MobEffectCategory category, int color) {
        this(category, color, false, null);
    }

    MobEffect(MobEffectCategory category, int color, boolean instant, @Nullable String descriptionId) {
        this.category = category;
        this.color = color;
        this.instant = instant;
        this.descriptionId = descriptionId;
    }

    public MobEffectCategory getCategory() {
        return category;
    }

    public boolean isInstantenous() {
        return instant;
    }

    public String getDescriptionId() {
        return descriptionId != null ? descriptionId : "effect.unregistered";
    }

    /** Runs each tick the effect is due; false removes the effect. */
    public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
        return true;
    }

    public void applyInstantenousEffect(ServerLevel level, @Nullable Entity source, @Nullable Entity cause,
            LivingEntity entity, int amplifier, double scale) {
        applyEffectTick(level, entity, amplifier);
    }

    public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
        return false;
    }
}
