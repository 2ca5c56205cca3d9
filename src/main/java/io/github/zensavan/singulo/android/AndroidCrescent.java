/*
 * Moves a short-lived projectile in a straight line for an android, carrying the owner's accent
 * color through synced entity data. shoot places it just ahead of the android at chest height and
 * gives it a fixed velocity. On each server tick it traces the next step against block colliders
 * and discards itself on any block hit or once past RANGE. Otherwise it damages living entities in
 * a box widened along its path, each at most once, filtered by RuinAndroid.canHit using the
 * owner's guard flag. Both sides advance its position, and it is never saved, picked or hurt.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.compat.ValueIoCompat;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** アンドロイドが放つ斬撃波。一定距離を直進し、触れた相手に一度だけダメージを与える。 */
public class AndroidCrescent extends Entity {

    /**
     * Synced to clients so rendering can use the owner's accent color through color().
     */
    private static final EntityDataAccessor<Integer> COLOR = SynchedEntityData.defineId(
            AndroidCrescent.class, EntityDataSerializers.INT);

    public static final double SPEED = 0.9;
    public static final double RANGE = 12.0;
    public static final double HALF_WIDTH = 1.2;
    static final float DAMAGE = 5.0f;

    /**
     * Stays null for an instance made only through the constructor, and a null owner leads to
     * magic damage.
     */
    private @Nullable UUID ownerId;
    /**
     * Captured when fired, so later changes on the android do not affect this shot.
     */
    private boolean guardSide;
    /**
     * UUIDs already damaged, held only in memory because the entity is never saved.
     */
    private final Set<UUID> hit = new HashSet<>();

    public AndroidCrescent(EntityType<? extends AndroidCrescent> type, Level level) {
        super(type, level);
        // It moves by setPos with no collision response, so block hits are found by the clip in
        // tick.
        this.noPhysics = true;
    }

    public static void shoot(ServerLevel level, RuinAndroid owner, Vec3 horizontalDir) {
        AndroidCrescent crescent = new AndroidCrescent(SinguloEntities.ANDROID_CRESCENT.get(), level);
        crescent.ownerId = owner.getUUID();
        crescent.guardSide = owner.isGuard();
        crescent.entityData.set(COLOR, owner.accent());
        // Flattens the direction before normalizing, so the spawn point sits 1 block up and 0.6
        // blocks ahead horizontally whatever the pitch.
        crescent.setPos(owner.position().add(0, 1, 0).add(horizontalDir.multiply(1, 0, 1).normalize().scale(0.6)));
        // Uses the given vector as-is, so its length sets the speed; a unit vector gives 0.9
        // blocks per tick.
        crescent.setDeltaMovement(horizontalDir.scale(SPEED));
        crescent.setYRot((float) (Math.atan2(-horizontalDir.x, horizontalDir.z) * 180 / Math.PI));
        // Pitch comes from asin of the y component, which expects the range -1 to 1 that a unit
        // vector gives.
        crescent.setXRot((float) (-Math.asin(horizontalDir.y) * 180 / Math.PI));
        level.addFreshEntity(crescent);
    }

    public int color() {
        return entityData.get(COLOR);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // White until shoot sets the owner's color.
        builder.define(COLOR, 0xFFFFFF);
    }

    @Override
    public void tick() {
        super.tick();
        Vec3 from = position();
        Vec3 to = from.add(getDeltaMovement());
        if (!level().isClientSide() && level() instanceof ServerLevel serverLevel) {
            BlockHitResult blocked = serverLevel.clip(
                    new ClipContext(from, to, ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, this));
            // Range is judged by age times SPEED rather than by distance moved, e.g. 14 * 0.9 =
            // 12.6 > 12 ends it at tickCount 14.
            if (blocked.getType() != HitResult.Type.MISS || tickCount * SPEED > RANGE) {
                discard();
                return;
            }
            // The owner is looked up again each tick and is null once it is gone or not loaded.
            Entity owner = ownerId == null ? null : serverLevel.getEntity(ownerId);
            // The box is stretched along this tick's motion, then widened 1.2 horizontally and 0.4
            // vertically.
            for (LivingEntity entity : serverLevel.getEntitiesOfClass(LivingEntity.class,
                    getBoundingBox().expandTowards(getDeltaMovement()).inflate(HALF_WIDTH, 0.4, HALF_WIDTH),
                    living -> !hit.contains(living.getUUID()))) {
                if (!RuinAndroid.canHit(guardSide, owner, entity)) {
                    continue;
                }
                // Recorded before damage so the same entity is skipped on every later tick.
                hit.add(entity.getUUID());
                entity.hurtOrSimulate(owner instanceof LivingEntity attacker
                        ? damageSources().mobAttack(attacker) : damageSources().magic(), DAMAGE);
            }
        }
        // Runs on both sides, outside the server branch, so the client keeps moving its copy too.
        setPos(to);
    }

    @Override public boolean isPickable() { return false; }

    /**
     * Not written to disk, so a shot in an unloading chunk simply disappears.
     */
    @Override public boolean shouldBeSaved() { return false; }

    @Override protected void readAdditionalSaveData(ValueInput input) {
        ValueIoCompat.read(input);
    }

    @Override protected void addAdditionalSaveData(ValueOutput output) { output.store(new CompoundTag()); }

    @Override public boolean hurtServer(ServerLevel level, DamageSource source, float amount) { return false; }
}
