package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloSounds;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.BossEvent;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * A remnant wrapped in a shell of layers: while any layer stands, damage is cut to
 * {@link #SHELL_FACTOR}, and every hit that opens a new hit window peels one layer. It lifts its
 * challengers and slams them down.
 */
public class GravityRemnant extends RuinBoss {
    /** Base health, the config's default remnantHealth; outside hard mode the remnant has 400/450 of it. */
    public static final float HEALTH = 450F;
    public static final int SHELL = 8;
    /** Share of the damage that passes a standing shell. */
    public static final float SHELL_FACTOR = 0.3F;
    public static final float SLAM_DAMAGE = 8F;
    public static final int LIFT_TICKS = 30;
    private int shell = SHELL;
    private int cooldown = 60;
    private int lift;

    public GravityRemnant(EntityType<? extends GravityRemnant> type, Level level) {
        super(type, level, BossEvent.BossBarColor.PURPLE);
        this.xpReward = 500;
        if (!level.isClientSide()) setEffectiveHealth(health());
    }

    /** The configured base health, at 400/450 outside hard mode, scaled by the boss health multiplier. */
    public static double health() {
        return BossScaling.baseHealth(PackBalance.value(ServerConfig.REMNANT_HEALTH) * (BossScaling.hardMode() ? 1.0 : 400.0 / 450.0));
    }

    public static AttributeSupplier.Builder createAttributes() {
        return createMonsterAttributes()
                .add(Attributes.MAX_HEALTH, HEALTH).add(Attributes.ATTACK_DAMAGE, SLAM_DAMAGE)
                .add(Attributes.ARMOR, 4.0).add(Attributes.MOVEMENT_SPEED, 0.2)
                .add(Attributes.FOLLOW_RANGE, 32.0).add(Attributes.KNOCKBACK_RESISTANCE, 1.0);
    }

    public int shell() {
        return shell;
    }

    public void setShell(int layers) {
        this.shell = Math.max(0, layers);
    }

    /** A hit that opens a new window peels a layer; a repeat inside the window does not. */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        boolean fresh = !withinHurtWindow(source);
        boolean landed = super.hurtServer(level, source, amount);
        if (landed && fresh && shell > 0) shell--;
        return landed;
    }

    /** The shell cuts what is left of a hit after the window. */
    @Override
    protected void actuallyHurt(ServerLevel level, DamageSource source, float amount) {
        super.actuallyHurt(level, source, shell > 0 ? amount * SHELL_FACTOR : amount);
    }

    @Override
    protected void customServerAiStep(ServerLevel level) {
        super.customServerAiStep(level);
        if (isDeadOrDying()) return;
        if (lift > 0) {
            if (--lift == 0) slam(level);
            return;
        }
        if (getTarget() == null || --cooldown > 0) return;
        cooldown = pace(100);
        lift = LIFT_TICKS;
        playSound(SinguloSounds.get("gravity_remnant.lift"), 2.0F, 1.0F);
        for (Player player : rewardPlayers(level)) {
            player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, LIFT_TICKS, 2), this);
        }
    }

    /** Pulls every lifted challenger down hard. */
    private void slam(ServerLevel level) {
        playSound(SinguloSounds.get("gravity_remnant.slam"), 2.0F, 0.8F);
        for (Player player : rewardPlayers(level)) {
            player.removeEffect(MobEffects.LEVITATION);
            player.setDeltaMovement(player.getDeltaMovement().x, -1.5, player.getDeltaMovement().z);
            player.hurtMarked = true;
            level.sendParticles(ParticleTypes.EXPLOSION, player.getX(), player.getY(), player.getZ(), 1, 0, 0, 0, 0);
            hurtWith("slam", player, damageSources().mobAttack(this), SLAM_DAMAGE);
        }
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putInt("shell", shell);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        shell = input.getIntOr("shell", SHELL);
    }
}
