package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The seal console of the final lab. It wakes the Horizon Warden while the lab's vault is sealed
 * and its awakened variant for a rematch; fed the terminus record, it calls the Last Archivist.
 * It also hosts the dome's intrusion alarm.
 */
public class SealConsoleBlockEntity extends LegacyBlockEntity implements IntrusionAlarm.Host {
    private final IntrusionAlarm alarm = new IntrusionAlarm(true);
    private @Nullable UUID warden;
    private @Nullable UUID archivist;
    private @Nullable UUID intruderGuard;

    public SealConsoleBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.SEAL_CONSOLE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, SealConsoleBlockEntity console) {
        if (level instanceof ServerLevel server) console.alarm.tick(server, pos, console);
    }

    /** The record that calls the Last Archivist; he hands it back if his fight is abandoned. */
    public static ItemLike terminusRecord() {
        return BuiltInRegistries.ITEM.getValue(Singulo.id("terminus_record"));
    }

    /** The dome's intrusion alarm. */
    public IntrusionAlarm alarm() {
        return alarm;
    }

    /** Whether the warden or the archivist this console called is alive. */
    public boolean bossAwake() {
        return level instanceof ServerLevel server && (alive(server, warden) || alive(server, archivist));
    }

    private static boolean alive(ServerLevel level, @Nullable UUID id) {
        Entity entity = id != null ? level.getEntity(id) : null;
        return entity != null && entity.isAlive();
    }

    // ── The warden ───────────────────────────────────────────────────────────

    /** Wakes the warden while the lab's vault is sealed; null otherwise or while a boss is awake. */
    public @Nullable HorizonWarden activate(ServerLevel level) {
        RuinCacheBlockEntity vault = RuinCacheBlockEntity.near(level, worldPosition);
        if (bossAwake() || vault == null || !vault.isSealed()) return null;
        return summonWarden(level, false);
    }

    /** Wakes the awakened warden for a rematch; null while a boss is awake. */
    public @Nullable HorizonWarden activateAwakened(ServerLevel level, @Nullable Player player) {
        if (bossAwake()) return null;
        return summonWarden(level, true);
    }

    private @Nullable HorizonWarden summonWarden(ServerLevel level, boolean awakened) {
        HorizonWarden created = SinguloEntities.HORIZON_WARDEN.get().create(level, EntitySpawnReason.TRIGGERED);
        if (created == null) return null;
        Vec3 at = RuinBoss.spawnAt(worldPosition);
        created.snapTo(at.x, at.y + created.spawnHeight(), at.z, 0.0F, 0.0F);
        if (awakened) created.makeAwakened();
        created.awaken(worldPosition);
        level.addFreshEntity(created);
        level.playSound(null, worldPosition, SinguloSounds.get("guardian_core.awaken"), SoundSource.HOSTILE, 2.0F, 0.8F);
        warden = created.getUUID();
        setChanged();
        return created;
    }

    /** The warden fell: the lab's vault opens and its pressure hull unseals. */
    void onWardenDefeated(ServerLevel level) {
        warden = null;
        setChanged();
        GuardianCoreBlockEntity.openFacility(level, worldPosition, null);
    }

    // ── The archivist ────────────────────────────────────────────────────────

    /**
     * Calls the Last Archivist with the terminus record, which is used up. Only once the warden is
     * beaten (the vault is open) and while no boss is awake; null otherwise.
     */
    public @Nullable LastArchivist summonArchivist(ServerLevel level, ItemStack record) {
        RuinCacheBlockEntity vault = RuinCacheBlockEntity.near(level, worldPosition);
        if (bossAwake() || !record.is(terminusRecord().asItem()) || vault != null && vault.isSealed()) return null;
        LastArchivist created = SinguloEntities.LAST_ARCHIVIST.get().create(level, EntitySpawnReason.TRIGGERED);
        if (created == null) return null;
        Vec3 at = LastArchivist.spawnAt(worldPosition);
        created.snapTo(at.x, at.y, at.z, 0.0F, 0.0F);
        created.awaken(worldPosition);
        level.addFreshEntity(created);
        record.shrink(1);
        archivist = created.getUUID();
        setChanged();
        return created;
    }

    /** The archivist's fight was abandoned; the console may call him again. */
    public void onArchivistReset(ServerLevel level) {
        archivist = null;
        setChanged();
    }

    /** The archivist fell. */
    public void onArchivistDefeated(ServerLevel level) {
        archivist = null;
        setChanged();
    }

    // ── Intrusion alarm ──────────────────────────────────────────────────────

    @Override
    public @Nullable LivingEntity spawnIntruderGuard(ServerLevel level) {
        SecurityDrone drone = GuardianCoreBlockEntity.spawnGuard(level, worldPosition);
        if (drone != null) {
            intruderGuard = drone.getUUID();
            setChanged();
        }
        return drone;
    }

    @Override
    public void dismissIntruderGuard(ServerLevel level) {
        GuardianCoreBlockEntity.dismissGuard(level, intruderGuard);
        intruderGuard = null;
        setChanged();
    }

    @Override
    public void alarmChanged() {
        setChanged();
    }

    // ── Saving ───────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        if (warden != null) tag.store("warden", UUIDUtil.CODEC, warden);
        if (archivist != null) tag.store("archivist", UUIDUtil.CODEC, archivist);
        if (intruderGuard != null) tag.store("intruder_guard", UUIDUtil.CODEC, intruderGuard);
        alarm.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        warden = tag.read("warden", UUIDUtil.CODEC).orElse(null);
        archivist = tag.read("archivist", UUIDUtil.CODEC).orElse(null);
        intruderGuard = tag.read("intruder_guard", UUIDUtil.CODEC).orElse(null);
        alarm.load(tag);
    }
}
