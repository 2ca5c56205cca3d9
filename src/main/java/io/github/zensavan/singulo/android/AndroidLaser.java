package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A ward beam column spawned at a struck point. After {@link #WARN} ticks it
 * fires for {@link #BEAM} ticks, hitting each living target in the column at
 * most once, then lingers briefly before removing itself.
 */
public class AndroidLaser extends Entity {
    /** The ward's beam colour; white by default, set to the owner's accent on spawn. */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(AndroidLaser.class, EntityDataSerializers.INT);
    /**
     * tickCount is already incremented by super.tick(), so the beam runs on ticks 22 to 30 and the
     * ward is discarded at tick 37 (22 + 9 + 6).
     */
    public static final int WARN = 22, BEAM = 9;
    /**
     * The hit box is 1.8 wide and 4 tall, rising from the ward's y.
     */
    public static final double RADIUS = 0.9, HEIGHT = 4.0;
    static final float DAMAGE = 5.0f;

    private @Nullable UUID ownerId;
    private boolean guardSide;
    /**
     * Keyed by UUID, so a target stays excluded for the ward's whole life.
     */
    private final Set<UUID> hit = new HashSet<>();

    public AndroidLaser(EntityType<? extends AndroidLaser> type, Level level) {
        super(type, level);
        this.noPhysics = true;
    }

    /**
     * Drop a ward at the struck point: starting one block above it, fall
     * through blocks without collision (at most six) until the block below
     * is solid.
     */
    public static void spawn(ServerLevel level, RuinAndroid owner, Vec3 struck) {
        AndroidLaser laser = new AndroidLaser(SinguloEntities.ANDROID_LASER.get(), level);
        laser.ownerId = owner.getUUID();
        laser.guardSide = owner.isGuard();
        laser.entityData.set(COLOR, owner.accent());
        // Start one block above the struck point. For example, a strike at y 64.3 starts at cell
        // 65, and with nothing solid below it descends at most to cell 59.
        BlockPos cell = BlockPos.containing(struck.x, struck.y + 1.0, struck.z);
        for (int i = 0; i < 6; i++) {
            BlockPos below = cell.below();
            // Any non-empty collision shape below counts as ground, even a partial one.
            if (!level.getBlockState(below).getCollisionShape(level, below).isEmpty()) break;
            cell = cell.below();
        }
        // x and z keep the exact struck point; only y snaps to the cell floor.
        laser.setPos(struck.x, cell.getY(), struck.z);
        level.addFreshEntity(laser);
    }

    /** The ward's synced beam colour. */
    public int color() { return this.entityData.get(COLOR); }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // White until spawn sets the owner's accent; the value is synced so clients can draw the
        // colour.
        builder.define(COLOR, 0xFFFFFF);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients stop here; sounds, damage and removal run only on the server.
        if (!(this.level() instanceof ServerLevel level)) return;
        if (this.tickCount == WARN) {
            // sounds play once as the beam fires
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.BEACON_DEACTIVATE, SoundSource.HOSTILE, 0.9f, 2.0f);
            level.playSound(null, this.getX(), this.getY(), this.getZ(),
                    SoundEvents.FIREWORK_ROCKET_BLAST, SoundSource.HOSTILE, 0.7f, 1.6f);
        }
        // beam phase: each target inside the column is hit at most once
        if (this.tickCount >= WARN && this.tickCount < WARN + BEAM) {
            // The caster is null when no owner is recorded or the owner is not currently in the
            // level; damage then falls back to magic.
            Entity caster = this.ownerId == null ? null : level.getEntity(this.ownerId);
            AABB column = new AABB(this.getX() - RADIUS, this.getY(), this.getZ() - RADIUS,
                    this.getX() + RADIUS, this.getY() + HEIGHT, this.getZ() + RADIUS);
            for (LivingEntity target : level.getEntitiesOfClass(LivingEntity.class, column,
                    e -> !this.hit.contains(e.getUUID()))) {
                // The box is square, so this trims it to a cylinder: horizontal distance must be
                // within RADIUS plus half the target's width, for example 1.2 for a 0.6-wide
                // target.
                if (!RuinAndroid.canHit(this.guardSide, caster, target)
                        || target.position().multiply(1, 0, 1)
                                .distanceTo(this.position().multiply(1, 0, 1)) > RADIUS + target.getBbWidth() / 2.0f) continue;
                // The target is recorded before damage is applied, so it is never retried even if
                // the hurt had no effect.
                this.hit.add(target.getUUID());
                target.hurtOrSimulate(caster instanceof LivingEntity le
                        ? this.damageSources().mobAttack(le)
                        : this.damageSources().magic(), DAMAGE);
            }
        }
        if (this.tickCount >= WARN + BEAM + 6) this.discard();
    }

    @Override
    public boolean isPickable() { return false; }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        return false; // the laser cannot be damaged
    }

    /**
     * The ward is never written to disk, so an unloaded chunk simply loses it.
     */
    @Override
    public boolean shouldBeSaved() { return false; }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        ValueIoCompat.read(in);// never persisted (no saved data)
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        // Nothing of the ward's state is written.
        out.store(new CompoundTag());
    }
}
