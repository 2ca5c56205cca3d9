/*
 * A thrown block projectile: the owner constructor records who threw it and which block state it
 * carries, and the state is synced so clients read it back through state(). When it strikes a
 * living entity on the server, it deals fixed damage unless the target is a ruin guard. A ruin
 * boss owner routes the hit through its own hurtWith path. After any hit the server discards it.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/** A plate of hull thrown by the Leviathan; it shows its block and hurts what it strikes. */
public class GravityDebris extends ThrowableProjectile {
    private static final EntityDataAccessor<BlockState> STATE =
            SynchedEntityData.defineId(GravityDebris.class, EntityDataSerializers.BLOCK_STATE);
    public static final float DAMAGE = 6F;

    public GravityDebris(EntityType<? extends GravityDebris> type, Level level) {
        super(type, level);
    }

    public GravityDebris(Level level, Entity owner, BlockState state) {
        this(SinguloEntities.GRAVITY_DEBRIS.get(), level);
        setOwner(owner);
        entityData.set(STATE, state);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // Entities built through the type-only constructor keep this iron block until something
        // sets the state.
        builder.define(STATE, Blocks.IRON_BLOCK.defaultBlockState());
    }

    /** The block the plate is made of. */
    public BlockState state() {
        return entityData.get(STATE);
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Damage is server work only, and ruin guards are never hurt by debris.
        if (!(level() instanceof ServerLevel level) || !(result.getEntity() instanceof LivingEntity target)
                || RuinGuards.isGuard(target)) return;
        // A non-living owner, or none, leaves the damage source without an attacker.
        var source = damageSources().mobProjectile(this, getOwner() instanceof LivingEntity owner ? owner : null);
        // A boss owner applies the damage through hurtWith under the "debris" key; any other owner
        // hurts the target directly.
        if (getOwner() instanceof RuinBoss boss) boss.hurtWith("debris", target, source, DAMAGE);
        else target.hurtServer(level, source, DAMAGE);
    }

    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        // The superclass dispatches entity hits before this runs, so the damage above lands before
        // the projectile is removed.
        if (!level().isClientSide()) discard();
    }
}
