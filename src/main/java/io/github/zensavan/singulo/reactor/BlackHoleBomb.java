package io.github.zensavan.singulo.reactor;

import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.ruin.LastArchivist;
import io.github.zensavan.singulo.ruin.WardenSingularity;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.projectile.ThrowableProjectile;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A thrown black hole bomb. Where it lands it collapses into a short-lived singularity. Near the
 * Last Archivist's arena he captures it instead: it drifts into him and he absorbs it.
 */
public class BlackHoleBomb extends ThrowableProjectile {
    /** Blocks per tick a captured bomb drifts towards its captor. */
    static final double DRIFT = 0.35;
    private @Nullable UUID captor;

    public BlackHoleBomb(EntityType<? extends BlackHoleBomb> type, Level level) {
        super(type, level);
    }

    public BlackHoleBomb(Level level, LivingEntity thrower) {
        this(SinguloEntities.BLACK_HOLE_BOMB.get(), level);
        setOwner(thrower);
        setPos(thrower.getX(), thrower.getEyeY() - 0.1, thrower.getZ());
    }

    @Override
    protected void defineSynchedData(net.minecraft.network.syncher.SynchedEntityData.Builder builder) {
    }

    /** Whether an archivist has taken the bomb. */
    public boolean captured() {
        return captor != null;
    }

    /** The archivist takes the bomb: it stops falling and drifts into him. */
    public void capture(LastArchivist archivist) {
        this.captor = archivist.getUUID();
        setNoGravity(true);
    }

    @Override
    public void tick() {
        if (captor != null && level() instanceof ServerLevel server) {
            Entity entity = server.getEntity(captor);
            if (!(entity instanceof LastArchivist archivist) || !archivist.isAlive()) {
                // A captor that is gone releases nothing: the bomb fizzles.
                discard();
                return;
            }
            Vec3 to = archivist.position().add(0, archivist.getBbHeight() / 2.0, 0).subtract(position());
            if (to.length() <= 1.5) {
                archivist.absorbBomb(server, this);
                discard();
                return;
            }
            Vec3 step = to.normalize().scale(DRIFT);
            setDeltaMovement(step);
            setPos(position().add(step));
            return;
        }
        super.tick();
    }

    /** An uncaptured bomb collapses where it lands. */
    @Override
    protected void onHit(HitResult result) {
        super.onHit(result);
        if (!(level() instanceof ServerLevel server) || captured()) return;
        Entity owner = getOwner();
        server.addFreshEntity(new WardenSingularity(server, owner != null ? owner : this, result.getLocation()));
        server.playSound(null, blockPosition(), SinguloSounds.BLACK_HOLE_FORMATION.get(), SoundSource.PLAYERS, 2.0F, 1.0F);
        discard();
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput output) {
        super.addAdditionalSaveData(output);
        output.storeNullable("captor", UUIDUtil.CODEC, captor);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput input) {
        super.readAdditionalSaveData(input);
        captor = input.read("captor", UUIDUtil.CODEC).orElse(null);
        setNoGravity(captor != null);
    }
}
