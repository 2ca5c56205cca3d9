package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;

/**
 * An echo of a facility guardian: closes in, winds up and strikes. Genesis leaks call copies of it
 * as minions, which give no rewards.
 */
public class EchoSentinel extends RuinBoss {
    /** Base health, the config's default sentinelHealth; outside hard mode the sentinel has 75% of it. */
    public static final float HEALTH = 320F;
    public static final float STRIKE_DAMAGE = 9F;
    public static final int STRIKE_WINDUP = 15;
    public static final double STRIKE_REACH = 3.5;
    private int cooldown = 40;
    private int windup;

    public EchoSentinel(EntityType<? extends EchoSentinel> type, Level level) {
        super(type, level, BossEvent.BossBarColor.BLUE);
        this.xpReward = 500;
        if (!level.isClientSide()) setEffectiveHealth(health());
    }

    /** The configured base health, at 75% outside hard mode, scaled by the boss health multiplier. */
    public static double health() {
        return BossScaling.baseHealth(PackBalance.value(ServerConfig.SENTINEL_HEALTH) * (BossScaling.hardMode() ? 1.0 : 0.75));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.ATTACK_DAMAGE, STRIKE_DAMAGE)
                .add(Attributes.ARMOR, 6.0).add(Attributes.MOVEMENT_SPEED, 0.3)
                .add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.KNOCKBACK_RESISTANCE, 0.8);
    }

    @Override
    protected void onEmerged(ServerLevel level) {
        playSound(SinguloSounds.get("echo_sentinel.summon"), 1.5F, 1.0F);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (isDeadOrDying()) return;
        LivingEntity target = getTarget();
        if (target == null || !target.isAlive()) {
            windup = 0;
            return;
        }
        getLookControl().setLookAt(target);
        if (windup > 0) {
            if (--windup == 0) strike(level, target);
            return;
        }
        if (distanceToSqr(target) > STRIKE_REACH * STRIKE_REACH) getNavigation().moveTo(target, 1.1);
        else if (--cooldown <= 0) {
            windup = STRIKE_WINDUP;
            cooldown = pace(40);
            playSound(SinguloSounds.get("echo_sentinel.strike_windup"), 1.2F, 1.0F);
        }
    }

    /** The strike lands on the target if it is still within reach when the windup ends. */
    private void strike(ServerLevel level, LivingEntity target) {
        playSound(SinguloSounds.get("echo_sentinel.strike"), 1.5F, 1.0F);
        level.sendParticles(ParticleTypes.SWEEP_ATTACK, target.getX(), target.getY() + 1, target.getZ(), 1, 0, 0, 0, 0);
        if (distanceToSqr(target) <= STRIKE_REACH * STRIKE_REACH) {
            hurtWith("strike", target, damageSources().mobAttack(this), STRIKE_DAMAGE);
        }
    }

    @Override
    public boolean doHurtTarget(ServerLevel level, net.minecraft.world.entity.Entity target) {
        // Melee goes through the strike timeline only.
        return false;
    }
}
