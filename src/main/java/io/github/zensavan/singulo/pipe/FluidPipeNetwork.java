/*
 * Groups connected fluid pipes into a graph and routes fluid through it. Pipes with exactly two
 * pipe neighbours, no adjacent endpoint and no injection flag collapse into segments, and every
 * other pipe becomes a node. Pipes enter a pending set through schedule or invalidate. The server
 * tick builds networks from that set by flood fill, keeps the active ones, and publishes flow
 * visuals every DISPLAY ticks. route runs inside a transaction and sends fluid from a node to
 * endpoints in round-robin order along cached shortest paths, charging per-cycle capacity that a
 * snapshot journal rolls back if the transaction aborts.
 */
package io.github.zensavan.singulo.pipe;

import io.github.zensavan.singulo.android.work.SurveyGlassesItem;
import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.data.ConfigMigration;
import io.github.zensavan.singulo.multiblock.PortBlockEntity;
import io.github.zensavan.singulo.wormhole.WormholePortBlockEntity;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** Cached topology of a connected set of fluid pipes; rebuilt once invalidated. */
public final class FluidPipeNetwork {
    /**
     * Length of a capacity cycle in ticks: route takes the cycle as game time divided by 5, and
     * perCycle scales per-tick pipe capacity by the same factor.
     */
    static final int INTERVAL = 5;
    /**
     * Publishing window in ticks; show divides the amount sampled over the window by this to get a
     * per-tick figure, so 250 units shows as 25.
     */
    static final int DISPLAY = 10;
    /**
     * Identity set of live networks visited each server tick; invalidate and level unload remove
     * entries.
     */
    private static final Set<FluidPipeNetwork> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());
    /**
     * Pipes waiting for a network; onServerTick builds from them or drops them, and build removes
     * every pipe it absorbs.
     */
    private static final Set<FluidPipeBlockEntity> PENDING = Collections.newSetFromMap(new IdentityHashMap<>());

    private final Level level;
    /**
     * Every pipe in the network by position; nodes is the subset where the graph branches, ends or
     * touches an endpoint.
     */
    private final Map<BlockPos, FluidPipeBlockEntity> pipes;
    private final Map<BlockPos, Node> nodes;
    private final List<Endpoint> endpoints;

    /**
     * Graph vertex at a pipe position, with that pipe's per-cycle capacity; edges lists each
     * segment touching it, and a segment that loops back to the same node appears once.
     */
    private static final class Node {
        final BlockPos pos;
        final long capacity;
        final List<Segment> edges = new ArrayList<>();
        Node(BlockPos pos, long capacity) {
            this.pos = pos;
            this.capacity = capacity;
        }
    }

    /**
     * Run of pipes between two nodes, with both end nodes included in pipes. Capacity is the
     * minimum over interior pipes only, because nodes carry their own; two adjacent nodes give a
     * segment with no interior, which keeps Long.MAX_VALUE and so counts as unlimited in
     * remaining.
     */
    private static final class Segment {
        final Node a;
        final Node b;
        final List<BlockPos> pipes;
        final long capacity;

        Segment(Node a, Node b, List<BlockPos> pipes, Map<BlockPos, Long> capacity) {
            this.a = a;
            this.b = b;
            this.pipes = List.copyOf(pipes);
            long min = Long.MAX_VALUE;
            for (int i = 1; i < pipes.size() - 1; i++) min = Math.min(min, capacity.get(pipes.get(i)));
            this.capacity = min;
        }

        /**
         * For a loop segment where a and b are the same node this returns that node.
         */
        Node other(Node one) {
            return one == a ? b : a;
        }

        /**
         * Block steps between the ends: pipes [A, p, B] give 2, and this is the edge weight in
         * tree.
         */
        int length() {
            return pipes.size() - 1;
        }
    }

    /** Canonical undirected segment identity, independent of search direction. */
    private record Link(BlockPos a, BlockPos b) {
        static Link of(BlockPos one, BlockPos other) {
            return one.asLong() < other.asLong() ? new Link(one, other) : new Link(other, one);
        }
    }

    /**
     * pos is the neighbouring block, side is its face pointing back at the pipe, and node is the
     * pipe node next to it.
     */
    private record Endpoint(BlockPos pos, Direction side, Node node) {}
    /**
     * nodes runs from source to target and has one more entry than segments, where segments.get(i)
     * joins nodes i and i+1.
     */
    private record Path(List<Node> nodes, List<Segment> segments) {}
    /**
     * Maps each node to the segment that takes it one step closer to the tree's root.
     */
    private record Tree(Map<Node, Segment> parent) {}
    private record Step(Node node, int distance) {}
    /**
     * Node does not override equals, so route and sample keys compare nodes by identity, and
     * cached Path objects are reused as keys.
     */
    private record RouteKey(Node from, Node to) {}
    private record SampleKey(Path path, BlockPos from, BlockPos to) {}
    /**
     * Accumulates moved fluid: amount saturates, fluid stores the first type seen with amount 1 as
     * a marker, and mixed turns on once a different fluid or different components arrive.
     */
    private static final class Sample {
        long amount;
        FluidStack fluid = FluidStack.EMPTY;
        boolean mixed;

        void add(FluidStack stack, long increment) {
            amount = saturatedAdd(amount, increment);
            if (fluid.isEmpty()) fluid = stack.copyWithAmount(1);
            else if (!FluidStack.isSameFluidSameComponents(fluid, stack)) mixed = true;
        }
        /**
         * An empty other contributes only its mixed flag.
         */
        void add(Sample other) {
            if (!other.fluid.isEmpty()) add(other.fluid, other.amount);
            mixed |= other.mixed;
        }
    }
    /**
     * in and out are direction bitmasks built by bit, one bit per Direction 3D data value.
     */
    private static final class Flow {
        final Sample sample = new Sample();
        int in;
        int out;
    }
    private static final class SegmentFlow {
        final Sample sample = new Sample();
        /**
         * forward means flow from segment end a toward b, and backward the reverse; both can be
         * set in one window.
         */
        boolean forward;
        boolean backward;
    }

    /**
     * Neighbour positions of all endpoints, for quick membership checks in hasEndpoint.
     */
    private final Set<BlockPos> endpointPositions = new HashSet<>();
    /**
     * Identity set, so a segment listed in the edges of both of its end nodes is counted once.
     */
    private final Set<Segment> segments = Collections.newSetFromMap(new IdentityHashMap<>());
    private final AABB bounds;
    private final Map<Node, Tree> trees = new IdentityHashMap<>();
    private final Map<RouteKey, Path> paths = new HashMap<>();
    /** Generic holders are nodes and segments, both reference types with stable identity. */
    private final Map<Object, Long> used = new IdentityHashMap<>();
    /**
     * Lazily built map from each unsaturated node to its component's start node; null means not
     * yet computed, and then canReach treats everything as connected.
     */
    private @Nullable Map<Node, Node> openComponents;
    private final Map<SampleKey, Sample> samples = new HashMap<>();
    /**
     * Positions currently showing a non-zero visual, so publish can clear the ones it no longer
     * draws.
     */
    private final Set<BlockPos> lit = new HashSet<>();
    /**
     * Revision captured at build time; onServerTick invalidates the network once ConfigMigration
     * reports a different one.
     */
    private final long configRevision = ConfigMigration.revision();
    private boolean valid = true;
    /**
     * Cycle whose capacity is currently charged; the initial minimum value makes the first route
     * reset usage.
     */
    private long capacityCycle = Long.MIN_VALUE;
    /**
     * Reentrancy guard: a route call made while this network is already routing returns 0.
     */
    private boolean routing;
    /**
     * offered records a route attempt and moved records a successful transfer since the last
     * publish; publish uses both to pick the blocked display.
     */
    private boolean offered;
    private boolean moved;

    private FluidPipeNetwork(Level level, Map<BlockPos, FluidPipeBlockEntity> pipes,
            Map<BlockPos, Node> nodes, List<Endpoint> endpoints) {
        this.level = level;
        this.pipes = pipes;
        this.nodes = nodes;
        this.endpoints = endpoints;
        // Segments are gathered from node edges, and the identity set drops the second listing of
        // each shared segment.
        nodes.values().forEach(node -> segments.addAll(node.edges));
        endpoints.forEach(e -> endpointPositions.add(e.pos));
        AABB box = null;
        for (var entry : pipes.entrySet()) {
            box = box == null ? new AABB(entry.getKey()) : box.minmax(new AABB(entry.getKey()));
            // Pipes already showing a state are seeded into lit so the first publish can turn them
            // off if nothing flows.
            if (entry.getValue().visualState() != 0) lit.add(entry.getKey());
        }
        // An empty pipe map, such as a root that is no longer a pipe, falls back to a box at the
        // origin.
        bounds = box == null ? new AABB(BlockPos.ZERO) : box;
    }

    static void schedule(FluidPipeBlockEntity pipe) {
        PENDING.add(pipe);
    }

    static void forget(FluidPipeBlockEntity pipe) {
        PENDING.remove(pipe);
    }

    /**
     * Any block entity or any fluid resource view qualifies; whether a usable handler exists is
     * checked later in route.
     */
    static boolean mayBeEndpoint(Level level, BlockPos pos, @Nullable Direction side) {
        return level.getBlockEntity(pos) != null
                || FluidResourceView.find(level, pos, side) != null;
    }

    boolean hasNode(BlockPos pos) {
        return nodes.containsKey(pos);
    }

    boolean hasEndpoint(BlockPos pos) {
        return endpointPositions.contains(pos);
    }

    /**
     * Idempotent. It detaches pipes still pointing at this network and requeues those not removed,
     * so the next tick rebuilds them.
     */
    void invalidate() {
        if (!valid) return;
        valid = false;
        ACTIVE.remove(this);
        for (FluidPipeBlockEntity pipe : pipes.values()) {
            if (pipe.network == this) {
                pipe.network = null;
                if (!pipe.isRemoved()) PENDING.add(pipe);
            }
        }
    }

    private static long perCycle(long transfer) {
        // Saturates instead of overflowing: 1000 per tick becomes 5000 per cycle, and anything at
        // or above MAX_VALUE / 5 becomes MAX_VALUE, which remaining treats as unlimited.
        return transfer >= Long.MAX_VALUE / INTERVAL ? Long.MAX_VALUE : transfer * INTERVAL;
    }

    /**
     * Breadth-first flood fill from root over loaded pipe neighbours, which records pipe links,
     * per-cycle capacity and non-pipe neighbours that may be endpoints, then compresses the graph
     * into nodes and segments.
     */
    static void build(Level level, FluidPipeBlockEntity root) {
        Map<BlockPos, FluidPipeBlockEntity> pipes = new HashMap<>();
        Map<BlockPos, Long> capacity = new HashMap<>();
        Map<BlockPos, List<BlockPos>> adjacency = new HashMap<>();
        Map<BlockPos, List<Map.Entry<BlockPos, Direction>>> endpointSides = new HashMap<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> visited = new HashSet<>();
        queue.add(root.getBlockPos());
        visited.add(root.getBlockPos());

        while (!queue.isEmpty()) {
            BlockPos pos = queue.remove();
            // A queued position that no longer holds both a pipe entity and a pipe block is
            // skipped but stays visited, so it is not queued again.
            if (!(level.getBlockEntity(pos) instanceof FluidPipeBlockEntity pipe)
                    || !(level.getBlockState(pos).getBlock() instanceof FluidPipeBlock definition)) continue;
            pipes.put(pos, pipe);
            capacity.put(pos, perCycle(definition.capacity()));
            List<BlockPos> links = new ArrayList<>(2);
            adjacency.put(pos, links);
            for (Direction direction : Direction.values()) {
                BlockPos next = pos.relative(direction);
                // Unloaded neighbours are neither linked nor recorded as endpoints, so a network
                // ends at the loaded boundary.
                if (!level.isLoaded(next)) continue;
                if (level.getBlockEntity(next) instanceof FluidPipeBlockEntity
                        && level.getBlockState(next).getBlock() instanceof FluidPipeBlock) {
                    links.add(next);
                    if (visited.add(next)) queue.add(next);
                } else if (mayBeEndpoint(level, next, direction.getOpposite())) {
                    endpointSides.computeIfAbsent(pos, ignored -> new ArrayList<>())
                            .add(Map.entry(next, direction.getOpposite()));
                }
            }
        }

        Map<BlockPos, Node> nodes = new HashMap<>();
        // Dead ends, branches, pipes with an adjacent endpoint and injection points become nodes,
        // so each endpoint side is keyed by a node position.
        for (BlockPos pos : pipes.keySet()) {
            if (adjacency.get(pos).size() != 2 || endpointSides.containsKey(pos)
                    || pipes.get(pos).injectionPoint) {
                nodes.put(pos, new Node(pos, capacity.get(pos)));
            }
        }
        // Walks out from each node along each link until another node is reached. walked holds
        // every traversed link in canonical form, so a segment reached again from its far end is
        // not walked twice.
        Set<Link> walked = new HashSet<>();
        for (Node start : nodes.values()) {
            for (BlockPos first : adjacency.get(start.pos)) {
                if (!walked.add(Link.of(start.pos, first))) continue;
                List<BlockPos> list = new ArrayList<>();
                list.add(start.pos);
                BlockPos previous = start.pos;
                BlockPos current = first;
                while (!nodes.containsKey(current)) {
                    list.add(current);
                    List<BlockPos> links = adjacency.get(current);
                    // Interior pipes have exactly two links, so the next step is whichever link is
                    // not the one just arrived from.
                    BlockPos next = links.get(0).equals(previous) ? links.get(1) : links.get(0);
                    walked.add(Link.of(current, next));
                    previous = current;
                    current = next;
                }
                list.add(current);
                Segment segment = new Segment(start, nodes.get(current), list, capacity);
                start.edges.add(segment);
                // A segment that returns to its own start node is added to that node's edges only
                // once.
                if (segment.b != start) segment.b.edges.add(segment);
            }
        }
        List<Endpoint> endpoints = new ArrayList<>();
        endpointSides.forEach((pos, sides) -> sides.forEach(side -> endpoints.add(
                new Endpoint(side.getKey(), side.getValue(), nodes.get(pos)))));
        // Sorting by packed position and then side fixes the round-robin order of route regardless
        // of hash map iteration.
        endpoints.sort(Comparator.<Endpoint>comparingLong(e -> e.pos.asLong())
                .thenComparingInt(e -> e.side.ordinal()));

        // Retire any networks these pipes previously belonged to.
        for (FluidPipeBlockEntity old : pipes.values()) {
            // invalidate also queues these pipes into PENDING, and the loop below removes those
            // that join the new network.
            if (old.network != null) old.network.invalidate();
        }
        FluidPipeNetwork network = new FluidPipeNetwork(
                level, pipes, nodes, List.copyOf(endpoints));
        for (FluidPipeBlockEntity pipe : pipes.values()) {
            pipe.network = network;
            PENDING.remove(pipe);
        }
        ACTIVE.add(network);
    }

    public static void onServerTick(ServerTickEvent.Post event) {
        // Iterates a copy because build changes PENDING. A pipe absorbed by an earlier build in
        // this loop already has a network and is just dropped.
        for (FluidPipeBlockEntity pipe : List.copyOf(PENDING)) {
            Level level = pipe.getLevel();
            if (level == null || pipe.isRemoved() || !level.isLoaded(pipe.getBlockPos())) {
                PENDING.remove(pipe);
            } else if (pipe.network == null) build(level, pipe);
            else PENDING.remove(pipe);
        }
        for (FluidPipeNetwork network : List.copyOf(ACTIVE)) {
            // Networks of another server or already invalidated ones are skipped; invalid ones are
            // no longer in ACTIVE after invalidate, but the copy may still hold them.
            if (!network.valid || network.level.getServer() != event.getServer()) continue;
            if (network.configRevision != ConfigMigration.revision()) {
                network.invalidate();
            } else if (network.level.getGameTime() % DISPLAY == 0 && network.valid) {
                network.publish();
            }
        }
        // Every DISPLAY ticks, each player wearing survey glasses who is looking at a loaded pipe
        // within reach has that pipe's rate synced.
        if (!ACTIVE.isEmpty()) {
            for (ServerPlayer player : event.getServer().getPlayerList().getPlayers()) {
                ServerLevel level = player.level();
                if (level.getGameTime() % DISPLAY == 0 && SurveyGlassesItem.wearing(player)
                        && player.pick(player.blockInteractionRange(), 1, false)
                        instanceof BlockHitResult hit && hit.getType() == HitResult.Type.BLOCK
                        && level.isLoaded(hit.getBlockPos())
                        && level.getBlockEntity(hit.getBlockPos()) instanceof FluidPipeBlockEntity pipe) {
                    pipe.syncSurveyRate();
                }
            }
        }
    }

    public static void onLevelUnload(LevelEvent.Unload event) {
        // Networks and pending pipes of the unloading level are dropped by comparing level
        // identity.
        ACTIVE.removeIf(network -> network.level == event.getLevel());
        PENDING.removeIf(pipe -> pipe.getLevel() == event.getLevel());
    }

    private record FlowSnapshot(Map<Object, Long> used, Map<SampleKey, Sample> samples,
            boolean offered, boolean moved) {}

    /**
     * Journal of flow state for route's transaction. Samples are copied one by one because Sample
     * is mutable, and a revert also drops openComponents because they were derived from the
     * replaced usage.
     */
    private final SnapshotJournal<FlowSnapshot> flowJournal =
            new SnapshotJournal<>() {
                @Override
                protected FlowSnapshot createSnapshot() {
                    HashMap<SampleKey, Sample> copied = new HashMap<>();
                    samples.forEach((key, sample) -> {
                        Sample copy = new Sample();
                        copy.add(sample);
                        copied.put(key, copy);
                    });
                    return new FlowSnapshot(new IdentityHashMap<>(used), copied, offered, moved);
                }

                @Override
                protected void revertToSnapshot(FlowSnapshot previous) {
                    used.clear();
                    used.putAll(previous.used);
                    samples.clear();
                    samples.putAll(previous.samples);
                    offered = previous.offered;
                    moved = previous.moved;
                    openComponents = null;
                }
            };

    /** Routes fluid from the node at the given position to reachable endpoints; returns the amount moved. */
    int route(BlockPos queryPos, @Nullable Direction localSide, FluidResource resource,
            int amount, TransactionContext context, @Nullable FluidPumpBlockEntity.Outlet originOutlet) {
        // Returns 0 when called again during routing, after invalidation, for empty or
        // non-positive requests, or with no endpoints; it also returns 0 when the query position
        // is not a node.
        if (routing || !valid || resource.isEmpty() || amount <= 0 || endpoints.isEmpty()) return 0;
        Node source = nodes.get(queryPos);
        if (source == null) return 0;
        long cycle = level.getGameTime() / INTERVAL;
        beginCycle(cycle);
        // The snapshot is taken before any usage or sample changes, so aborting the outer
        // transaction restores them.
        flowJournal.updateSnapshots(context);
        // breakerPos is the block on localSide that fluid entered from; blocked is its owner,
        // falling back to the raw position when that chunk is unloaded.
        BlockPos breakerPos = localSide == null ? null : queryPos.relative(localSide);
        BlockPos blocked = breakerPos != null && level.isLoaded(breakerPos)
                ? ownerOf(level, breakerPos) : breakerPos;
        // The outlet's source owner is excluded as a destination, so fluid is not sent back into
        // the multiblock it was pumped from.
        BlockPos originPos = originOutlet == null ? null : originOutlet.sourceOwner();
        int remaining = amount;
        FluidStack stack = resource.toStack(1);
        routing = true;
        try {
            offered = true;
            // The starting endpoint rotates each cycle: with 3 endpoints and cycle 7 the order is
            // 1, 2, 0.
            int start = Math.floorMod(cycle, endpoints.size());
            for (int visited = 0; visited < endpoints.size() && valid && remaining > 0; visited++) {
                Endpoint endpoint = endpoints.get(start);
                if (++start == endpoints.size()) start = 0;
                if (!level.isLoaded(endpoint.pos) || !canReach(source, endpoint.node)
                        || endpoint.pos.equals(breakerPos)) continue;
                BlockPos destinationPos = ownerOf(level, endpoint.pos);
                // Ports resolve to their controller, so no port of the entry or origin multiblock
                // is chosen.
                if (destinationPos.equals(blocked) || destinationPos.equals(originPos)) continue;
                boolean wormhole = level.getBlockEntity(endpoint.pos) instanceof WormholePortBlockEntity;
                ResourceHandler destination = wormhole
                        ? ((WormholePortBlockEntity) level.getBlockEntity(endpoint.pos)).pipeFluids()
                        : level.getCapability(Capabilities.Fluid.BLOCK, endpoint.pos, endpoint.side);
                if (destination == null || !PipeFluidFilter.accepts(destination, stack)) continue;
                Path path = path(source, endpoint.node);
                // Sends at most the path's bottleneck; a zero bottleneck also builds
                // openComponents, so later canReach checks skip endpoints beyond saturated parts.
                int attempt = (int) Math.min(remaining, available(path, Map.of()));
                if (attempt <= 0) continue;

                int inserted;
                if (originOutlet == null) {
                    // Nested transaction: continue leaves the try block without commit, so an
                    // insert that reports zero, more than attempted, or one that invalidated the
                    // network is rolled back.
                    try (Transaction transfer = Transaction.open(context)) {
                        inserted = destination.insert(resource, attempt, transfer);
                        if (inserted <= 0 || inserted > attempt || !valid) continue;
                        transfer.commit();
                    }
                } else {
                    // The outlet performs its own transfer within the caller's context.
                    inserted = originOutlet.sendTo(destination, resource, attempt, context);
                }
                if (inserted > 0) {
                    account(path, inserted);
                    sample(path, breakerPos, endpoint.pos, stack, inserted);
                    remaining -= inserted;
                }
            }
        } finally {
            // Clears the guard even when an insert throws.
            routing = false;
        }
        return amount - remaining;
    }

    static BlockPos ownerOf(Level level, BlockPos pos) {
        // Ports of a multiblock map to their controller position, so every port of one structure
        // compares equal; other blocks keep their own position.
        return level.getBlockEntity(pos) instanceof PortBlockEntity port && port.controllerPos() != null
                ? port.controllerPos() : pos;
    }

    private void beginCycle(long cycle) {
        if (capacityCycle != cycle) {
            resetCapacity();
            capacityCycle = cycle;
        }
    }

    /** Clears the capacity used in the current cycle. */
    void resetCapacity() {
        used.clear();
        openComponents = null;
    }

    private long remaining(Object holder, long capacity) {
        if (capacity == Long.MAX_VALUE) return capacity;
        // Unlimited capacity is never charged. Otherwise it clamps at zero: capacity 5000 with
        // 4200 used leaves 800.
        return Math.max(0, capacity - used.getOrDefault(holder, 0L));
    }

    private boolean canReach(Node source, Node target) {
        // Both ends need spare capacity and, once components exist, the same component start node.
        return remaining(source, source.capacity) > 0 && remaining(target, target.capacity) > 0
                && (openComponents == null
                || openComponents.get(source) == openComponents.get(target));
    }

    /**
     * Bottleneck over the path's nodes and segments after usage and any extra reservation,
     * stopping early at zero. Nodes 800 and 300 with a segment at 500 give 300.
     */
    private long available(Path path, Map<Object, Long> extra) {
        long maximum = Long.MAX_VALUE;
        for (Node node : path.nodes) {
            maximum = Math.min(maximum, remaining(node, node.capacity) - extra.getOrDefault(node, 0L));
            if (maximum == 0) break;
        }
        for (Segment segment : path.segments) {
            if (maximum == 0) break;
            maximum = Math.min(maximum, remaining(segment, segment.capacity)
                    - extra.getOrDefault(segment, 0L));
        }
        if (maximum == 0 && extra.isEmpty() && openComponents == null) {
            openComponents = findOpenComponents();
        }
        return maximum;
    }

    /**
     * Breadth-first search from each unsaturated node over segments and neighbours that both have
     * capacity left; each reached node maps to its search's start node, and saturated nodes are
     * left out.
     */
    private Map<Node, Node> findOpenComponents() {
        Map<Node, Node> components = new IdentityHashMap<>();
        ArrayDeque<Node> queue = new ArrayDeque<>();
        for (Node start : nodes.values()) {
            if (remaining(start, start.capacity) == 0 || components.containsKey(start)) continue;
            components.put(start, start);
            queue.add(start);
            while (!queue.isEmpty()) {
                Node node = queue.remove();
                for (Segment segment : node.edges) {
                    Node other = segment.other(node);
                    if (remaining(segment, segment.capacity) > 0
                            && remaining(other, other.capacity) > 0
                            && components.putIfAbsent(other, start) == null) {
                        queue.add(other);
                    }
                }
            }
        }
        return components;
    }

    private void account(Path path, long amount) {
        reserve(used, path, amount);
    }

    /**
     * Charges the amount to every node and segment of the path, saturating at MAX_VALUE.
     */
    private static void reserve(Map<Object, Long> target, Path path, long amount) {
        for (Node node : path.nodes) {
            target.merge(node, amount, FluidPipeNetwork::saturatedAdd);
        }
        for (Segment segment : path.segments) {
            target.merge(segment, amount, FluidPipeNetwork::saturatedAdd);
        }
    }

    /**
     * Dijkstra from target weighted by segment length, cached per target for the network's fixed
     * topology. Ties break on packed position so the tree is deterministic, and parent points
     * toward the target.
     */
    private Tree tree(Node target) {
        return trees.computeIfAbsent(target, root -> {
            Map<Node, Integer> distance = new IdentityHashMap<>();
            Map<Node, Segment> parent = new IdentityHashMap<>();
            PriorityQueue<Step> heap = new PriorityQueue<>(Comparator.comparingInt(Step::distance)
                    .thenComparingLong(step -> step.node.pos.asLong()));
            distance.put(root, 0);
            heap.add(new Step(root, 0));
            while (!heap.isEmpty()) {
                Step step = heap.remove();
                if (step.distance != distance.get(step.node)) continue; // stale
                for (Segment segment : step.node.edges) {
                    Node next = segment.other(step.node);
                    int nextDistance = step.distance + segment.length(); // all physical blocks
                    if (nextDistance < distance.getOrDefault(next, Integer.MAX_VALUE)) {
                        distance.put(next, nextDistance);
                        parent.put(next, segment);
                        heap.add(new Step(next, nextDistance));
                    }
                }
            }
            return new Tree(parent);
        });
    }

    /**
     * Follows parent links from source to the target tree's root and caches the result per pair;
     * it throws if the walk leaves the target's connected graph.
     */
    private Path path(Node source, Node target) {
        return paths.computeIfAbsent(new RouteKey(source, target), route -> {
            Map<Node, Segment> parent = tree(target).parent;
            List<Node> nodes = new ArrayList<>();
            List<Segment> segments = new ArrayList<>();
            Node current = source;
            nodes.add(current);
            while (current != target) {
                Segment segment = parent.get(current);
                if (segment == null) throw new IllegalStateException("Disconnected pipe graph");
                segments.add(segment);
                current = segment.other(current);
                nodes.add(current);
            }
            return new Path(List.copyOf(nodes), List.copyOf(segments));
        });
    }

    /**
     * Keyed by path, entry block and destination, so the same path used from different entry
     * points is drawn separately.
     */
    private void sample(Path path, BlockPos queryPos, BlockPos destination,
            FluidStack stack, long amount) {
        moved = true;
        samples.computeIfAbsent(new SampleKey(path, queryPos, destination), ignored -> new Sample())
                .add(stack, amount);
    }

    private boolean observed() {
        // Someone is watching when a player wearing survey glasses stands within 24 blocks of the
        // network's bounding box.
        AABB area = bounds.inflate(24.0);
        for (Player player : level.players()) {
            if (area.contains(player.position()) && SurveyGlassesItem.wearing(player)) return true;
        }
        return false;
    }

    /** Folds the collected samples per node and per pipe segment, then updates the pipe visuals. */
    private void publish() {
        Map<Node, Flow> nodeFlows = new IdentityHashMap<>();
        Map<Segment, SegmentFlow> segmentFlows = new IdentityHashMap<>();
        for (var entry : samples.entrySet()) {
            SampleKey key = entry.getKey();
            Sample total = entry.getValue();
            Path path = key.path;
            // Every node on a sampled path receives the path's total; in bits point to where fluid
            // arrived from and out bits to where it leaves, either the next segment or the
            // destination endpoint.
            for (int i = 0; i < path.nodes.size(); i++) {
                Node node = path.nodes.get(i);
                Flow flow = nodeFlows.computeIfAbsent(node, ignored -> new Flow());
                flow.sample.add(total);
                // At the first node the arrival point is the entry block, which is null when route
                // had no side, and then no in bit is set.
                BlockPos before = i == 0 ? key.from
                        : neighbor(path.segments.get(i - 1), node);
                BlockPos after = i == path.segments.size() ? key.to
                        : neighbor(path.segments.get(i), node);
                if (before != null) flow.in |= bit(direction(node.pos, before));
                flow.out |= bit(direction(node.pos, after));
                if (i < path.segments.size()) {
                    Segment segment = path.segments.get(i);
                    SegmentFlow pipeFlow = segmentFlows.computeIfAbsent(segment,
                            ignored -> new SegmentFlow());
                    pipeFlow.sample.add(total);
                    // A segment is walked forward when the path leaves its a end.
                    if (node == segment.a) pipeFlow.forward = true;
                    else pipeFlow.backward = true;
                }
            }
        }

        Set<BlockPos> shown = new HashSet<>();
        nodeFlows.forEach((node, flow) -> show(node.pos, 1, flow.in, flow.out, flow.sample, shown));
        segmentFlows.forEach((segment, flow) -> {
            // Only interior pipes are drawn here, because the ends are nodes drawn above. Forward
            // flow along [A, p, q, B] gives p an in bit toward A and an out bit toward q.
            for (int i = 1; i < segment.pipes.size() - 1; i++) {
                BlockPos pos = segment.pipes.get(i);
                int previous = bit(direction(pos, segment.pipes.get(i - 1)));
                int next = bit(direction(pos, segment.pipes.get(i + 1)));
                int in = (flow.forward ? previous : 0) | (flow.backward ? next : 0);
                int out = (flow.forward ? next : 0) | (flow.backward ? previous : 0);
                show(pos, 1, in, out, flow.sample, shown);
            }
        });
        // State 2 marks every undrawn pipe as blocked when fluid was offered in the window, none
        // moved, and a glasses wearer is nearby.
        if (offered && !moved && observed()) {
            Sample blocked = new Sample();
            for (BlockPos pos : pipes.keySet()) {
                if (!shown.contains(pos)) show(pos, 2, 0, 0, blocked, shown);
            }
        }
        // Pipes lit in the previous window but not drawn now are reset to state 0.
        for (BlockPos old : lit) {
            if (!shown.contains(old)) {
                FluidPipeBlockEntity pipe = pipes.get(old);
                if (pipe != null && !pipe.isRemoved() && level.isLoaded(old)) {
                    pipe.show(0, 0, 0, 0, FluidStack.EMPTY, false);
                }
            }
        }
        // The window's samples and flags are cleared, so the next publish shows only new traffic.
        lit.clear();
        lit.addAll(shown);
        samples.clear();
        offered = false;
        moved = false;
    }

    private void show(BlockPos pos, int state, int in, int out, Sample data, Set<BlockPos> shown) {
        FluidPipeBlockEntity pipe = pipes.get(pos);
        if (pipe == null || pipe.isRemoved() || !level.isLoaded(pos)) return;
        // Per-tick average rounded down but at least 1 when anything moved: 7 units over 10 ticks
        // shows as 1.
        long perPipe = data.amount / DISPLAY;
        pipe.show(state, in, out, data.amount > 0 ? Math.max(1, perPipe) : 0,
                data.fluid, data.mixed);
        shown.add(pos);
    }

    private static BlockPos neighbor(Segment segment, Node node) {
        // The pipe next to the node inside the segment: index 1 from the a end and size minus 2
        // from the b end.
        return node == segment.a ? segment.pipes.get(1) : segment.pipes.get(segment.pipes.size() - 2);
    }

    private static int bit(@Nullable Direction direction) {
        return direction == null ? 0 : 1 << direction.get3DDataValue();
    }

    static @Nullable Direction direction(BlockPos from, BlockPos to) {
        // For adjacent blocks the offset is a unit vector, so the nearest direction is exact.
        return Direction.getApproximateNearest(to.getX() - from.getX(), to.getY() - from.getY(),
                to.getZ() - from.getZ());
    }

    private static long saturatedAdd(long one, long many) {
        // Saturates at MAX_VALUE for non-negative increments: MAX_VALUE minus 3 plus 5 gives
        // MAX_VALUE.
        return Long.MAX_VALUE - one < many ? Long.MAX_VALUE : one + many;
    }

    int pipeCount() {
        return pipes.size();
    }

    int segmentCount() {
        return segments.size();
    }

    int junctionCount() {
        return nodes.size();
    }

    /**
     * Number of source and target pairs whose path has been computed and cached so far.
     */
    int cachedPathCount() {
        return paths.size();
    }

    /**
     * Null when the pipe has no valid network; otherwise holds the pipe, segment and node counts,
     * in that order.
     */
    public static @Nullable int[] statsForTest(FluidPipeBlockEntity pipe) {
        FluidPipeNetwork network = pipe.network;
        return network == null || !network.valid ? null
                : new int[]{network.pipeCount(), network.segmentCount(), network.junctionCount()};
    }

    /**
     * Null while the pipe is waiting in PENDING for a build.
     */
    static @Nullable FluidPipeNetwork of(FluidPipeBlockEntity pipe) {
        return pipe.network;
    }
}
