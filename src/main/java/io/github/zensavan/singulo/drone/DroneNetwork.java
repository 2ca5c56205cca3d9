/*
 * Keeps per-world saved state for drone logistics: registered ports with owner, name and fluid
 * flag, in-flight dispatches, and station units parked in another dimension. Flights live in an
 * insertion-ordered map keyed by id and are also bucketed by their original station slot. A cached
 * snapshot and per-tick lookups by port and by returning owner are dropped on each register or
 * removal and rebuilt lazily. Virtual flights have no entity and advance by projected arrival
 * ticks, computed from travel distance and drone speed. Persisted mutations call setDirty so save
 * rewrites the data, and load rebuilds the slot index through register.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.compat.LegacySavedDataTypes;
import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class DroneNetwork extends SavedData {
    /** One dispatch in flight; it outlives its drone entity while virtual. */
    public static final class Flight {
        public final long id;
        /** Launching station, or null; {@link #unit} stays either way. */
        public @Nullable BlockPos station;
        public final int unit; // the station docking slot this flight was launched from

        // Stable station/unit slot. Unlike `station`, it never becomes null.
        private final @Nullable StationSlot originalSlot;

        public @Nullable UUID drone; // null while parked virtual
        public BlockPos from, to; // pickup, delivery
        public ItemStack crate = ItemStack.EMPTY;
        public int stage; // PICKUP, DELIVER, RETURN
        public boolean virtual;
        /**
         * Last known position; for a virtual flight it is the point the current leg is measured
         * from.
         */
        public Vec3 last = Vec3.ZERO;
        /**
         * Game tick at which a virtual flight counts as arrived; arrived() compares against it.
         */
        public long arriveAt;
        /** Owning account, or null. */
        public @Nullable UUID owner;
        /**
         * Fraction of the delivery leg done by a live drone; it is reset to 0 on each stage
         * change.
         */
        public float progress;
        private float virtualFrom; // progress at park-time, for mid-flight virtualization
        /**
         * Tick at which the current virtual leg began, the start point of the progress
         * interpolation.
         */
        private long virtualAt;
        /**
         * docked makes a live delivering flight report full progress; phase is copied by adopt and
         * persisted.
         */
        public boolean docked, blocked, phase;
        public DroneKind kind = DroneKind.ROTOR;
        // Gate last used to leave a dimension. Persisted.
        public @Nullable ResourceKey<Level> relayDim; // dim we left through
        public @Nullable BlockPos relayTo; // the gate there we took
        // Homeward target while the drone is away in another dimension.
        public @Nullable ResourceKey<Level> homeDim;
        public @Nullable BlockPos homeGate;
        public @Nullable BlockPos homeFrom;

        /**
         * Freezes station with immutable() and derives originalSlot only when a station exists, so
         * station-less flights never enter flightsBySlot.
         */
        Flight(long id, @Nullable BlockPos station, int unit) {
            this.id = id;
            this.station = station == null ? null : station.immutable();
            this.originalSlot = this.station == null ? null : new StationSlot(this.station, unit);
            this.unit = unit;
        }

        /**
         * Where the current stage heads: pickup, delivery, or for RETURN the home gate while away
         * and otherwise the station, which may be null.
         */
        public @Nullable BlockPos target() {
            return switch (stage) {
                case PICKUP -> from;
                case DELIVER -> to;
                default -> homeDim != null ? homeGate : station; // remote recall first reaches the entrance gate
            };
        }

        /**
         * A flight counts as away exactly when homeDim is set; load sets homeDim only when the
         * home gate is also readable.
         */
        public boolean away() {
            return homeDim != null;
        }

        /**
         * Only DELIVER reports progress. Virtual flights interpolate linearly from virtualFrom at
         * virtualAt to 1 at arriveAt: virtualFrom 0.5, virtualAt 100, arriveAt 200 and gameTime
         * 150 give 0.5 + 0.5 × 50/100 = 0.75, capped at 1.
         */
        public float progress(long gameTime) {
            if (stage != DELIVER) return 0;
            if (!virtual) return docked ? 1 : progress;
            // Guards the division when the arrival tick is not after the park tick.
            if (arriveAt <= virtualAt) return 1;
            return Math.min(1, virtualFrom + (1 - virtualFrom) * (gameTime - virtualAt) / (float) (arriveAt - virtualAt));
        }

        /**
         * Live flights never report arrival here, whatever the clock says.
         */
        public boolean arrived(long gameTime) {
            return virtual && gameTime >= arriveAt;
        }
    }

    static final String NAME = "singulo_drone_network";
    // Legacy SavedData adapter.
    private static final SavedDataType<DroneNetwork> TYPE =
        LegacySavedDataTypes.create(NAME, DroneNetwork::new,
            DroneNetwork::load, DroneNetwork::save);
    // A network endpoint: its owner, the name players read to pick a destination, and whether it carries fluids.
    public record Port(@Nullable UUID owner, String name, boolean fluid) {
        /**
         * Matches on both the fluid flag and the owner; through Objects.equals a null owner
         * matches only ports whose owner is also null.
         */
        boolean accepts(@Nullable UUID uuid, boolean fluid) {
            return this.fluid == fluid && Objects.equals(owner, uuid);
        }
    }

    /**
     * Record equality on position and unit lets it serve as the flightsBySlot key.
     */
    private record StationSlot(BlockPos station, int unit) {}

    public static final double SPEED = 0.6; // blocks/tick
    /**
     * Stage codes held in Flight.stage and persisted as plain ints.
     */
    public static final int PICKUP = 0, DELIVER = 1, RETURN = 2;

    /**
     * Keyed by BlockPos.asLong; LinkedHashMap keeps registration order for saving and for tie
     * order in portsOf.
     */
    private final Map<Long, Port> ports = new LinkedHashMap<>();
    private final Map<Long, Flight> flights = new LinkedHashMap<>();
    /**
     * Per original slot, flights in registration order; flightOf scans from the end to find the
     * newest.
     */
    private final Map<StationSlot, List<Flight>> flightsBySlot = new HashMap<>();
    /** station/unit keys whose drone is parked in another dimension. */
    private final Map<Long, ResourceKey<Level>> away = new LinkedHashMap<>();
    private @Nullable List<Flight> flightList; // immutable snapshot backing flights(), rebuilt lazily per mutation
    /** Read-only index over the flight map, keyed by game time so it rebuilds at most once per tick. */
    private long tickIndexAt = Long.MIN_VALUE;
    private @Nullable Map<Long, List<Flight>> byPort; // pos.asLong -> flights listing it as from/to/homeGate
    private @Nullable Map<UUID, List<Flight>> returningByOwner; // NO_OWNER for ownerless flights
    // Live stations, bucketed by owner.
    private final Map<UUID, Map<Long, DroneStationBlockEntity>> stations = new HashMap<>();
    private static final UUID NO_OWNER = new UUID(0, 0);
    /**
     * Next flight id; load lifts it above every loaded id so new ids do not collide with restored
     * ones.
     */
    private long nextId = 1;
    private @Nullable ServerLevel level; // set by get(); only used for travel()

    public static DroneNetwork get(ServerLevel level) {
        // computeIfAbsent loads or creates the instance. The level is reattached on every call
        // because it is not saved, and travel() falls back to straight-line distance until get()
        // has run.
        var net = level.getDataStorage().computeIfAbsent(TYPE);
        net.level = level;
        return net;
    }

    /** Travel distance between two points, through wormholes when the level is known. */
    private double travel(Vec3 a, Vec3 b) {
        return level == null ? a.distanceTo(b) : DroneWormhole.distance(level, a, b);
    }

    /** Register or update the item port at {@code pos}. Names need not be unique. */
    public void putPort(BlockPos pos, @Nullable UUID uuid, String name) {
        putPort(pos, uuid, name, false);
    }

    /** Item ports belonging to {@code owner}, other than {@code from} itself, nearest first. */
    public List<BlockPos> portsOf(@Nullable UUID owner, BlockPos from) {
        return portsOf(owner, from, false);
    }

    public void putPort(BlockPos pos, @Nullable UUID uuid, String name, boolean fluid) {
        var port = new Port(uuid, name, fluid);
        // Record equality makes a re-put with the same owner, name and fluid flag leave the data
        // clean; a new position or a changed field marks it dirty.
        if (!port.equals(ports.put(pos.asLong(), port))) setDirty();
    }

    public void removePort(BlockPos pos) {
        if (ports.remove(pos.asLong()) != null) setDirty();
    }

    public @Nullable Port port(BlockPos pos) {
        return ports.get(pos.asLong());
    }

    /**
     * Skips from by its packed key, keeps ports that accept the owner and fluid kind, then sorts
     * by squared distance to from; the stable sort leaves ties in registration order.
     */
    public List<BlockPos> portsOf(@Nullable UUID owner, BlockPos from, boolean fluid) {
        var result = new ArrayList<BlockPos>();
        long self = from.asLong();
        for (var entry : ports.entrySet())
            if (entry.getKey() != self && entry.getValue().accepts(owner, fluid))
                result.add(BlockPos.of(entry.getKey()));
        result.sort(Comparator.comparingDouble(p -> p.distSqr(from)));
        return result;
    }

    /**
     * Takes the next id, starts at PICKUP and registers the flight, so the slot bucket and cached
     * views are updated before it is returned.
     */
    public Flight create(BlockPos station, int unit, @Nullable UUID owner, BlockPos from, BlockPos to) {
        var flight = new Flight(nextId++, station, unit);
        flight.owner = owner;
        flight.from = from;
        flight.to = to;
        flight.stage = PICKUP;
        register(flight);
        setDirty();
        return flight;
    }

    public @Nullable Flight flight(long id) {
        return flights.get(id);
    }

    // Most recently registered flight of (station, unit) that is still at home.
    public @Nullable Flight flightOf(BlockPos station, int unit) {
        // Scans newest first and skips flights that are away or whose station was cleared; the
        // station check matters because the bucket key is the original slot, which outlives
        // station being set to null.
        var bucket = flightsBySlot.getOrDefault(new StationSlot(station, unit), List.of());
        for (int i = bucket.size() - 1; i >= 0; i--) {
            var flight = bucket.get(i);
            if (!flight.away() && station.equals(flight.station)) return flight;
        }
        return null;
    }

    private static long unitKey(BlockPos station, int unit) {
        // Packs station and unit into one long: packed position 1000 and unit 2 give 1000 × 31 + 2
        // = 31002.
        return station.asLong() * 31 + unit;
    }

    public void markAway(BlockPos station, int unit, ResourceKey<Level> dim) {
        // Overwrites any dimension stored earlier for the same key.
        away.put(unitKey(station, unit), dim);
        setDirty();
    }

    public boolean isAway(BlockPos station, int unit) {
        return away.containsKey(unitKey(station, unit));
    }

    public @Nullable ResourceKey<Level> awayDim(BlockPos station, int unit) {
        return away.get(unitKey(station, unit));
    }

    // Flight of (station, unit) whose home is in {@code dim}.
    public @Nullable Flight visitor(ResourceKey<Level> dim, BlockPos station, int unit) {
        for (var flight : flightsBySlot.getOrDefault(new StationSlot(station, unit), List.of()))
            if (dim.equals(flight.homeDim) && station.equals(flight.station)) return flight;
        return null;
    }

    public boolean clearAway(BlockPos station, int unit) {
        // Marks dirty and reports true only when an entry existed.
        if (away.remove(unitKey(station, unit)) != null) {
            setDirty();
            return true;
        }
        return false;
    }

    /** Register a fresh copy of {@code flight} for the same slot, carrying owner, crate, phase and kind. */
    public Flight adopt(Flight flight) {
        // The copy starts with no route: from and to stay null, stage stays 0 (PICKUP), and
        // homeDim, the relay fields and drone are not carried over; the source flight stays
        // registered.
        var copy = new Flight(nextId++, flight.station, flight.unit);
        copy.owner = flight.owner;
        copy.crate = flight.crate;
        copy.phase = flight.phase;
        copy.kind = flight.kind;
        register(copy);
        setDirty();
        return copy;
    }

    public List<Flight> flights() {
        // Caches an immutable copy until the next register or remove; edits through public fields
        // do not invalidate it, and the copy holds the same Flight objects.
        if (flightList == null) flightList = List.copyOf(flights.values());
        return flightList;
    }

    /**
     * Nulling byPort and returningByOwner forces tickIndex to rebuild even within the same tick.
     */
    private void forgetIndex() {
        flightList = null;
        byPort = null;
        returningByOwner = null;
    }

    /**
     * When an id is registered again, the replaced flight is first taken out of its slot bucket so
     * flightsBySlot holds no stale entry.
     */
    private void register(Flight flight) {
        var previous = flights.put(flight.id, flight);
        if (previous != null) unindex(previous);
        if (flight.originalSlot != null)
            flightsBySlot.computeIfAbsent(flight.originalSlot, ignored -> new ArrayList<>(1)).add(flight);
        forgetIndex();
    }

    /**
     * Relies on register having created the bucket for any non-null slot; empty buckets are
     * dropped so dead slots do not pile up in the map.
     */
    private void unindex(Flight flight) {
        if (flight.originalSlot == null) return;
        var bucket = flightsBySlot.get(flight.originalSlot);
        bucket.remove(flight);
        if (bucket.isEmpty()) flightsBySlot.remove(flight.originalSlot);
    }

    /** Flights that list {@code port} as an endpoint this tick (from / to / home gate). */
    public List<Flight> flightsAt(BlockPos port, long gameTime) {
        // tickIndex leaves byPort non-null, so the lookup needs no null check.
        tickIndex(gameTime);
        return byPort.getOrDefault(port.asLong(), List.of());
    }

    /** Flights of {@code owner} returning home this tick, excluding those away in another dimension. */
    public List<Flight> returning(@Nullable UUID owner, long gameTime) {
        tickIndex(gameTime);
        return returningByOwner.getOrDefault(owner == null ? NO_OWNER : owner, List.of());
    }

    private void tickIndex(long gameTime) {
        // Reuses the index only if it was built this same tick and not invalidated since; changes
        // to stage, from or to made through fields earlier in the tick show up only after the next
        // tick or mutation.
        if (byPort != null && returningByOwner != null && tickIndexAt == gameTime) return;
        var index = new HashMap<Long, List<Flight>>();
        var returning = new HashMap<UUID, List<Flight>>();
        for (var flight : flights.values()) {
            if (flight.from != null) index.computeIfAbsent(flight.from.asLong(), k -> new ArrayList<>()).add(flight);
            // Skipping endpoints equal to an earlier one keeps a flight from appearing twice in
            // one port's list; with from equal to to, it is listed once.
            if (flight.to != null && !flight.to.equals(flight.from))
                index.computeIfAbsent(flight.to.asLong(), k -> new ArrayList<>()).add(flight);
            if (flight.homeGate != null && !flight.homeGate.equals(flight.from) && !flight.homeGate.equals(flight.to))
                index.computeIfAbsent(flight.homeGate.asLong(), k -> new ArrayList<>()).add(flight);
            // Only RETURN flights without homeDim count as returning, so drones away in another
            // dimension are left out.
            if (flight.stage == RETURN && flight.homeDim == null)
                returning.computeIfAbsent(flight.owner == null ? NO_OWNER : flight.owner,
                    ignored -> new ArrayList<>()).add(flight);
        }
        byPort = index;
        returningByOwner = returning;
        tickIndexAt = gameTime;
    }

    // Live station registration, bucketed by owner.
    void addStation(DroneStationBlockEntity station) {
        // Bucketed by the owner at the time of adding; removeStation scans every bucket, so it
        // still finds the entry if the owner changed later.
        stations.computeIfAbsent(ownerKey(station.owner()), ignored -> new HashMap<>())
            .put(station.getBlockPos().asLong(), station);
    }

    void removeStation(DroneStationBlockEntity station) {
        // Two-argument remove drops an entry only if it maps to this exact block entity, so a
        // newer entity at the same position stays.
        for (var bucket : stations.values()) bucket.remove(station.getBlockPos().asLong(), station);
    }

    Collection<DroneStationBlockEntity> stationsOf(@Nullable UUID owner) {
        // Returns the values view of the owner's bucket, or an empty collection when the owner has
        // none.
        return stations.getOrDefault(ownerKey(owner), Map.of()).values();
    }

    private static UUID ownerKey(@Nullable UUID owner) {
        return owner == null ? NO_OWNER : owner;
    }

    public void remove(Flight flight) {
        // Two-argument remove acts only if the id still maps to this very object, so removing a
        // replaced copy leaves its successor registered.
        if (flights.remove(flight.id, flight)) {
            unindex(flight);
            forgetIndex();
            setDirty();
        }
    }

    /** A flight mutated in place — persist it. */
    public void changed() {
        setDirty();
    }

    /** Park a flight as virtual at {@code pos}, projecting its arrival time. */
    public void virtualize(Flight flight, Vec3 pos, long gameTime) {
        // Keeps partial delivery progress so progress() resumes from it; other stages start the
        // interpolation at 0.
        flight.virtualFrom = flight.stage == DELIVER ? flight.progress : 0;
        flight.virtualAt = gameTime;
        flight.virtual = true;
        flight.drone = null;
        flight.docked = false;
        flight.last = pos;
        var target = flight.target();
        // Ticks to arrive = ceil(distance / (0.6 × kind speed)) + 20: 30 blocks by JET gives 30 /
        // 0.96 = 31.25, rounded up to 32, plus 20, so arrival comes 52 ticks later. A null target
        // arrives after the 20-tick margin alone.
        flight.arriveAt = gameTime + (long) Math.ceil((target == null ? 0 : travel(pos, Vec3.atCenterOf(target))) / (SPEED * flight.kind.speed)) + 20;
        setDirty();
    }

    /** Move an existing virtual flight to its next path segment at {@code pos}. */
    public void redirectVirtual(Flight flight, Vec3 pos, long gameTime) {
        // Unlike virtualize, this discards progress and leaves stage, drone, docked and the
        // virtual flag as they are; only the leg start and the arrival tick change.
        flight.progress = 0;
        flight.virtualFrom = 0;
        flight.virtualAt = gameTime;
        flight.last = pos;
        var target = flight.target();
        flight.arriveAt = gameTime + (long) Math.ceil((target == null ? 0 : travel(pos, Vec3.atCenterOf(target))) / (SPEED * flight.kind.speed)) + 20;
        setDirty();
    }

    public void advance(Flight flight, int stage, long gameTime) {
        // A RETURN with no station has nowhere to land, so the flight is dropped unless it is away
        // and still carries a crate.
        if (stage == RETURN && flight.station == null && (!flight.away() || flight.crate.isEmpty())) {
            remove(flight);
        } else if (flight.virtual) {
            // Virtual flights need a recomputed arrival tick, so they go through advanceVirtual
            // instead.
            advanceVirtual(flight, stage, gameTime);
        } else {
            flight.stage = stage;
            flight.progress = 0;
            flight.docked = false;
            setDirty();
        }
    }

    /** Point the flight at a new pickup and delivery, starting over at pickup. */
    public void retask(Flight flight, BlockPos from, BlockPos to) {
        flight.from = from;
        flight.to = to;
        flight.stage = PICKUP; // a fresh, valid crate path always starts at pickup
        flight.progress = 0;
        flight.docked = false;
        flight.relayDim = null; // new leg => fresh gate commitment
        flight.relayTo = null;
        setDirty();
    }

    public void advanceVirtual(Flight flight, int stage, long gameTime) {
        // The old target is read before stage changes: the new leg starts at the centre of where
        // the previous stage was heading and ends at the new stage's target.
        var target = flight.target();
        flight.stage = stage;
        flight.virtualFrom = 0;
        flight.virtualAt = gameTime;
        flight.progress = 0;
        flight.virtual = true;
        flight.drone = null;
        if (target != null) flight.last = Vec3.atCenterOf(target);
        var next = flight.target();
        // If either end is missing, the leg costs only the 20-tick margin.
        flight.arriveAt = gameTime
            + (long) Math.ceil((next == null || target == null ? 0
                : travel(Vec3.atCenterOf(target), Vec3.atCenterOf(next))) / (SPEED * flight.kind.speed)) + 20;
        setDirty();
    }

    /**
     * Optional fields are written only when set, and relay and home entries only as complete
     * pairs, matching what load reads back.
     */
    public CompoundTag save(CompoundTag tag, HolderLookup.Provider registries) {
        var portsTag = new ListTag();
        for (var e : ports.entrySet()) {
            var p = new CompoundTag();
            p.putLong("pos", e.getKey());
            if (e.getValue().owner() != null) p.store("owner", UUIDUtil.CODEC, e.getValue().owner());
            p.putString("name", e.getValue().name());
            p.putBoolean("fluid", e.getValue().fluid());
            portsTag.add(p);
        }
        tag.put("ports", portsTag);

        var list = new ListTag();
        for (var flight : flights.values()) {
            var c = new CompoundTag();
            c.putLong("id", flight.id);
            if (flight.station != null) c.put("station", NbtCompat.writeBlockPos(flight.station));
            c.putInt("unit", flight.unit);
            if (flight.drone != null) c.store("drone", UUIDUtil.CODEC, flight.drone);
            c.put("from", NbtCompat.writeBlockPos(flight.from));
            c.put("to", NbtCompat.writeBlockPos(flight.to));
            if (!flight.crate.isEmpty()) c.put("crate", NbtCompat.save(flight.crate, registries));
            c.putInt("stage", flight.stage);
            c.putBoolean("virtual", flight.virtual);
            c.putDouble("x", flight.last.x);
            c.putDouble("y", flight.last.y);
            c.putDouble("z", flight.last.z);
            c.putLong("arrive_at", flight.arriveAt);
            if (flight.owner != null) c.store("owner", UUIDUtil.CODEC, flight.owner);
            c.putFloat("progress", flight.progress);
            c.putBoolean("phase", flight.phase);
            // Kind is stored by ordinal, so the order of the DroneKind constants fixes saved
            // kinds; byId wraps out-of-range values.
            c.putInt("kind", flight.kind.ordinal());
            c.putFloat("virtual_from", flight.virtualFrom);
            c.putLong("virtual_at", flight.virtualAt);
            if (flight.relayDim != null && flight.relayTo != null) {
                c.putString("relay_dim", flight.relayDim.identifier().toString());
                c.put("relay_to", NbtCompat.writeBlockPos(flight.relayTo));
            }
            if (flight.homeDim != null && flight.homeGate != null) {
                c.putString("home_dim", flight.homeDim.identifier().toString());
                c.put("home_gate", NbtCompat.writeBlockPos(flight.homeGate));
                if (flight.homeFrom != null) c.put("home_from", NbtCompat.writeBlockPos(flight.homeFrom));
            }
            list.add(c);
        }
        tag.put("flights", list);
        var awayTag = new ListTag();
        for (var e : away.entrySet()) {
            var a = new CompoundTag();
            // Stores the packed unitKey as is, so the packing formula must stay fixed for saved
            // away entries to match isAway lookups.
            a.putLong("unit", e.getKey());
            a.putString("dim", e.getValue().identifier().toString());
            awayTag.add(a);
        }
        tag.put("away", awayTag);
        tag.putLong("next_id", nextId);
        return tag;
    }

    /**
     * Missing fields fall back to defaults: positions become BlockPos.ZERO and stage becomes
     * PICKUP. Each flight goes through register so flightsBySlot is rebuilt.
     */
    static DroneNetwork load(CompoundTag tag, HolderLookup.Provider registries) {
        var network = new DroneNetwork();
        for (var t : tag.getListOrEmpty("ports")) {
            var p = (CompoundTag) t;
            network.ports.put(p.getLongOr("pos", 0), new Port(
                p.read("owner", UUIDUtil.CODEC).isPresent() ? p.read("owner", UUIDUtil.CODEC).orElseThrow() : null,
                p.getStringOr("name", ""), p.getBooleanOr("fluid", false)));
        }
        for (var t : tag.getListOrEmpty("flights")) {
            var c = (CompoundTag) t;
            var flight = new Flight(c.getLongOr("id", 0),
                NbtCompat.readBlockPos(c, "station").orElse(null), c.getIntOr("unit", 0));
            flight.drone = c.read("drone", UUIDUtil.CODEC).isPresent() ? c.read("drone", UUIDUtil.CODEC).orElseThrow() : null;
            flight.from = NbtCompat.readBlockPos(c, "from").orElse(BlockPos.ZERO);
            flight.to = NbtCompat.readBlockPos(c, "to").orElse(BlockPos.ZERO);
            // A crate that fails to parse becomes empty instead of aborting the load.
            flight.crate = c.contains("crate") ? NbtCompat.parse(registries, c.getCompoundOrEmpty("crate")).orElse(ItemStack.EMPTY) : ItemStack.EMPTY;
            flight.stage = c.getIntOr("stage", 0);
            flight.virtual = c.getBooleanOr("virtual", false);
            flight.last = new Vec3(c.getDoubleOr("x", 0), c.getDoubleOr("y", 0), c.getDoubleOr("z", 0));
            flight.arriveAt = c.getLongOr("arrive_at", 0);
            flight.owner = c.read("owner", UUIDUtil.CODEC).isPresent() ? c.read("owner", UUIDUtil.CODEC).orElseThrow() : null;
            flight.progress = c.getFloatOr("progress", 0);
            flight.phase = c.getBooleanOr("phase", false);
            flight.kind = DroneKind.byId(c.getIntOr("kind", 0));
            flight.virtualFrom = c.getFloatOr("virtual_from", 0);
            flight.virtualAt = c.getLongOr("virtual_at", 0);
            if (c.contains("relay_dim")) {
                var dim = Identifier.tryParse(c.getStringOr("relay_dim", ""));
                // An unparsable dimension leaves relayDim null while relayTo may still be set.
                flight.relayDim = dim == null ? null : ResourceKey.create(Registries.DIMENSION, dim);
                flight.relayTo = NbtCompat.readBlockPos(c, "relay_to").orElse(null);
            }
            if (c.contains("home_dim")) {
                var dim = Identifier.tryParse(c.getStringOr("home_dim", ""));
                flight.homeGate = NbtCompat.readBlockPos(c, "home_gate").orElse(null);
                flight.homeFrom = NbtCompat.readBlockPos(c, "home_from").orElse(null);
                // homeDim is set only when both the dimension and the gate parse, which keeps
                // away() true only with a usable homeGate.
                flight.homeDim = dim != null && flight.homeGate != null
                    ? ResourceKey.create(Registries.DIMENSION, dim) : null;
            }
            network.register(flight);
        }
        for (var t : tag.getListOrEmpty("away")) {
            var a = (CompoundTag) t;
            var dim = Identifier.tryParse(a.getStringOr("dim", ""));
            if (dim != null) network.away.put(a.getLongOr("unit", 0), ResourceKey.create(Registries.DIMENSION, dim));
        }
        // Floors nextId at 1, then lifts it past the highest loaded id: saved next_id 5 with a
        // flight id 9 gives 10.
        network.nextId = Math.max(tag.getLongOr("next_id", 0), 1);
        for (long id : network.flights.keySet()) network.nextId = Math.max(network.nextId, id + 1);
        return network;
    }
}
