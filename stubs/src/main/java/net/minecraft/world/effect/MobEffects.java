// Stand-in for Minecraft's MobEffects; the real class ships with the game.
package net.minecraft.world.effect;

import net.minecraft.core.Holder;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;

/**
 * The vanilla effects the project names. Regeneration heals and instant damage/health hurt or
 * heal; speed and slowness change the movement speed by a share per level; the others only mark
 * the entity (haste, fatigue... are read by callers).
 */
public final class MobEffects {
    public static final Holder<MobEffect> SPEED = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL, 0x33EBFF,
            false, "effect.minecraft.speed").addAttributeModifier(Attributes.MOVEMENT_SPEED,
            Identifier.withDefaultNamespace("effect.speed"), 0.2, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    public static final Holder<MobEffect> SLOWNESS = Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, 0x8BAFE0,
            false, "effect.minecraft.slowness").addAttributeModifier(Attributes.MOVEMENT_SPEED,
            Identifier.withDefaultNamespace("effect.slowness"), -0.15, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
    /**
     * Haste and mining fatigue carry no attribute modifiers in this stub, while in the game they
     * raise or lower attack speed per level.
     */
    public static final Holder<MobEffect> HASTE = plain("haste", MobEffectCategory.BENEFICIAL, 0xD9C043);
    public static final Holder<MobEffect> MINING_FATIGUE = plain("mining_fatigue", MobEffectCategory.HARMFUL, 0x4A4217);
    public static final Holder<MobEffect> LEVITATION = plain("levitation", MobEffectCategory.HARMFUL, 0xCEFFFF);
    public static final Holder<MobEffect> DARKNESS = plain("darkness", MobEffectCategory.HARMFUL, 0x292721);
    public static final Holder<MobEffect> REGENERATION = Holder.direct(new MobEffect(MobEffectCategory.BENEFICIAL,
            0xCD5CAB, false, "effect.minecraft.regeneration") {
        @Override
        public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
            if (entity.getHealth() < entity.getMaxHealth()) entity.heal(1.0F);
            return true;
        }

        @Override
        public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
            int interval = 50 >> amplifier;
            return interval <= 0 || duration % interval == 0;
        }
    });
    /** Poison hurts by 1 every 25 >> amplifier ticks, never below 1 health; wither every 40 >> amplifier ticks. */
    public static final Holder<MobEffect> POISON = hurting("poison", 0x87A363, 25, false);
    /**
     * Wither hurts with the magic damage source in this stub rather than the game's own wither
     * source, so anything that tells those two sources apart sees them alike here.
     */
    public static final Holder<MobEffect> WITHER = hurting("wither", 0x736156, 40, true);
    public static final Holder<MobEffect> INSTANT_HEALTH = Holder.direct(new HealOrHarmMobEffect(
            MobEffectCategory.BENEFICIAL, 0xF82423, false, "effect.minecraft.instant_health"));
    public static final Holder<MobEffect> INSTANT_DAMAGE = Holder.direct(new HealOrHarmMobEffect(
            MobEffectCategory.HARMFUL, 0xA9656A, true, "effect.minecraft.instant_damage"));

    private MobEffects() {
    }

    private static Holder<MobEffect> hurting(String name, int color, int interval, boolean kills) {
        return Holder.direct(new MobEffect(MobEffectCategory.HARMFUL, color, false, "effect.minecraft." + name) {
            @Override
            public boolean applyEffectTick(ServerLevel level, LivingEntity entity, int amplifier) {
                if (kills || entity.getHealth() > 1.0F) entity.hurtServer(level, entity.damageSources().magic(), 1.0F);
                return true;
            }

            @Override
            public boolean shouldApplyEffectTickThisTick(int duration, int amplifier) {
                int every = interval >> amplifier;
                return every <= 0 || duration % every == 0;
            }
        });
    }

    private static Holder<MobEffect> plain(String name, MobEffectCategory category, int color) {
        return Holder.direct(new MobEffect(category, color, false, "effect.minecraft." + name));
    }
}
