package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.data.Difficulty;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.living.LivingIncomingDamageEvent;

/**
 * The awakened guardian of the final lab: walks at its challengers and answers with shockwaves.
 * It has its own damage and health multipliers in the config and its own damage listener.
 */
public class HorizonWarden extends RuinBoss {
    /** Health when no config is loaded; the same as the config's default wardenHealth. */
    public static final float HEALTH = 1200F;
    public static final float SHOCKWAVE_DAMAGE = 10F;
    public static final double SHOCKWAVE_RADIUS = 7.0;
    private int cooldown = 60;

    public HorizonWarden(EntityType<? extends HorizonWarden> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
        this.xpReward = 500;
        if (!level.isClientSide()) setEffectiveHealth(BossScaling.baseHealth(
                (ServerConfig.SPEC.isLoaded() ? ServerConfig.WARDEN_HEALTH.get() : HEALTH) * Difficulty.wardenHealth()));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.ATTACK_DAMAGE, SHOCKWAVE_DAMAGE)
                .add(Attributes.ARMOR, 10.0).add(Attributes.MOVEMENT_SPEED, 0.28)
                .add(Attributes.FOLLOW_RANGE, 40.0).add(Attributes.STEP_HEIGHT, 1.0)
                .add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    /** Scales damage to a warden by its attribute health over its effective health. */
    public static void onIncomingDamage(LivingIncomingDamageEvent event) {
        if (event.getEntity() instanceof HorizonWarden warden) warden.scaleIncoming(event);
    }

    @Override
    protected double awakenedDamageMultiplier() {
        return ServerConfig.SPEC.isLoaded() ? ServerConfig.AWAKENED_WARDEN_DAMAGE_MULTIPLIER.get() : 1.5D;
    }

    @Override
    public double effectiveMaxHealth() {
        // The warden's awakened multiplier replaces the guardian one.
        double warden = ServerConfig.SPEC.isLoaded() ? ServerConfig.AWAKENED_WARDEN_HEALTH_MULTIPLIER.get() : 2.5D;
        return awakened() ? super.effectiveMaxHealth() / awakenedHealthMultiplier() * warden : super.effectiveMaxHealth();
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (isDeadOrDying()) return;
        LivingEntity target = getTarget();
        if (target == null || !challenger(target)) return;
        getLookControl().setLookAt(target);
        if (distanceToSqr(target) > 9.0) getNavigation().moveTo(target, 1.0);
        if (--cooldown > 0) return;
        cooldown = pace(70);
        shockwave(level);
    }

    /** A ring around the warden that hurts and throws back every challenger in reach. */
    private void shockwave(ServerLevel level) {
        playSound(SinguloSounds.get("horizon_warden.shockwave"), 2.0F, 1.0F);
        level.sendParticles(ParticleTypes.SONIC_BOOM, getX(), getY() + 0.5, getZ(), 1, 0, 0, 0, 0);
        for (Player player : level.getEntitiesOfClass(Player.class, getBoundingBox().inflate(SHOCKWAVE_RADIUS),
                RuinBoss::challenger)) {
            Vec3 away = player.position().subtract(position()).multiply(1, 0, 1);
            if (away.lengthSqr() > SHOCKWAVE_RADIUS * SHOCKWAVE_RADIUS) continue;
            if (hurtWith("shockwave", player, damageSources().mobAttack(this), SHOCKWAVE_DAMAGE)
                    && away.lengthSqr() > 1.0e-4) {
                Vec3 push = away.normalize().scale(1.2);
                player.push(push.x, 0.4, push.z);
                player.hurtMarked = true;
            }
        }
    }
}
