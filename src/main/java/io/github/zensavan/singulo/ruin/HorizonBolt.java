/*
 * An energy projectile with no gravity that carries a synced colour and size plus a damage amount
 * and armored flag kept only on the server. It removes itself on its first hit of any kind, or
 * once it outlives LIFETIME ticks. The owner constructor places it at the owner's eye height.
 * style and armored return the bolt so the settings can be chained. Hits on living non-guard
 * entities deal damage through the owning RuinBoss's hurtWith when there is one, otherwise
 * directly.
 */
package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * An energy bolt fired by the ruin bosses. Its colour and size are synced for the renderer; its
 * damage goes through the owner's named attacks so party scaling and the combat log see it.
 */
public class HorizonBolt extends ThrowableProjectile {
    /**
     * Synced so clients can draw the bolt; the default is white.
     */
    private static final EntityDataAccessor<Integer> COLOR =
            SynchedEntityData.defineId(HorizonBolt.class, EntityDataSerializers.INT);
    private static final EntityDataAccessor<Float> SIZE =
            SynchedEntityData.defineId(HorizonBolt.class, EntityDataSerializers.FLOAT);
    /** Bolts that fly this long without a hit burn out. */
    static final int LIFETIME = 100;

    /**
     * Kept only on the server and never synced, because only onHitEntity, which runs on the
     * server, reads it.
     */
    private float damage = 10F;
    /** Armored bolts ignore the target's armor. */
    private boolean armored;

    public HorizonBolt(EntityType<? extends HorizonBolt> type, Level level) {
        super(type, level);
    }

    public HorizonBolt(Level level, LivingEntity owner) {
        this(SinguloEntities.HORIZON_BOLT.get(), level);
        setOwner(owner);
        // Only the position is set, centred on the owner's x and z. Direction and speed are left
        // to the caller.
        setPos(owner.getX(), owner.getEyeY(), owner.getZ());
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
        // These defaults match the fallbacks in readAdditionalSaveData, so a bolt saved without
        // these keys looks unchanged.
        builder.define(COLOR, 0xFFFFFF);
        builder.define(SIZE, 0.5F);
    }

    /** Sets colour, size and damage; returns the bolt for chaining. */
    public HorizonBolt style(int rgb, float size, float damage) {
        entityData.set(COLOR, rgb);
        entityData.set(SIZE, size);
        this.damage = damage;
        return this;
    }

    public HorizonBolt armored(boolean armored) {
        this.armored = armored;
        return this;
    }

    public float damage() {
        return damage;
    }

    public boolean armored() {
        return armored;
    }

    public int color() {
        return entityData.get(COLOR);
    }

    public float size() {
        return entityData.get(SIZE);
    }

    @Override
    protected double getDefaultGravity() {
        // Zero gravity keeps the bolt on a straight line until it hits something or expires.
        return 0.0;
    }

    @Override
    public void tick() {
        super.tick();
        // tickCount is checked after super.tick has advanced it. Only the server discards the
        // bolt; clients drop it with the server's removal.
        if (!level().isClientSide() && tickCount > LIFETIME) discard();
    }

    @Override
    protected void onHitEntity(EntityHitResult result) {
        super.onHitEntity(result);
        // Clients, and hits on anything that is not living, get no damage; the bolt is still
        // removed by onHit.
        if (!(level() instanceof ServerLevel level) || !(result.getEntity() instanceof LivingEntity target)) return;
        if (RuinGuards.isGuard(target)) return;
        // Magic damage ignores armor, which is how armored bolts pierce it. Otherwise the
        // projectile source credits the owner when it is living, or no attacker.
        DamageSource source = armored ? damageSources().magic() : damageSources().mobProjectile(this,
                getOwner() instanceof LivingEntity owner ? owner : null);
        // Going through hurtWith under the name "bolt" lets the boss apply its own handling of
        // named attacks.
        if (getOwner() instanceof RuinBoss boss) boss.hurtWith("bolt", target, source, damage);
        else target.hurtServer(level, source, damage);
    }

    @Override
    protected void onHit(HitResult result) {
        // super.onHit dispatches to onHitEntity first, so the damage lands before the bolt is
        // discarded.
        super.onHit(result);
        if (!level().isClientSide()) discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.putFloat("damage", damage);
        output.putBoolean("armored", armored);
        // Colour and size are read back from the synced data, so the save holds what clients see.
        output.putInt("color", entityData.get(COLOR));
        output.putFloat("size", entityData.get(SIZE));
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        damage = input.getFloatOr("damage", 10F);
        armored = input.getBooleanOr("armored", false);
        entityData.set(COLOR, input.getIntOr("color", 0xFFFFFF));
        entityData.set(SIZE, input.getFloatOr("size", 0.5F));
    }
}
