package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.work.AndroidEyes;
import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.energy.SinguloEnergyStorage;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.item.TeamSharing;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Drone station: holds up to {@link #MAX_UNITS} cargo drones. Memory + kit make a drone in place
 * when free. The shared {@link DroneNetwork} dispatches an owner's drones between stations.
 * {@link SyncedInts} mirrors energy plus each drone's state so the GUI stays live.
 */
public class DroneStationBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener, MenuProvider {

    public static final int CAPACITY = 200_000;
    public static final int MAX_RECEIVE = 4_000;
    public static final int PRINT_FE = 20_000;
    public static final int MAX_UNITS = 3;
    public static final int DISPATCH_RANGE = 64;
    /** Ticks a printed drone may be unloaded before it is assumed lost and the slot freed. */
    static final int LOST_TICKS = 100; // ~5 s at 20 t/s

    public static final int SLOT_MEMORY = 0;
    public static final int SLOT_KIT = 1;
    public static final int SLOT_PRODUCTION = 2;
    public static final int SLOT_PERMIT = 3;
    public static final int SLOT_PHASE = 4;
    public static final int SLOTS = 5;

    public static final int D_ENERGY = 0;
    public static final int D_CAPACITY = 1;
    public static final int D_UNITS = 2;
    /** Slot i status = D_STATUS + i. */
    public static final int D_STATUS = 3;
    public static final int COUNT = D_STATUS + MAX_UNITS;

    public static final int S_NO_MEMORY = 0;
    public static final int S_NO_KIT = 1;
    public static final int S_NO_ENERGY = 2;
    public static final int S_PRINTING = 3;
    public static final int S_IDLE = 4;
    public static final int S_FLYING = 5;
    public static final int S_BLOCKED = 6;
    public static final int S_UNUSED = 7;
    /** Unit stopped by the operator — will not print or auto-dispatch. */
    public static final int S_STOPPED = 8;
    /** A dismantle was ordered and the drone is being dismantled. */
    public static final int S_DISMANTLING = 9;

    /** GUI button ids. {@code 0..2} = dismantle that unit; {@code 10..12} = resume it. */
    public static final int BUTTON_DISMANTLE = 0;
    public static final int BUTTON_RESUME = 10;

    private final SinguloEnergyStorage energy = new SinguloEnergyStorage(CAPACITY, MAX_RECEIVE, 0, this::setChanged);
    /**
     * All slot changes mark the block entity dirty. The default branch validates the permit slot.
     */
    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            DroneStationBlockEntity.this.setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return switch (slot) {
                case SLOT_MEMORY -> DroneStationBlockEntity.isMemory(stack);
                case SLOT_KIT -> DroneStationBlockEntity.isKit(stack);
                case SLOT_PRODUCTION -> AndroidStationBlockEntity.isProductionUpgrade(stack);
                case SLOT_PHASE -> DroneStationBlockEntity.isPhaseUpgrade(stack);
                default -> AndroidStationBlockEntity.isPermit(stack);
            };
        }

        @Override
        public int getSlotLimit(int slot) {
            // The kit slot stacks to 64 and the production slot to 2. Every other slot holds one
            // item.
            return slot == SLOT_KIT ? 64 : slot == SLOT_PRODUCTION ? 2 : 1;
        }
    };
    private @Nullable UUID owner;
    private final UUID[] drones = new UUID[MAX_UNITS];
    private final int[] statuses = new int[MAX_UNITS];
    /** Consecutive ticks a printed drone has been unloaded; see {@link #LOST_TICKS}. */
    private final int[] missing = new int[MAX_UNITS];
    /** Operator-stopped units: never print or auto-dispatch. */
    private final boolean[] stopped = new boolean[MAX_UNITS];
    /** Kind of each unit's drone. */
    private final DroneKind[] kinds = {DroneKind.ROTOR, DroneKind.ROTOR, DroneKind.ROTOR};
    /**
     * Indices 0..2 are energy, capacity and unit count. Indices 3..5 are the three unit statuses,
     * for COUNT = 6 values.
     */
    private final SyncedInts data = SyncedInts.server(COUNT, i -> switch (i) {
        case D_ENERGY -> energy.getEnergyStored();
        case D_CAPACITY -> energy.getMaxEnergyStored();
        case D_UNITS -> units();
        default -> statuses[i - D_STATUS];
    });

    public DroneStationBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.DRONE_STATION.get(), pos, state);
    }

    public static boolean isMemory(ItemStack stack) {
        return DroneKind.ofMemory(stack) != null;
    }

    public static boolean isPhaseUpgrade(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id("drone_phase_upgrade"));
    }

    /** Whether the Phase upgrade is installed. */
    public boolean hasPhaseUpgrade() {
        return isPhaseUpgrade(items.getStackInSlot(SLOT_PHASE));
    }

    public static boolean isKit(ItemStack stack) {
        return !stack.isEmpty() && BuiltInRegistries.ITEM.getKey(stack.getItem()).equals(Singulo.id("drone_kit"));
    }

    public ItemStackHandler items() {
        return items;
    }

    /** Automation view: accepts items only into the kit slot, never extracts. */
    private final IItemHandler automationItems = new IItemHandler() {
        // Reads pass through to the real handler. Inserts are accepted only into the kit slot, and
        // extraction always returns empty.
        @Override public int getSlots() { return items.getSlots(); }
        @Override public ItemStack getStackInSlot(int slot) { return items.getStackInSlot(slot); }
        @Override public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return slot == SLOT_KIT ? items.insertItem(slot, stack, simulate) : stack;
        }
        @Override public ItemStack extractItem(int slot, int amount, boolean simulate) { return ItemStack.EMPTY; }
        @Override public int getSlotLimit(int slot) { return items.getSlotLimit(slot); }
        @Override public boolean isItemValid(int slot, ItemStack stack) {
            return slot == SLOT_KIT && items.isItemValid(slot, stack);
        }
    };

    public IItemHandler automationItems() {
        return automationItems;
    }

    public SinguloEnergyStorage energy() {
        return energy;
    }

    public @Nullable UUID owner() {
        return owner;
    }

    /** Sets the station's owner, re-indexing it in the network under the new id. */
    public void setOwner(UUID owner) {
        // The station is indexed in the network by owner. It must be removed under the old id
        // before the field changes, and added under the new one afterwards. Off the server, or
        // once removed, only the field is set.
        if (level instanceof ServerLevel server && !isRemoved()) {
            DroneNetwork.get(server).removeStation(this);
            this.owner = owner;
            DroneNetwork.get(server).addStation(this);
        }
        this.owner = owner;
        setChanged();
    }

    /** Number of drone slots for the installed production upgrades (1..MAX_UNITS). */
    public int units() {
        ItemStack u = items.getStackInSlot(SLOT_PRODUCTION);
        // One unit is always present, plus one per production upgrade. The slot holds at most 2,
        // so the result is 1..3. For example, 2 upgrades give min(3, 1 + 2) = 3 units.
        return Math.min(MAX_UNITS, 1 + (AndroidStationBlockEntity.isProductionUpgrade(u) ? u.getCount() : 0));
    }

    public boolean manages(UUID id, int unit) {
        return unit >= 0 && unit < MAX_UNITS && id.equals(drones[unit]);
    }

    public int status(int unit) {
        return statuses[unit];
    }

    public boolean mayOperate(Player player) {
        List<UUID> members = ShieldPermitItem.members(items.getStackInSlot(SLOT_PERMIT)).stream()
                .map(ShieldPermitItem.Member::id).toList();
        // With no members on the permit, or no owner, anyone may operate the station. Otherwise
        // access is limited to the owner, listed members, or the owner's team.
        return members.isEmpty() || owner == null || owner.equals(player.getUUID())
                || members.contains(player.getUUID()) || TeamSharing.sameTeam(level, owner, player);
    }

    /** Hover point for a unit, offset so several docked drones don't stack. */
    public static Vec3 hover(BlockPos pos, int unit) {
        // Unit 0 hovers centred, 2.6 blocks above the station's base. Units 1 and 2 hover one
        // block to -x and +x, 3.1 blocks up. For a station at (10, 64, 10), unit 0 is at (10.5,
        // 66.6, 10.5) and unit 2 is at (11.5, 67.1, 10.5).
        double dx = unit == 1 ? -1.0 : unit == 2 ? 1.0 : 0.0;
        return new Vec3(pos.getX() + 0.5 + dx, pos.getY() + 1 + (unit == 0 ? 1.6 : 2.1), pos.getZ() + 0.5);
    }

    private record Candidate(@Nullable DroneStationBlockEntity station, int unit,
            DroneNetwork.@Nullable Flight returning, double distSqr) {}

    /** Every unit of {@code owner} within {@link #DISPATCH_RANGE} that could be sent to {@code to},
     *  nearest first: idle docked drones, and drones already on the way back with no crate,
     *  which are re-tasked. */
    private static List<Candidate> candidates(ServerLevel level, BlockPos to, @Nullable UUID owner) {
        List<Candidate> all = new ArrayList<>();
        // Distances are compared squared: 64 * 64 = 4096. Stations are filtered by their block
        // position, while drones are filtered by their entity position.
        double radiusSqr = (double) DISPATCH_RANGE * DISPATCH_RANGE;
        DroneNetwork net = DroneNetwork.get(level);
        for (DroneStationBlockEntity st : net.stationsOf(owner)) {
            if (st.isRemoved() || st.getBlockPos().distSqr(to) > radiusSqr) continue;
            for (int i = 0; i < MAX_UNITS; i++) {
                // A unit with a flight is already committed. Only docked, idle, live, loaded
                // drones of units that are not stopped qualify.
                if (st.drones[i] == null || net.flightOf(st.worldPosition, i) != null) continue;
                if (st.stopped[i]) continue;
                if (!(level.getEntity(st.drones[i]) instanceof CargoDrone d
                        && d.isAlive() && d.idle())) continue;
                all.add(new Candidate(st, i, null, d.position().distanceToSqr(Vec3.atCenterOf(to))));
            }
        }
        for (DroneNetwork.Flight f : net.returning(owner, level.getGameTime())) {
            // Only real (non-virtual), empty return legs of this owner can be re-tasked.
            if (f.stage != 2 || f.virtual || f.drone == null || f.station == null || !f.crate.isEmpty()
                    || !Objects.equals(f.owner, owner)) continue;
            if (!(level.getEntity(f.drone) instanceof CargoDrone d) || !d.isAlive() || d.dismantling()) continue;
            double distSqr = d.position().distanceToSqr(Vec3.atCenterOf(to));
            if (distSqr <= radiusSqr) all.add(new Candidate(null, f.unit, f, distSqr));
        }
        // Docked drones are added before returning ones. The sort is stable, so at equal distance
        // a docked drone is picked first.
        all.sort(Comparator.comparingDouble(Candidate::distSqr));
        return all;
    }

    /** Whether {@code owner} has a drone that could serve {@code to} within {@link #DISPATCH_RANGE}. */
    public static boolean available(ServerLevel level, BlockPos to, @Nullable UUID owner) {
        DroneNetwork net = DroneNetwork.get(level);
        double radiusSqr = (double) DISPATCH_RANGE * DISPATCH_RANGE;
        for (DroneNetwork.Flight f : net.returning(owner, level.getGameTime())) {
            if (f.stage == 2 && !f.virtual && f.drone != null && f.station != null && f.crate.isEmpty()
                    && Objects.equals(f.owner, owner)
                    && level.getEntity(f.drone) instanceof CargoDrone d && d.isAlive() && !d.dismantling()
                    && d.position().distanceToSqr(Vec3.atCenterOf(to)) <= radiusSqr) return true;
        }
        for (DroneStationBlockEntity st : net.stationsOf(owner)) {
            if (st.isRemoved() || st.getBlockPos().distSqr(to) > radiusSqr) continue;
            if (st.hasFleet(net)) return true;
        }
        return false;
    }

    private boolean hasFleet(DroneNetwork net) {
        for (int i = 0; i < MAX_UNITS; i++) {
            if (net.flightOf(worldPosition, i) != null) return true;
            if (net.isAway(worldPosition, i)) return true;
            if (drones[i] != null && !stopped[i]) return true;
        }
        return false;
    }

    /** Far dispatch: the nearest matching in-range unit takes the flight; null if none. */
    public static DroneNetwork.@Nullable Flight call(ServerLevel level, BlockPos to, @Nullable UUID owner,
            BlockPos source) {
        DroneNetwork net = DroneNetwork.get(level);
        for (Candidate c : candidates(level, to, owner)) {
            // A returning drone keeps its existing flight object, which is redirected and
            // returned. No new flight is created.
            if (c.returning() != null) {
                net.retask(c.returning(), to, source);
                return c.returning();
            }
            DroneNetwork.Flight flight = net.create(c.station().worldPosition, c.unit(), owner, to, source);
            flight.drone = c.station().drones[c.unit()];
            // The phase flag and kind are taken from the station at dispatch time.
            flight.phase = c.station().hasPhaseUpgrade();
            flight.kind = c.station().kinds[c.unit()];
            // The unit is marked S_FLYING at once, so the GUI does not have to wait for the next
            // tick.
            c.station().statuses[c.unit()] = S_FLYING;
            return flight;
        }
        return null;
    }

    /** Orders an idle docked unit to be dismantled to recover its drone kit. The unit is then
     *  stopped — it does not reprint — until a later {@link #resume}. No-op on an empty or
     *  in-flight slot. */
    public void dismantle(int unit) {
        if (unit < 0 || unit >= MAX_UNITS) return;
        // Dismantling needs the server, an assigned drone with no flight, and the drone entity
        // loaded and idle. Otherwise nothing changes, and the unit is not stopped.
        if (!(level instanceof ServerLevel server) || drones[unit] == null
                || DroneNetwork.get(server).flightOf(worldPosition, unit) != null) return;
        if (!(server.getEntity(drones[unit]) instanceof CargoDrone d) || !d.idle()) return;
        d.startDismantle();
        stopped[unit] = true;
        setChanged();
    }

    /** Clears the operator stop on a unit, letting it print again. No-op if not stopped. */
    public void resume(int unit) {
        if (unit >= 0 && unit < MAX_UNITS && stopped[unit]) {
            stopped[unit] = false;
            setChanged();
        }
    }

    /** The unit was dismantled: put its kit back into the station and free the slot, leaving it
     *  stopped until the operator resumes. */
    public void onDismantled(UUID id, int unit) {
        // The drone id must still belong to this unit. A callback from a drone that no longer
        // manages the slot is ignored.
        if (!manages(id, unit) || level == null) return;
        drones[unit] = null;
        stopped[unit] = true;
        ItemStack kit = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("drone_kit")));
        // If the kit slot is full at 64, the returned kit drops above the station.
        ItemStack leftover = items.insertItem(SLOT_KIT, kit, false);
        if (!leftover.isEmpty()) Block.popResource(level, worldPosition.above(), leftover);
        level.playSound(null, worldPosition, SinguloSounds.get("drone.arm_retract"), SoundSource.BLOCKS, 0.6F, 1.0F);
        setChanged();
    }

    /**
     * Handles a GUI button press. The id encodes the unit: {@code unit} dismantles it,
     * {@code unit + 10} resumes it.
     */
    public void press(int id) {
        // Ids 10..12 resume, and ids 0..2 dismantle. Any other id is ignored.
        if (id >= BUTTON_RESUME && id < BUTTON_RESUME + MAX_UNITS) resume(id - BUTTON_RESUME);
        else if (id >= BUTTON_DISMANTLE && id < BUTTON_DISMANTLE + MAX_UNITS) dismantle(id - BUTTON_DISMANTLE);
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, DroneStationBlockEntity be) {
        // The station shows as lit whenever it holds any energy at all.
        AndroidEyes.setLit(level, pos, state, be.energy.getEnergyStored() > 0);
        // This cast assumes the ticker is registered only on the server side.
        be.tick((ServerLevel) level);
    }

    private void tick(ServerLevel level) {
        DroneNetwork net = DroneNetwork.get(level);
        long now = level.getGameTime();
        boolean printedThisTick = false;
        for (int i = 0; i < MAX_UNITS; i++) {
            if (net.isAway(worldPosition, i)) {
                // Out through a wormhole: watch its flight from the dimension it is visiting.
                ServerLevel owningLevel = now % 20 == 0 ? level.getServer().getLevel(net.awayDim(worldPosition, i))
                        : null;
                DroneNetwork.Flight visited = owningLevel == null ? null
                        : DroneNetwork.get(owningLevel).visitor(level.dimension(), worldPosition, i);
                if (visited != null) DroneWormhole.watch(owningLevel, visited);
                // An away unit is treated as flying, and its lost-drone counter never advances.
                statuses[i] = S_FLYING;
                missing[i] = 0;
                continue;
            }
            DroneNetwork.Flight flight = net.flightOf(worldPosition, i);
            if (flight != null && now % 20 == 0) DroneWormhole.watch(level, flight);
            if (flight != null) {
                // The physical drone is respawned 6 blocks above its hover point. The flight is
                // removed only when the spawn succeeds, so a failed spawn leaves the flight in
                // place and the respawn is retried on the next tick.
                if (flight.stage == 2 && flight.arrived(now) && flight.crate.isEmpty()) {
                    // Back from a completed delivery: respawn the physical drone above its dock.
                    CargoDrone respawned = CargoDrone.spawn(level, worldPosition, i, flight.kind,
                            hover(worldPosition, i).add(0, 6, 0), false);
                    if (respawned != null) {
                        net.remove(flight);
                        // The kind comes from the flight, because a re-tasked drone may be of a
                        // different kind than the one this unit printed.
                        kinds[i] = flight.kind;
                        drones[i] = respawned.getUUID();
                        setChanged();
                    }
                } else if (flight.drone != null && !flight.drone.equals(drones[i])) {
                    // A re-tasked drone now manages this unit.
                    drones[i] = flight.drone;
                    setChanged();
                }
                statuses[i] = S_FLYING;
                missing[i] = 0;
                continue;
            }
            if (drones[i] != null) {
                Entity e = level.getEntity(drones[i]);
                if (e instanceof CargoDrone d && d.isAlive()) {
                    // A stopped unit whose drone is not dismantling resumes its dismantle.
                    if (stopped[i] && !d.dismantling()) d.resumeDismantle();
                    statuses[i] = d.dismantling() ? S_DISMANTLING : d.printed() ? S_IDLE : S_PRINTING;
                    missing[i] = 0;
                } else if (++missing[i] > LOST_TICKS
                        && level.isPositionEntityTicking(BlockPos.containing(hover(worldPosition, i)))) {
                    // Free the slot only when the dock chunk is live: a live chunk that still
                    // returns no entity means it is truly gone, not just unloaded.
                    drones[i] = null;
                    setChanged();
                }
                continue;
            }
            // The order of these checks decides which reason the GUI shows. A unit outside the
            // installed count is S_UNUSED even when it is stopped.
            if (i >= units()) statuses[i] = S_UNUSED;
            else if (stopped[i]) statuses[i] = S_STOPPED; // operator-stopped: never reprints
            else if (!isMemory(items.getStackInSlot(SLOT_MEMORY))) statuses[i] = S_NO_MEMORY;
            else if (!isKit(items.getStackInSlot(SLOT_KIT))) statuses[i] = S_NO_KIT;
            else if (energy.getEnergyStored() < PRINT_FE) statuses[i] = S_NO_ENERGY;
            else if (printedThisTick) statuses[i] = S_BLOCKED; // one print per tick
            else if (!topClear(level)) statuses[i] = S_BLOCKED;
            else if (now % 10 == 0) {
                // Prints start only on a 10-tick grid.
                print(level, i);
                // Only one unit per station can print in a tick. Later ready units in the same
                // loop report S_BLOCKED.
                printedThisTick = true;
            }
        }
    }

    /** Whether the dock cell above the station is free of blocks and non-spectator entities. */
    private boolean topClear(ServerLevel level) {
        // The box is shrunk by 0.05 so that blocks and entities only touching the dock cell's
        // faces do not count as obstructing it.
        AABB dock = new AABB(worldPosition.above()).deflate(0.05);
        return level.noCollision(dock)
                && level.getEntitiesOfClass(Entity.class, dock, e -> !e.isSpectator()).isEmpty();
    }

    private void print(ServerLevel level, int unit) {
        // Energy is taken before spawning, and it is refunded if the spawn returns null.
        if (!energy.consume(PRINT_FE)) return;
        DroneKind kind = DroneKind.ofMemory(items.getStackInSlot(SLOT_MEMORY));
        if (kind == null) return;
        CargoDrone drone = CargoDrone.spawn(level, worldPosition, unit, kind,
                Vec3.atBottomCenterOf(worldPosition.above()), true);
        if (drone == null) { // spawn failed: refund the energy and keep the kit
            energy.setEnergy(energy.getEnergyStored() + PRINT_FE);
            return;
        }
        // The kit is taken only after the drone entity exists, so a failed spawn costs no kit.
        items.extractItem(SLOT_KIT, 1, false);
        drones[unit] = drone.getUUID();
        kinds[unit] = kind;
        statuses[unit] = S_PRINTING;
        level.playSound(null, worldPosition, SinguloSounds.get("drone.print_start"), SoundSource.BLOCKS, 0.8F, 1.0F);
        setChanged();
    }

    @Override
    public void openMenu(ServerPlayer player) {
        // The first player to open an unowned station becomes its owner, before the access check
        // runs.
        if (owner == null) setOwner(player.getUUID());
        if (!mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.android_station.locked"));
            return;
        }
        player.openMenu(this, buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new DroneStationMenu(id, inv, worldPosition, items, data);
    }

    @Override
    public void onBroken(Level level) {
        // Every slot is dropped. After that, each unit that had a drone, flight or away trip
        // yields one drone kit.
        for (int i = 0; i < items.getSlots(); i++) Block.popResource(level, worldPosition, items.getStackInSlot(i));
        if (level instanceof ServerLevel server) {
            DroneNetwork net = DroneNetwork.get(server);
            Item kit = BuiltInRegistries.ITEM.getValue(Singulo.id("drone_kit"));
            for (int i = 0; i < MAX_UNITS; i++) {
                if (net.clearAway(worldPosition, i)) {
                    // out through a wormhole: there is no live drone body to clear
                    Block.popResource(level, worldPosition, new ItemStack(kit));
                    continue;
                }
                DroneNetwork.Flight flight = net.flightOf(worldPosition, i);
                if (flight != null) {
                    // An empty return leg has nowhere to go, so it is dropped. A flight still
                    // carrying a crate goes on with no home station.
                    if (flight.stage == 2 && flight.crate.isEmpty()) {
                        net.remove(flight); // empty return leg: drop the flight
                    } else {
                        flight.station = null; // flight carries on without a home station
                        net.changed();
                    }
                    Block.popResource(level, worldPosition, new ItemStack(kit));
                } else if (drones[i] != null) {
                    // The drone body is discarded only if its entity is loaded. The kit drops
                    // either way.
                    if (server.getEntity(drones[i]) instanceof CargoDrone d) d.discard();
                    Block.popResource(level, worldPosition, new ItemStack(kit));
                }
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel server) DroneNetwork.get(server).addStation(this);
    }

    @Override
    public void setRemoved() {
        // The network drops the station on unload as well as on removal. onLoad adds it back, so
        // the network only lists loaded stations.
        if (level instanceof ServerLevel server) DroneNetwork.get(server).removeStation(this);
        super.setRemoved();
    }

    @Override
    public void onChunkUnloaded() {
        if (level instanceof ServerLevel server) DroneNetwork.get(server).removeStation(this);
        super.onChunkUnloaded();
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putInt("energy", energy.getEnergyStored());
        tag.put("items", NbtCompat.serialize(items, registries));
        if (owner != null) tag.store("owner", UUIDUtil.CODEC, owner);
        // A missing "drone<i>" key means the slot is empty.
        for (int i = 0; i < MAX_UNITS; i++) {
            if (drones[i] != null) tag.store("drone" + i, UUIDUtil.CODEC, drones[i]);
            tag.putBoolean("stopped" + i, stopped[i]);
            // The kind is stored as an enum ordinal, so reordering DroneKind changes the kind that
            // saved stations load with.
            tag.putInt("kind" + i, kinds[i].ordinal());
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        energy.setEnergy(tag.getIntOr("energy", 0));
        CompoundTag itemsTag = tag.getCompoundOrEmpty("items");
        // Size is forced to SLOTS, so a save with a different Size still loads into all 5 slots.
        itemsTag.putInt("Size", SLOTS); // always load into the full slot count
        NbtCompat.deserialize(items, registries, itemsTag);
        owner = tag.read("owner", UUIDUtil.CODEC).isPresent()
                ? tag.read("owner", UUIDUtil.CODEC).orElseThrow() : null;
        for (int i = 0; i < MAX_UNITS; i++) {
            drones[i] = tag.read("drone" + i, UUIDUtil.CODEC).isPresent()
                    ? tag.read("drone" + i, UUIDUtil.CODEC).orElseThrow() : null;
            stopped[i] = tag.getBooleanOr("stopped" + i, false);
            kinds[i] = DroneKind.byId(tag.getIntOr("kind" + i, 0));
        }
    }

    public ResourceHandler<ItemResource> transferItems() {
        // The transfer view follows the same rule: insertion only into the kit slot, and no
        // extraction.
        return new ItemTransferView(items, (s, r) -> s == SLOT_KIT, (s, r) -> false);
    }
}
