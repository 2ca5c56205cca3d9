package io.github.zensavan.singulo.ruin;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;
import io.github.zensavan.singulo.ruin.lab.PressureHullBlock;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The guardian core of a ruin facility (every facility but the final lab, which has the seal
 * console). It wakes the facility's guardian while the vault is sealed, or its awakened variant
 * for the matching awakening core; beating the guardian opens the vault and unseals the
 * facility's pressure hull. It also hosts the antechamber's intrusion alarm.
 */
public class GuardianCoreBlockEntity extends LegacyBlockEntity implements IntrusionAlarm.Host {
    /** Half-width of the hall scanned for factory lines and conveyors. */
    static final int SCAN_RADIUS = 16;
    /** Facility half-width used when no facility bounds were given. */
    static final int FACILITY_RADIUS = 24;
    /** Tier of the security drone the intrusion alarm calls. */
    static final int INTRUDER_TIER = 3;

    /** The guardian of each facility and the awakening core that calls its awakened variant. */
    record Guardian(Supplier<? extends EntityType<? extends RuinBoss>> type, @Nullable String awakeningCore) {
    }

    static final Map<String, Guardian> GUARDIANS = Map.of(
            "research_building", new Guardian(SinguloEntities.GRAVITY_REMNANT, "awakening_gravity_core"),
            "culture_facility", new Guardian(SinguloEntities.ECHO_SENTINEL, null),
            "sunken_reactor", new Guardian(SinguloEntities.ERGOSPHERE_LEVIATHAN, null),
            "android_lab", new Guardian(SinguloEntities.FOUNDRY_OVERSEER, "awakening_foundry_core"));

    private final List<BlockPos> lines = new ArrayList<>();
    private final List<BlockPos> conveyors = new ArrayList<>();
    /** Each line's state when scanned, so a rebuilt line faces as before. */
    private final Map<BlockPos, BlockState> lineStates = new HashMap<>();
    private final IntrusionAlarm alarm = new IntrusionAlarm(false);
    private @Nullable UUID boss;
    private @Nullable UUID intruderGuard;
    private @Nullable BoundingBox facility;

