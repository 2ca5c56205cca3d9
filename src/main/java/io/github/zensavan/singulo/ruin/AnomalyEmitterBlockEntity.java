package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloTags;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * An anomaly emitter: every 4 ticks it sweeps a {@value #WIDTH}x{@code
 * WIDTH}x{@value #HEIGHT} column above the block and applies its field to
 * every living entity inside. The effects last 10 ticks, so they carry over
 * to the next sweep and fade shortly after an entity leaves the column.
 */
public class AnomalyEmitterBlockEntity extends BlockEntity {

    /** Width of the square footprint, in blocks. */
    public static final int WIDTH = 5;
    /** Height of the column above the block, in blocks. */
    public static final int HEIGHT = 7;
    /**
     * Must stay below DURATION, or effects would lapse between sweeps.
     */
    static final int INTERVAL = 4;
    /**
     * With sweeps every 4 ticks, an entity leaving the column keeps its effects for at most 10
     * more ticks.
     */
    static final int DURATION = 10;
    /** Blocks/tick added to a heavied entity's fall. */
    static final double HEAVY_PULL = 0.09D;

    public AnomalyEmitterBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ANOMALY_EMITTER.get(), pos, state);
    }

    /** The emitter's column, centred over the block and starting one block above it. */
    public AABB area() {
        // Half is 2.5, so the column spans from x-2 to x+3 (5 blocks centred on the block) and
        // from y+1 to y+8.
        double half = WIDTH / 2.0D;
        return new AABB(
                worldPosition.getX() + 0.5D - half, worldPosition.getY() + 1,
                worldPosition.getZ() + 0.5D - half,
                worldPosition.getX() + 0.5D + half, worldPosition.getY() + 1 + HEIGHT,
                worldPosition.getZ() + 0.5D + half);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, AnomalyEmitterBlockEntity be) {
        // Every emitter sweeps on the same game tick. A state without the FIELD property does
        // nothing.
        if (level.getGameTime() % INTERVAL != 0 || !state.hasProperty(AnomalyEmitterBlock.FIELD)) {
            return;
        }
        AnomalyEmitterBlock.Field field = state.getValue(AnomalyEmitterBlock.FIELD);
        // Assumes this is only ticked on the server side.
        ServerLevel server = (ServerLevel) level;
        AABB area = be.area();
        for (LivingEntity entity : level.getEntitiesOfClass(LivingEntity.class, area,
                e -> e.isAlive() && !e.isSpectator())) {
            apply(entity, field);
        }
        // Runs every 12 ticks, which is every third sweep.
        if (level.getGameTime() % (INTERVAL * 3L) == 0) {
            be.particles(server, field, area);
        }
    }

    /** Applies the field; the 10-tick effects outlast the 4-tick sweep interval. */
    public static void apply(LivingEntity entity, AnomalyEmitterBlock.Field field) {
        // Only fields whose gravity() is true skip tagged immune types and flying players. The
        // other fields apply to everyone.
        if (field.gravity()
                && (entity.getType().builtInRegistryHolder().is(SinguloTags.GRAVITY_IMMUNE)
                        || entity instanceof Player player && player.getAbilities().flying)) {
            return;
        }
        switch (field) {
            // Amplifier 1 is level II. Ambient is on, particles are off and the icon is shown.
            case LIFT -> entity.addEffect(
                    new MobEffectInstance(MobEffects.LEVITATION, DURATION, 1, true, false, true));
            case HEAVY -> {
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, DURATION, 1, true, false, true));
                // Grounded entities get only the slowness. Example: rising at 0.5 becomes 0.11,
                // and falling at -0.3 becomes -0.39.
                if (!entity.onGround()) {
                    Vec3 m = entity.getDeltaMovement();
                    // Cap the upward speed, then add a downward pull.
                    entity.setDeltaMovement(m.x, Math.min(m.y, 0.2D) - HEAVY_PULL, m.z);
                    // Makes the server send the new velocity to the client, which would otherwise
                    // keep its own motion.
                    entity.hurtMarked = true;
                }
            }
            case SLOW -> {
                entity.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, DURATION, 2, true, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.MINING_FATIGUE, DURATION, 1, true, false, true));
            }
            case FAST -> {
                entity.addEffect(new MobEffectInstance(MobEffects.SPEED, DURATION, 1, true, false, true));
                entity.addEffect(new MobEffectInstance(MobEffects.HASTE, DURATION, 0, true, false, true));
            }
        }
    }

    /** Field-specific particles: end rods at the bottom (LIFT), reverse portal at the top (HEAVY), spread through the column otherwise. */
    private void particles(ServerLevel level, AnomalyEmitterBlock.Field field, AABB area) {
        Vec3 c = area.getCenter();
        // 2.2 keeps the particle spread 0.3 inside the column's 2.5 half-width.
        double spread = WIDTH / 2.0D - 0.3D;
        switch (field) {
            case LIFT -> level.sendParticles(ParticleTypes.END_ROD, c.x, area.minY + 0.3D, c.z,
                    4, spread, 0.2D, spread, 0.06D);
            case HEAVY -> level.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, area.maxY - 0.5D, c.z,
                    6, spread, 0.5D, spread, 0.02D);
            case SLOW -> level.sendParticles(ParticleTypes.WAX_OFF, c.x, c.y, c.z,
                    4, spread, HEIGHT / 3.0D, spread, 0.0D);
            case FAST -> level.sendParticles(ParticleTypes.ELECTRIC_SPARK, c.x, c.y, c.z,
                    5, spread, HEIGHT / 3.0D, spread, 0.1D);
        }
    }
}
