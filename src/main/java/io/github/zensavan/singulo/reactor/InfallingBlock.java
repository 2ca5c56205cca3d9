/*
 * Moves a block-shaped entity along a spiralling path toward a point. The spawning constructor
 * puts the block state, target, starting distance and landing distance into synced data, and a
 * client rebuilds its own Vec3 target when the TARGET entry arrives. Each tick steps toward the
 * target faster with age and nearness, plus a sideways horizontal sweep, and only the server ends
 * the entity with a puff of block particles. fall turns a position into 0..1 progress from the
 * synced distances.
 */
package io.github.zensavan.singulo.reactor;

import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * One consumed block flying toward a target point. Purely visual and never
 * saved; the server discards it once it is within the horizon distance of the
 * target or after {@link #LIFETIME} ticks.
 */
public class InfallingBlock extends Entity {
    /**
     * Synced so clients can read the carried state through block().
     */
    private static final EntityDataAccessor<BlockState> BLOCK =
            SynchedEntityData.defineId(InfallingBlock.class, EntityDataSerializers.BLOCK_STATE);
    /**
     * Synced as a float vector; the Vec3 field below is the copy that tick and fall read.
     */
    private static final EntityDataAccessor<Vector3fc> TARGET =
            SynchedEntityData.defineId(InfallingBlock.class, EntityDataSerializers.VECTOR3);
    /** Distance to the target at spawn. */
    private static final EntityDataAccessor<Float> START =
            SynchedEntityData.defineId(InfallingBlock.class, EntityDataSerializers.FLOAT);
    /**
     * Landing distance: the server discards the entity within this of the target plus 0.1, and
     * fall reaches 1.0 here.
     */
    private static final EntityDataAccessor<Float> HORIZON =
            SynchedEntityData.defineId(InfallingBlock.class, EntityDataSerializers.FLOAT);

    static final int LIFETIME = 120;

    /**
     * Stays ZERO on a client until TARGET syncs; the spawning constructor sets it directly on the
     * server.
     */
    private Vec3 target = Vec3.ZERO;

    public InfallingBlock(EntityType<? extends InfallingBlock> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    public InfallingBlock(Level level, Vec3 origin, BlockState state, Vec3 target, double landing) {
        this(SinguloEntities.INFALLING_BLOCK.get(), level);
        setPos(origin.x, origin.y, origin.z);
        this.entityData.set(BLOCK, state);
        this.entityData.set(TARGET, new Vector3f((float) target.x, (float) target.y, (float) target.z));
        this.target = target;
        // Clamped to at least 0.5, so a spawn right at the target still leaves fall a starting
        // distance.
        this.entityData.set(START, (float) Math.max(0.5, origin.distanceTo(target)));
        this.entityData.set(HORIZON, (float) landing);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        builder.define(BLOCK, Blocks.STONE.defaultBlockState());
        builder.define(TARGET, new Vector3f());
        builder.define(START, 1f);
        builder.define(HORIZON, 0.6f);
    }

    public BlockState block() {
        return this.entityData.get(BLOCK);
    }

    @Override
    public void onSyncedDataUpdated(EntityDataAccessor<?> key) {
        super.onSyncedDataUpdated(key);
        // Rebuilds the Vec3 target each time the synced vector changes.
        if (TARGET.equals(key)) {
            Vector3f v = new Vector3f(this.entityData.get(TARGET));
            this.target = new Vec3(v.x, v.y, v.z);
        }
    }

    public Vec3 target() {
        return this.target;
    }

    /** 0.0 at the starting distance, 1.0 at the horizon, clamped to that range. */
    public float fall(Vec3 particlePos) {
        float landing = this.entityData.get(HORIZON);
        float start = this.entityData.get(START);
        double distance = particlePos.distanceTo(target());
        // Example: start 10, landing 1 and distance 5.5 give 1 - 4.5 / 9 = 0.5; the 0.1 floor
        // keeps the divisor positive when start is at or below landing.
        return (float) Math.max(0, Math.min(1, 1 - (distance - landing) / Math.max(0.1, start - landing)));
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 delta = target().subtract(position());
        double distance = delta.length();
        // The 0.1 slack ends the flight just outside the horizon, and LIFETIME ends blocks that
        // never arrive.
        if (level() instanceof ServerLevel server
                && (distance <= this.entityData.get(HORIZON) + 0.1
                        || this.tickCount > LIFETIME)) {
            server.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, block()),
                    getX(), getY(), getZ(), 6, 0.1, 0.1, 0.1, 0.05);
            discard();
            return;
        }

        // Speeds up with age and when close, never overshooting the target.
        if (distance < 0.001) return;
        // Example: at tick 0 and distance 10 the speed is 0.05 + 0.025 = 0.075; at distance 0.5 it
        // is 0.05 + 0.25 / 0.6 ≈ 0.467, kept by the min to no more than the remaining distance.
        double speed = Math.min(distance, 0.05 + 0.012 * this.tickCount + 0.25 / Math.max(0.6, distance));
        Vec3 direction = delta.scale(1 / distance);
        // Horizontal sideways sweep so blocks spiral in instead of flying straight.
        Vec3 side = new Vec3(-direction.z, 0, direction.x);
        // A vertical direction has no horizontal perpendicular, so +X stands in; a tilted
        // direction gives a side shorter than 1, which is why it is normalized next.
        if (side.lengthSqr() < 1.0e-4) side = new Vec3(1, 0, 0);
        // The sideways part adds 0.6 of the speed on top of the forward step.
        Vec3 step = direction.scale(speed).add(side.normalize().scale(speed * 0.6));
        setPos(getX() + step.x, getY() + step.y, getZ() + step.z);
    }

    @Override
    public boolean isPickable() {
        return false;
    }

    @Override
    public boolean shouldBeSaved() {
        // Never written with the chunk, so the save hooks below carry no data of their own.
        return false;
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        ValueIoCompat.read(input);
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        // Merging an empty tag adds no fields.
        ValueIoCompat.write(output, (tag, lookups) -> tag.merge(new CompoundTag()));
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false;
    }
}