    public GuardianCoreBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.GUARDIAN_CORE.get(), pos, state);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, GuardianCoreBlockEntity core) {
        if (level instanceof ServerLevel server) core.alarm.tick(server, pos, core);
    }

    /** The antechamber's intrusion alarm. */
    public IntrusionAlarm alarm() {
        return alarm;
    }

    // ── Hall props ───────────────────────────────────────────────────────────

    /** Finds the factory lines and conveyors of the hall around the core and remembers the lines' states. */
    public void scan(Level level) {
        lines.clear();
        conveyors.clear();
        lineStates.clear();
        for (BlockPos pos : BlockPos.betweenClosed(worldPosition.offset(-SCAN_RADIUS, -2, -SCAN_RADIUS),
                worldPosition.offset(SCAN_RADIUS, 6, SCAN_RADIUS))) {
            BlockState state = level.getBlockState(pos);
            if (state.is(SinguloBlocks.FACTORY_LINE.get())) {
                lines.add(pos.immutable());
                lineStates.put(pos.immutable(), state);
            } else if (state.is(SinguloBlocks.FACTORY_CONVEYOR.get())) {
                conveyors.add(pos.immutable());
            }
        }
        setChanged();
    }

    /** The factory lines found by the last scan; the list is the core's own. */
    public List<BlockPos> lines() {
        return lines;
    }

    /** The conveyors found by the last scan; the list is the core's own. */
    public List<BlockPos> conveyors() {
        return conveyors;
    }

    /** The state the line at the position had when scanned, or null for no known line. */
    public @Nullable BlockState lineStateAt(BlockPos pos) {
        return lineStates.get(pos);
    }

    /** Rebuilds the broken lines as they were scanned. */
    public void restoreProps(Level level) {
        for (BlockPos pos : lines) {
            if (level.getBlockState(pos).is(SinguloBlocks.FACTORY_LINE.get())) continue;
            BlockState state = lineStateAt(pos);
            level.setBlock(pos, state != null ? state : SinguloBlocks.FACTORY_LINE.get().defaultBlockState(),
                    Block.UPDATE_ALL);
        }
    }

    /** Sets the facility bounds whose pressure hull the guardian's defeat unseals. */
    public void setFacility(BoundingBox facility) {
        this.facility = facility;
        setChanged();
    }

    // ── The guardian ─────────────────────────────────────────────────────────

    /** The living guardian this core woke, or null. */
    public @Nullable Entity activeBoss(ServerLevel level) {
        Entity entity = boss != null ? level.getEntity(boss) : null;
        return entity instanceof RuinBoss living && living.isAlive() ? living : null;
    }

    /** Wakes the facility's guardian; null while a guardian lives or the vault is open. */
    public @Nullable RuinBoss awaken(Level level) {
        if (!(level instanceof ServerLevel server) || activeBoss(server) != null) return null;
        RuinCacheBlockEntity vault = RuinCacheBlockEntity.near(server, worldPosition);
        if (vault == null || !vault.isSealed()) return null;
        Guardian guardian = GUARDIANS.get(vault.ruin());
        return guardian == null ? null : summon(server, guardian, false);
    }

    /**
     * Wakes the awakened guardian for the facility's own awakening core, whatever the vault's state;
     * the core is used up unless the player is creative. Null for another core or a living guardian.
     */
    public @Nullable RuinBoss awakenAwakened(Level level, @Nullable Player player, ItemStack core) {
        if (!(level instanceof ServerLevel server) || activeBoss(server) != null) return null;
        RuinCacheBlockEntity vault = RuinCacheBlockEntity.near(server, worldPosition);
        Guardian guardian = vault != null ? GUARDIANS.get(vault.ruin()) : null;
        if (guardian == null || guardian.awakeningCore() == null || core.isEmpty()
                || !core.is(BuiltInRegistries.ITEM.getValue(Singulo.id(guardian.awakeningCore())))) return null;
        RuinBoss boss = summon(server, guardian, true);
        if (boss != null && (player == null || !player.getAbilities().instabuild)) core.shrink(1);
        return boss;
    }

    private @Nullable RuinBoss summon(ServerLevel level, Guardian guardian, boolean awakened) {
        RuinBoss created = guardian.type().get().create(level, EntitySpawnReason.TRIGGERED);
        if (created == null) return null;
        restoreProps(level);
        Vec3 at = RuinBoss.spawnAt(worldPosition);
        created.snapTo(at.x, at.y + created.spawnHeight(), at.z, 0.0F, 0.0F);
        if (awakened) created.makeAwakened();
        if (created instanceof FoundryOverseer foundry) {
            foundry.setLines(lines);
            foundry.setConveyors(conveyors);
        }
        created.awaken(worldPosition);
        level.addFreshEntity(created);
        level.playSound(null, worldPosition, SinguloSounds.get("guardian_core.awaken"), SoundSource.HOSTILE, 2.0F, 1.0F);
        boss = created.getUUID();
        setChanged();
        return created;
    }

    /** The guardian fell: the vault opens and the facility's pressure hull unseals. */
    void onGuardianDefeated(ServerLevel level) {
        boss = null;
        setChanged();
        openFacility(level, worldPosition, facility);
    }

    /**
     * Opens the vault nearest {@code center} and unseals the pressure hull in {@code facility}, or
     * within {@link #FACILITY_RADIUS} of the centre while the facility is not known.
     */
    static void openFacility(ServerLevel level, BlockPos center, @Nullable BoundingBox facility) {
        RuinCacheBlockEntity vault = RuinCacheBlockEntity.near(level, center);
        if (vault != null) {
            vault.unseal(level);
            level.playSound(null, vault.getBlockPos(), SinguloSounds.get("vault.unseal"), SoundSource.BLOCKS, 1.5F, 1.0F);
        }
        unsealHull(level, facility != null ? facility : BoundingBox.fromCorners(
                center.offset(-FACILITY_RADIUS, -FACILITY_RADIUS, -FACILITY_RADIUS),
                center.offset(FACILITY_RADIUS, FACILITY_RADIUS, FACILITY_RADIUS)));
    }

    /** Unseals every sealed pressure hull block in the box. */
    private static void unsealHull(ServerLevel level, BoundingBox box) {
        for (BlockPos pos : BlockPos.betweenClosed(box.minX(), box.minY(), box.minZ(), box.maxX(), box.maxY(), box.maxZ())) {
            BlockState state = level.getBlockState(pos);
            if (state.is(SinguloBlocks.PRESSURE_HULL.get()) && state.getValue(PressureHullBlock.SEALED)) {
                level.setBlock(pos, state.setValue(PressureHullBlock.SEALED, false), Block.UPDATE_CLIENTS);
            }
        }
    }

    // ── Intrusion alarm ──────────────────────────────────────────────────────

    @Override
    public @Nullable LivingEntity spawnIntruderGuard(ServerLevel level) {
        SecurityDrone drone = spawnGuard(level, worldPosition);
        if (drone != null) {
            intruderGuard = drone.getUUID();
            setChanged();
        }
        return drone;
    }

    @Override
    public void dismissIntruderGuard(ServerLevel level) {
        dismissGuard(level, intruderGuard);
        intruderGuard = null;
        setChanged();
    }

    @Override
    public void alarmChanged() {
        setChanged();
    }

    /** A facility security drone of {@link #INTRUDER_TIER} over the host block. */
    static @Nullable SecurityDrone spawnGuard(ServerLevel level, BlockPos host) {
        SecurityDrone drone = SinguloEntities.SECURITY_DRONE.get().create(level, EntitySpawnReason.TRIGGERED);
        if (drone == null) return null;
        drone.snapTo(host.getX() + 0.5, host.getY() + 3.0, host.getZ() + 0.5, 0.0F, 0.0F);
        drone.setTier(INTRUDER_TIER);
        drone.markFacilitySpawned();
        level.addFreshEntity(drone);
        return drone;
    }

    static void dismissGuard(ServerLevel level, @Nullable UUID guard) {
        Entity entity = guard != null ? level.getEntity(guard) : null;
        if (entity != null) entity.discard();
    }

    // ── Saving ───────────────────────────────────────────────────────────────

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        ListTag saved = new ListTag();
        for (BlockPos pos : lines) {
            CompoundTag line = new CompoundTag();
            line.put("pos", NbtCompat.writeBlockPos(pos));
            BlockState state = lineStates.get(pos);
            if (state != null) line.put("state", NbtUtils.writeBlockState(state));
            saved.add(line);
        }
        tag.put("lines", saved);
        ListTag belts = new ListTag();
        for (BlockPos pos : conveyors) {
            CompoundTag belt = new CompoundTag();
            belt.put("pos", NbtCompat.writeBlockPos(pos));
            belts.add(belt);
        }
        tag.put("conveyors", belts);
        if (boss != null) tag.store("boss", UUIDUtil.CODEC, boss);
        if (intruderGuard != null) tag.store("intruder_guard", UUIDUtil.CODEC, intruderGuard);
        if (facility != null) {
            tag.putIntArray("facility", new int[] {facility.minX(), facility.minY(), facility.minZ(),
                    facility.maxX(), facility.maxY(), facility.maxZ()});
        }
        alarm.save(tag);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        lines.clear();
        lineStates.clear();
        for (var element : tag.getListOrEmpty("lines")) {
            if (!(element instanceof CompoundTag line)) continue;
            BlockPos pos = NbtCompat.readBlockPos(line, "pos").orElse(null);
            if (pos == null) continue;
            lines.add(pos);
            line.getCompound("state").ifPresent(state -> lineStates.put(pos,
                    NbtUtils.readBlockState(registries.lookupOrThrow(net.minecraft.core.registries.Registries.BLOCK), state)));
        }
        conveyors.clear();
        for (var element : tag.getListOrEmpty("conveyors")) {
            if (element instanceof CompoundTag belt) NbtCompat.readBlockPos(belt, "pos").ifPresent(conveyors::add);
        }
        boss = tag.read("boss", UUIDUtil.CODEC).orElse(null);
        intruderGuard = tag.read("intruder_guard", UUIDUtil.CODEC).orElse(null);
        facility = tag.getIntArray("facility").filter(a -> a.length == 6)
                .map(a -> new BoundingBox(a[0], a[1], a[2], a[3], a[4], a[5])).orElse(null);
        alarm.load(tag);
    }
}
