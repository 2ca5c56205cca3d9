/*
 * Builds and runs an energy network over a connected group of power cables. build() walks the
 * loaded cables breadth first from an origin and turns them into a graph. Junction nodes are
 * joined by segments, and each neighbouring device face becomes an endpoint. distribute() is the
 * entry point for inserted energy: it sends energy from the inserting position to the endpoints,
 * nearest first, charging per-tick capacity budgets on every node and segment a route uses. Each
 * transfer is also added to flow samples, which flowJournal restores if a transaction aborts.
 * onServerTick publishes the averaged samples to the cables every CONSUMER_INTERVAL ticks, and the
 * HANDOVER map lets a rebuilt network keep the lit cables of the one it replaces.
 */
package io.github.zensavan.singulo.cable;

import io.github.zensavan.singulo.data.ConfigMigration;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.pipe.FluidPumpBlockEntity;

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
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.event.level.LevelEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Routing, per-tick accounting and flow display for one connected set of power cables.
 *
 * Cables with exactly two cable neighbours and no attached device collapse into segments between
 * junction nodes. Energy follows shortest paths and is limited by the capacity of every node and
 * segment it passes; sampled flows are periodically published to the cables via
 * {@link CableBlockEntity#showFlow}.
 */
public final class EnergyNetwork {
  /**
   * Each network takes the next value of this counter, and show() stamps it onto every Flow passed
   * to showFlow.
   */
  private static final AtomicLong GENERATIONS = new AtomicLong();
  private final long generation = GENERATIONS.incrementAndGet();
  // Networks with flow samples or lit cables that still need publishing.
  private static final Set<EnergyNetwork> ACTIVE = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Ticks between two publications of a network's flow; publish() also uses it as the elapsed time
   * when no transfer was recorded in the window.
   */
  private static final long CONSUMER_INTERVAL = 10;
  /**
   * Ticks during which an invalidated network's cable positions stay reserved for a successor
   * before onServerTick darkens them.
   */
  private static final long HANDOVER_TICKS = 20;

  /**
   * until is an absolute game time; the entry expires once until is no longer greater than the
   * current time. lit records whether that cable was showing flow.
   */
  private record Handover(EnergyNetwork owner, long until, boolean lit) {}

  /**
   * Per-level map from cable position to its pending handover. The WeakHashMap holds its Level
   * keys weakly, and onLevelUnload also removes a level's entry.
   */
  private static final Map<Level, Map<BlockPos, Handover>> HANDOVER = new WeakHashMap<>();
  private final Level level;
  /**
   * The block entity and block seen at each member position during build; topologyChanged compares
   * the live world against these two maps.
   */
  private final Map<BlockPos, CableBlockEntity> entities;
  private final Map<BlockPos, CableBlock> keys;

  /**
   * Display data passed to CableBlockEntity.showFlow. amount is an average per tick, dist is the
   * smallest number of cable steps from a path's start, and in/out are bitmasks built by bit().
   */
  static final class Flow {
    long generation;
    long amount;
    int dist = Integer.MAX_VALUE;
    int in;
    int out;
  }

  /**
   * Budgets are compared by identity, because State.used is an IdentityHashMap, so two budgets
   * with equal capacity are still charged separately.
   */
  private static final class Budget {
    final long capacity;
    Budget(long capacity) { this.capacity = capacity; }
  }

  private static final class Node {
    final BlockPos pos;
    final Budget budget;
    final double loss;
    final List<Segment> edges = new ArrayList<>();

    /**
     * A junction's budget and loss come only from its own cable block.
     */
    Node(BlockPos pos, CableBlock key) {
      this.pos = pos;
      budget = new Budget(key.capacity());
      loss = key.lossPerBlock();
    }
  }

  private static final class Segment {
    final Node a;
    final Node b;
    final List<BlockPos> cables;
    final Budget budget;
    final double loss;

    /**
     * positions include both end nodes, but only the interior cables count toward capacity and
     * loss, since the end cables are charged through their nodes. Example: [N1, c1, c2, N2] with
     * capacities 100 and 50 gives a budget of 50 and the sum of both losses. Two adjacent nodes
     * give no interior, so the budget is Long.MAX_VALUE and the loss is 0.
     */
    Segment(Node a, Node b, List<BlockPos> positions, Map<BlockPos, CableBlock> keys) {
      this.a = a;
      this.b = b;
      cables = List.copyOf(positions);
      long minimum = Long.MAX_VALUE;
      double loss = 0;
      for (int i = 1; i < positions.size() - 1; i++) {
        CableBlock key = keys.get(positions.get(i));
        minimum = Math.min(minimum, key.capacity());
        loss += key.lossPerBlock();
      }
      budget = new Budget(minimum);
      this.loss = loss;
    }

    Node other(Node node) { return node == a ? b : a; }
    /**
     * Length counts steps between cables, so four positions give a length of 3.
     */
    int length() { return cables.size() - 1; }
  }

  /**
   * An unordered pair of adjacent cables, ordered by asLong, so walking a segment from either end
   * marks the same link.
   */
  private record Link(BlockPos a, BlockPos b) {
    static Link of(BlockPos first, BlockPos second) {
      return first.asLong() < second.asLong() ? new Link(first, second) : new Link(second, first);
    }
  }

  private record Endpoint(BlockPos pos, Direction side, Node node) {}
  /**
   * efficiency is 1 minus the summed loss along the route, raised to the configured minimum in
   * path().
   */
  private record Path(List<Node> nodes, List<Segment> segments, int length, double efficiency) {}
  /**
   * Another endpoint, with its distance in cable steps to the receiving endpoint's node.
   */
  private record Candidate(Endpoint endpoint, int distance) {}
  /**
   * A shortest-path tree: parent maps each reached node to the segment that leads one step toward
   * the root.
   */
  private record Tree(Map<Node, Segment> parent, Map<Node, Integer> distance) {}
  private record Step(Node node, int distance) {}
  private record RouteKey(Node source, Node target) {}
  /**
   * Transfers are summed per route, source position and target until the next publish().
   */
  private record SampleKey(Path path, @Nullable BlockPos source, Endpoint target) {}

  private static final class Sample { double amount; }

  /**
   * forward and backward record whether a sampled path entered the segment at a or at b. fromA and
   * fromB hold the smallest path distance at which it entered at that end.
   */
  private static final class SegmentSample {
    double amount;
    boolean forward, backward;
    int fromA = Integer.MAX_VALUE, fromB = Integer.MAX_VALUE;
  }

  /**
   * Accounting for one game tick. used holds the amount charged per budget, paid the amount
   * charged per source position, and received the amount accepted per target position. The two
   * limit maps hold the largest extraction or insertion seen for a position this tick. The copy
   * constructor copies the maps so a snapshot is not changed by later merges.
   */
  private static final class State {
    final Map<Budget, Long> used = new IdentityHashMap<>();
    final Map<BlockPos, Long> sourceLimits = new HashMap<>();
    final Map<BlockPos, Long> paid = new HashMap<>();
    final Map<BlockPos, Long> receiverLimits = new HashMap<>();
    final Map<BlockPos, Long> received = new HashMap<>();

    State() {}

    State(State other) {
      used.putAll(other.used);
      sourceLimits.putAll(other.sourceLimits);
      paid.putAll(other.paid);
      receiverLimits.putAll(other.receiverLimits);
      received.putAll(other.received);
    }
  }

  /**
   * Device positions seen at build time; isNewDevice and topologyChanged test against this set.
   */
  private final Set<BlockPos> devicePositions = new HashSet<>();
  private final Map<BlockPos, Node> nodes;
  private final List<Endpoint> endpoints;
  /**
   * Caches derived from the graph shape; ensureEntry clears all four whenever it splits a segment.
   */
  private final Map<RouteKey, Path> paths = new HashMap<>();
  private final Map<Node, Tree> trees = new IdentityHashMap<>();
  private final Map<Endpoint, List<Candidate>> preferences = new HashMap<>();
  private final Map<Node, List<Endpoint>> targetOrder = new IdentityHashMap<>();
  private final Map<SampleKey, Sample> samples = new HashMap<>();
  /**
   * Cables currently showing flow from this network.
   */
  private final Set<BlockPos> lit = new HashSet<>();
  // Config revision at build time; a later migration makes the network invalid.
  private final long configRevision = ConfigMigration.revision();
  private boolean valid = true;

  // Transfer accounting for the current game tick; roll() starts a fresh state when the tick changes.
  private long tick = -1;
  /**
   * Game time of the first transfer recorded in the current sample window, or -1 if none has been
   * recorded yet; publish() moves it to the following tick.
   */
  private long windowStart = -1;
  /**
   * Earliest game time at which onServerTick may publish this network again.
   */
  private long nextVisual;
  private State state = new State();
  /**
   * Every segment once, taken from the node edge lists; each segment appears in both end nodes'
   * lists, and the identity set removes the duplicate.
   */
  private final Set<Segment> segments = Collections.newSetFromMap(new IdentityHashMap<>());
  /**
   * Set only while distribute() runs, so energy inserted back into this network by a receiver
   * during a transfer is refused.
   */
  private boolean distributing;

  private EnergyNetwork(Level level, Map<BlockPos, CableBlockEntity> entities,
                        Map<BlockPos, Node> nodes, List<Endpoint> endpoints,
                        Map<BlockPos, CableBlock> keys) {
    this.level = level;
    this.entities = entities;
    this.nodes = nodes;
    this.endpoints = endpoints;
    this.keys = keys;
    // Each segment is listed by both of its end nodes; the set keeps one copy.
    nodes.values().forEach(node -> segments.addAll(node.edges));
    endpoints.forEach(endpoint -> devicePositions.add(endpoint.pos));
    // Take over the lit cables left behind by a network that was invalidated with its light kept.
    var networks = HANDOVER.get(level);
    // Every handover entry at a member position is removed, but only the lit ones are taken over.
    // Publishing one interval later darkens them if no flow has arrived by then.
    if (networks != null && !networks.isEmpty()) {
      for (var position : entities.keySet()) {
        var handoff = networks.remove(position);
        if (handoff != null && handoff.lit()) lit.add(position);
      }
      if (!lit.isEmpty()) {
        nextVisual = level.getGameTime() + CONSUMER_INTERVAL;
        ACTIVE.add(this);
      }
    }
  }

  /**
   * Breadth-first search over loaded cable block entities, starting from origin, that records
   * cable adjacency and the devices next to each cable. It then collapses the result into nodes
   * and segments and assigns the new network to every member cable.
   */
  static void build(Level level, BlockPos origin) {
    Map<BlockPos, CableBlockEntity> entities = new HashMap<>();
    Map<BlockPos, CableBlock> keys = new HashMap<>();
    Map<BlockPos, List<BlockPos>> cableEdges = new HashMap<>();
    Map<BlockPos, List<Map.Entry<BlockPos, Direction>>> devices = new HashMap<>();
    ArrayDeque<BlockPos> queue = new ArrayDeque<>();
    Set<BlockPos> seen = new HashSet<>();
    seen.add(origin);
    queue.add(origin);
    while (!queue.isEmpty()) {
      BlockPos pos = queue.remove();
      // A position is a member only if both its block entity and its block are cables.
      if (!(level.getBlockEntity(pos) instanceof CableBlockEntity entity)) continue;
      if (!(level.getBlockState(pos).getBlock() instanceof CableBlock key)) continue;
      entities.put(pos, entity);
      keys.put(pos, key);
      List<BlockPos> neighbors = new ArrayList<>();
      cableEdges.put(pos, neighbors);
      for (Direction side : Direction.values()) {
        BlockPos next = pos.relative(side);
        // Unloaded neighbours are ignored, so the network ends at unloaded chunks.
        if (!level.isLoaded(next)) continue;
        if (level.getBlockEntity(next) instanceof CableBlockEntity) {
          neighbors.add(next);
          if (seen.add(next)) queue.add(next);
        } else if (level.getBlockEntity(next) != null
            || level.getCapability(Capabilities.Energy.BLOCK, next, side.getOpposite()) != null) {
          // A device is any other block entity, or a block exposing energy on the face toward this
          // cable. It is stored as the device position and that face.
          devices.computeIfAbsent(pos, ignored -> new ArrayList<>()).add(Map.entry(next, side.getOpposite()));
        }
      }
    }

    // Junction nodes: the origin, every branch or dead end, and every cable touching a device.
    Map<BlockPos, Node> nodes = new HashMap<>();
    for (var entry : entities.keySet()) {
      // Example: a straight run of five cables with no devices, starting from origin at one end,
      // gives two nodes (origin and the dead end at the far end) joined by a single segment.
      if (entry.equals(origin) || cableEdges.get(entry).size() != 2 || devices.containsKey(entry)) {
        nodes.put(entry, new Node(entry, keys.get(entry)));
      }
    }
    // Marks each link already walked, so a segment reached again from its far node is not built
    // twice.
    Set<Link> walked = new HashSet<>();
    for (Node start : nodes.values()) {
      for (BlockPos first : cableEdges.get(start.pos)) {
        if (!walked.add(Link.of(start.pos, first))) continue;
        List<BlockPos> cables = new ArrayList<>();
        BlockPos previous = start.pos;
        BlockPos current = first;
        cables.add(previous);
        // Interior cables have exactly two cable neighbours, so the walk always continues through
        // the one it did not come from. Origin is always a node, so a loop through origin ends
        // back at its start node.
        while (!nodes.containsKey(current)) {
          cables.add(current);
          List<BlockPos> around = cableEdges.get(current);
          BlockPos next = around.get(0).equals(previous) ? around.get(1) : around.get(0);
          walked.add(Link.of(current, next));
          previous = current;
          current = next;
        }
        cables.add(current);
        Segment segment = new Segment(start, nodes.get(current), cables, keys);
        start.edges.add(segment);
        segment.b.edges.add(segment);
      }
    }

    // One endpoint per device face; a device touching two cables yields two endpoints. Sorting by
    // position and side keeps the order independent of HashMap iteration.
    List<Endpoint> endpoints = new ArrayList<>();
    devices.forEach((cablePos, faces) -> faces.forEach(face -> endpoints.add(
        new Endpoint(face.getKey(), face.getValue(), nodes.get(cablePos)))));
    endpoints.sort(Comparator.comparingLong((Endpoint endpoint) -> endpoint.pos.asLong())
        .thenComparingInt(endpoint -> endpoint.side.ordinal()));

    EnergyNetwork network = new EnergyNetwork(level, entities, nodes, List.copyOf(endpoints), keys);
    // Published only after the graph is complete, so cables never point at a partly built network.
    entities.values().forEach(ref -> ref.network = network);
  }

  /** False once invalidated or after the server config has been migrated. */
  boolean isValid() {
    return valid && configRevision == ConfigMigration.revision();
  }

  /** Clears the visuals and drops every member's reference to this network. */
  void invalidate() {
    // Returns early on a repeated call, so visuals are cleared only once.
    if (!valid) return;
    valid = false;
    clearVisuals();
    for (var entity : entities.values()) {
      if (entity.network == this) entity.network = null;
    }
  }

  /**
   * Invalidates this network but leaves its lit cables for a successor built within the
   * handover period; cables not taken over are darkened when the period expires.
   */
  void invalidateKeepingLight() {
    // The handover records every member position, lit or not, so handoverOwner can name this
    // network for any of its cables. Samples are dropped without publishing.
    if (!valid) return;
    valid = false;
    if (!lit.isEmpty()) {
      var networks = HANDOVER.computeIfAbsent(level, ignored -> new HashMap<>());
      long until = level.getGameTime() + HANDOVER_TICKS;
      for (var position : entities.keySet()) {
        networks.put(position, new Handover(this, until, lit.contains(position)));
      }
    }
    lit.clear();
    samples.clear();
    for (var entity : entities.values()) {
      if (entity.network == this) entity.network = null;
    }
  }

  /**
   * Returns the owner even after its period has ended, until onServerTick removes the entry.
   */
  static @Nullable EnergyNetwork handoverOwner(Level level, BlockPos pos) {
    var networks = HANDOVER.get(level);
    Handover handoff = networks == null ? null : networks.get(pos);
    return handoff == null ? null : handoff.owner();
  }

  /**
   * Ends this network's handover at once: its lit cables that are still loaded are darkened, and
   * its entries are removed. The level's map is removed as well when it becomes empty.
   */
  void cancelHandover() {
    var networks = HANDOVER.get(level);
    if (networks == null) return;
    networks.entrySet().removeIf(entry -> {
      if (entry.getValue().owner() != this) return false;
      if (entry.getValue().lit() && level.isLoaded(entry.getKey())
          && level.getBlockEntity(entry.getKey()) instanceof CableBlockEntity cable) {
        cable.showFlow(null);
      }
      return true;
    });
    if (networks.isEmpty()) HANDOVER.remove(level);
  }

  boolean isNewDevice(BlockPos pos) {
    return !devicePositions.contains(pos);
  }

  /**
   * True if the position is unloaded, a member's block entity or block instance differs from the
   * one seen at build, a new cable has appeared, or the presence of a device differs from the
   * recorded set. Unlike build, the device test here checks the energy capability on all six
   * faces.
   */
  boolean topologyChanged(BlockPos pos) {
    if (!level.isLoaded(pos)) return true;
    if (entities.containsKey(pos)) {
      return level.getBlockEntity(pos) != entities.get(pos)
          || level.getBlockState(pos).getBlock() != keys.get(pos);
    }
    if (level.getBlockEntity(pos) instanceof CableBlockEntity) return true;
    boolean device = level.getBlockEntity(pos) != null;
    if (!device) {
      for (Direction side : Direction.values()) {
        if (level.getCapability(Capabilities.Energy.BLOCK, pos, side) != null) {
          device = true;
          break;
        }
      }
    }
    return device != devicePositions.contains(pos);
  }

  long capacity(BlockPos pos) {
    return level.getBlockState(pos).getBlock() instanceof CableBlock key ? key.capacity() : 0;
  }

  /** Turns an inner segment cable into a junction node so energy can enter the network there. */
  void ensureEntry(BlockPos pos) {
    if (nodes.containsKey(pos) || !valid || !keys.containsKey(pos)) return;
    // Rolls first, so usage from an earlier tick is not carried over to the new parts.
    roll();
    Segment split = null;
    int index = -1;
    for (Segment segment : segments) {
      // Only interior indices count; the first and last cables of a segment are already nodes.
      int found = segment.cables.indexOf(pos);
      if (found > 0 && found < segment.cables.size() - 1) {
        split = segment;
        index = found;
        break;
      }
    }
    if (split == null) return;
    // Pending samples are published against the old segments before those segments are replaced.
    if (!samples.isEmpty()) publish();
    Node node = new Node(pos, keys.get(pos));
    // Both parts include the new node cable. Example: [A, x, p, y, B] split at index 2 gives [A,
    // x, p] and [p, y, B].
    Segment first = new Segment(split.a, node, split.cables.subList(0, index + 1), keys);
    Segment second = new Segment(node, split.b, split.cables.subList(index, split.cables.size()), keys);
    split.a.edges.remove(split);
    split.b.edges.remove(split);
    split.a.edges.add(first);
    node.edges.add(first);
    node.edges.add(second);
    split.b.edges.add(second);
    nodes.put(pos, node);
    segments.remove(split);
    segments.add(first);
    segments.add(second);
    // The parts inherit this tick's usage of the replaced segment.
    long used = state.used.getOrDefault(split.budget, 0L);
    state.used.remove(split.budget);
    if (used > 0) {
      state.used.put(first.budget, used);
      state.used.put(node.budget, used);
      state.used.put(second.budget, used);
    }
    // Cached routes, trees and orderings point at the replaced segment, so they are rebuilt on
    // demand.
    paths.clear();
    trees.clear();
    preferences.clear();
    targetOrder.clear();
  }

  int segmentCount() {
    return segments.size();
  }

  int junctionCount() {
    return nodes.size();
  }

  int cachedPathCount() {
    return paths.size();
  }

  /**
   * No roll() happens here, so after the tick changes this may still count the previous tick's
   * budgets.
   */
  int accountedConstraints() {
    return state.used.size();
  }

  /**
   * Accounting resets lazily on the first call in each new game tick.
   */
  private void roll() {
    long now = level.getGameTime();
    if (now != tick) {
      state = new State();
      tick = now;
    }
  }

  /**
   * An unloaded endpoint yields null, and no capability lookup is made for it.
   */
  private @Nullable EnergyHandler capability(Endpoint endpoint) {
    return level.isLoaded(endpoint.pos)
        ? level.getCapability(Capabilities.Energy.BLOCK, endpoint.pos, endpoint.side) : null;
  }

  /**
   * The nested transaction is closed without commit, so it is aborted: this measures how much
   * could be extracted without moving anything. probeInsert does the same for insertion.
   */
  private static long probeExtract(EnergyHandler handler, long amount, TransactionContext context) {
    try (Transaction transaction = Transaction.open(context)) {
      return LongEnergyHandler.extract(handler, amount, transaction);
    }
  }

  private static long probeInsert(EnergyHandler handler, long amount, TransactionContext context) {
    try (Transaction transaction = Transaction.open(context)) {
      return LongEnergyHandler.insert(handler, amount, transaction);
    }
  }

  private long sourceLeft(State state, Endpoint source, @Nullable EnergyHandler handler, long offered,
                          TransactionContext context) {
    // The first probe in a tick fixes the limit, and a larger offer raises it. Example: a probe of
    // 100 with 30 already paid leaves 70; an offer of 150 raises the limit to 150, leaving 120.
    long limit = state.sourceLimits.computeIfAbsent(source.pos,
        ignored -> handler != null ? probeExtract(handler, Long.MAX_VALUE, context) : Long.MAX_VALUE);
    if (offered > limit) {
      limit = offered;
      state.sourceLimits.put(source.pos, limit);
    }
    long left = Math.max(0, limit - state.paid.getOrDefault(source.pos, 0L));
    // Candidate sources are called with offered 0, so they are also capped by a live probe, which
    // reflects anything already extracted this tick.
    return offered == 0 && handler != null ? Math.min(left, probeExtract(handler, Long.MAX_VALUE, context)) : left;
  }

  private long receiverLeft(State state, Endpoint target, EnergyHandler handler, TransactionContext context) {
    // The limit never falls within a tick. Example: a first probe of 200, 80 received, and a live
    // probe of 120 keep the limit at 200 and leave 120.
    long limit = Math.max(probeInsert(handler, Long.MAX_VALUE, context),
        state.receiverLimits.getOrDefault(target.pos, 0L));
    state.receiverLimits.put(target.pos, limit);
    return Math.max(0, limit - state.received.getOrDefault(target.pos, 0L));
  }

  private static long remaining(State state, Budget budget) {
    return budget.capacity - state.used.getOrDefault(budget, 0L);
  }

  /**
   * The route's bottleneck is the smallest remaining budget over all its nodes and segments. This
   * can be zero or negative once a budget is overdrawn.
   */
  private static long available(State state, Path route) {
    long available = Long.MAX_VALUE;
    for (Node node : route.nodes) available = Math.min(available, remaining(state, node.budget));
    for (Segment segment : route.segments) available = Math.min(available, remaining(state, segment.budget));
    return available;
  }

  private static void account(State state, Path route, Endpoint source, Endpoint target, long charged,
                              long accepted) {
    // Every budget is charged the full amount taken from the source, before loss, while the
    // receiver is credited only what it accepted.
    for (Node node : route.nodes) state.used.merge(node.budget, charged, Long::sum);
    for (Segment segment : route.segments) state.used.merge(segment.budget, charged, Long::sum);
    state.paid.merge(source.pos, charged, Long::sum);
    state.received.merge(target.pos, accepted, Long::sum);
  }

  long distribute(BlockPos pos, @Nullable BlockPos from, long amount, TransactionContext context) {
    if (amount < 0) throw new IllegalArgumentException("Negative energy insertion");
    // Insertions triggered while this network is already distributing are refused.
    if (distributing) return 0;
    // The finally block clears the flag even when the transfer throws.
    distributing = true;
    try {
      return distributeOnce(pos, from, amount, context);
    } finally {
      distributing = false;
    }
  }

  private long distributeOnce(BlockPos pos, @Nullable BlockPos from, long amount, TransactionContext context) {
    if (amount <= 0 || !valid) return 0;
    Node node = nodes.get(pos);
    if (node == null) return 0;
    roll();
    // Records the accounting state in the caller's transaction, so an abort restores state,
    // samples and windowStart.
    flowJournal.updateSnapshots(context);
    State state = this.state;
    // The side is the face of the inserting block that points at this cable. If there is no from
    // position, or it is not adjacent, DOWN is used.
    Direction side = from == null ? Direction.DOWN : direction(from, pos);
    if (side == null) side = Direction.DOWN;
    Endpoint source = new Endpoint(from == null ? pos : from, side, node);
    // Without a from position there is no source handler, so only amount and the tick's payments
    // limit the inserter.
    EnergyHandler sourceHandler = from == null ? null : capability(source);
    long left = Math.min(amount, sourceLeft(state, source, sourceHandler, amount, context));
    long moved = 0;
    // Targets are ordered, per inserting node, by distance from that node, then by position and
    // side. The list is cached until ensureEntry changes the graph.
    List<Endpoint> order = targetOrder.computeIfAbsent(node, start -> {
      List<Endpoint> sorted = new ArrayList<>(endpoints);
      sorted.sort(Comparator.comparingInt((Endpoint target) -> tree(start).distance.get(target.node))
          .thenComparingLong(target -> target.pos.asLong())
          .thenComparingInt(target -> target.side.ordinal()));
      return List.copyOf(sorted);
    });
    Map<Endpoint, EnergyHandler> handlers = new HashMap<>();
    List<Endpoint> pumps = null;
    for (Endpoint target : order) {
      // Endpoints at the inserting block itself are never supplied.
      if (target.pos.equals(source.pos)) continue;
      EnergyHandler receiver = handlers.computeIfAbsent(target, this::capability);
      // Pumps are supplied last, from whatever the inserting source has left.
      if (receiver instanceof FluidPumpBlockEntity.PowerInput) {
        if (pumps == null) pumps = new ArrayList<>();
        pumps.add(target);
        continue;
      }
      if (receiver == null || receiverLeft(state, target, receiver, context) <= 0) continue;
      // Per target: every endpoint at another position, sorted by distance from the target's node,
      // nearest first.
      List<Candidate> candidates = preferences.computeIfAbsent(target, receiving -> {
        List<Candidate> list = new ArrayList<>();
        for (Endpoint other : endpoints) {
          if (!other.pos.equals(receiving.pos)) {
            list.add(new Candidate(other, tree(receiving.node).distance.get(other.node)));
          }
        }
        list.sort(Comparator.comparingInt(Candidate::distance)
            .thenComparingLong(candidate -> candidate.endpoint.pos.asLong())
            .thenComparingInt(candidate -> candidate.endpoint.side.ordinal()));
        return List.copyOf(list);
      });
      Path route = path(node, target.node);
      boolean served = false;
      // Sources nearer to the receiver than the inserting one get to supply it first.
      for (int i = 0; i <= candidates.size(); i++) {
        Candidate candidate = i == candidates.size() ? null : candidates.get(i);
        boolean nearer = candidate != null && compare(source, route, candidate) > 0;
        if (!served && !nearer) {
          served = true;
          long sent = transfer(state, source, sourceHandler, target, receiver, route, left, context, true);
          left -= sent;
          moved += sent;
        }
        if (receiverLeft(state, target, receiver, context) <= 0) break;
        // A candidate at the inserter's own position is skipped.
        if (candidate != null && !candidate.endpoint.pos.equals(source.pos)) {
          EnergyHandler supplier = handlers.computeIfAbsent(candidate.endpoint, this::capability);
          // A quick probe skips suppliers that currently hold nothing.
          if (supplier != null && probeExtract(supplier, Long.MAX_VALUE, context) > 0) {
            // The amount moved is not added to moved, because it was extracted from another
            // source, not charged to the inserter.
            transfer(state, candidate.endpoint, supplier, target, receiver,
                path(candidate.endpoint.node, target.node),
                sourceLeft(state, candidate.endpoint, supplier, 0, context), context, false);
          }
        }
      }
    }
    // Pumps are filled in distance order, and only from what the inserter has left.
    if (pumps != null) {
      for (Endpoint pump : pumps) {
        if (left <= 0) break;
        long sent = supplyPump(state, source, pump, handlers.get(pump), path(node, pump.node), left, context);
        left -= sent;
        moved += sent;
      }
    }
    // moved is what the inserter was charged, including losses along the routes.
    return moved;
  }

  /**
   * Positive means the candidate is nearer than the inserter's route. Equal distances are decided
   * by position, then by side.
   */
  private static int compare(Endpoint source, Path route, Candidate candidate) {
    int result = Integer.compare(route.length, candidate.distance);
    if (result == 0) result = Long.compare(source.pos.asLong(), candidate.endpoint.pos.asLong());
    return result != 0 ? result : Integer.compare(source.side.ordinal(), candidate.endpoint.side.ordinal());
  }

  /**
   * Rounds down. Example: 100 at efficiency 0.5 delivers 50. The min keeps a floating-point result
   * from exceeding the amount.
   */
  private static long delivered(long amount, double efficiency) {
    return efficiency == 1.0 ? amount : Math.min(amount, (long) (amount * efficiency));
  }

  /**
   * The inverse of delivered, rounded up and never below the amount. Example: delivering 45 at
   * efficiency 0.5 costs 90.
   */
  private static long chargeFor(long amount, double efficiency) {
    return efficiency == 1.0 ? amount : Math.max(amount, (long) Math.ceil(amount / efficiency));
  }

  private long supplyPump(State state, Endpoint source, Endpoint pump, EnergyHandler handler, Path route,
                          long offered, TransactionContext context) {
    // The pump's insert takes an int, so the offer is capped at Integer.MAX_VALUE. A result of
    // zero, or more than was offered, records nothing.
    long budget = Math.min(offered, available(state, route));
    if (budget <= 0 || route.efficiency <= 0) return 0;
    int offer = (int) Math.min(Integer.MAX_VALUE, delivered(budget, route.efficiency));
    if (offer <= 0) return 0;
    try (Transaction transaction = Transaction.open(context)) {
      int inserted = handler.insert(offer, transaction);
      if (inserted <= 0 || inserted > offer) return 0;
      // The inserter pays the caller, so nothing is extracted here; the charge is capped at the
      // budget.
      long charged = Math.min(budget, chargeFor(inserted, route.efficiency));
      transaction.commit();
      return recordTransfer(state, source, pump, route, charged, inserted);
    }
  }

  /** Moves energy along a route; the inserting source pays through the caller, others are extracted from. */
  private long transfer(State state, Endpoint source, @Nullable EnergyHandler sourceHandler, Endpoint target,
                        EnergyHandler receiver, Path route, long offered, TransactionContext context,
                        boolean fromInserter) {
    long budget = Math.min(offered, available(state, route));
    if (budget <= 0 || route.efficiency <= 0) return 0;
    // The probe asks for the smaller of the receiver's remaining room and what the budget would
    // deliver after loss.
    long accepted = probeInsert(receiver,
        Math.min(receiverLeft(state, target, receiver, context), delivered(budget, route.efficiency)), context);
    long charged = Math.min(budget, chargeFor(accepted, route.efficiency));
    if (charged <= 0) return 0;
    try (Transaction transaction = Transaction.open(context)) {
      // A candidate source must give exactly the charge. Returning before commit aborts the
      // transaction and undoes a partial extraction.
      if (!fromInserter && LongEnergyHandler.extract(sourceHandler, charged, transaction) != charged) return 0;
      if (LongEnergyHandler.insert(receiver, accepted, transaction) != accepted) return 0;
      transaction.commit();
    }
    // Recorded after the nested commit; an abort of the outer context is undone by flowJournal.
    return recordTransfer(state, source, target, route, charged, accepted);
  }

  private long recordTransfer(State state, Endpoint source, Endpoint target, Path route, long charged,
                              long accepted) {
    if (charged <= 0) return 0;
    account(state, route, source, target, charged, accepted);
    // Charged amounts, not delivered ones, are summed per route, source and target. The first
    // sample opens the time window.
    samples.computeIfAbsent(new SampleKey(route, source.pos, target), ignored -> new Sample()).amount += charged;
    if (windowStart < 0) windowStart = level.getGameTime();
    return charged;
  }

  /** Accounting state and flow samples saved so an aborted transaction can restore them. */
  private record AccountingSnapshot(
      State state, Map<SampleKey, Double> samples, long windowStart) {}

  private final SnapshotJournal<AccountingSnapshot> flowJournal = new SnapshotJournal<>() {
    @Override protected AccountingSnapshot createSnapshot() {
      // Sample amounts are copied as values, because Sample objects are changed in place.
      var copy = new HashMap<SampleKey, Double>();
      samples.forEach((key, sample) -> copy.put(key, sample.amount));
      return new AccountingSnapshot(new State(state), copy, windowStart);
    }

    @Override protected void revertToSnapshot(AccountingSnapshot snapshot) {
      // The snapshot's State becomes the live state directly.
      state = snapshot.state;
      samples.clear();
      snapshot.samples.forEach((key, amount) -> {
        var sample = new Sample();
        sample.amount = amount;
        samples.put(key, sample);
      });
      windowStart = snapshot.windowStart;
    }

    // Runs only when the outermost transaction commits, so samples from an aborted attempt never
    // queue the network for publishing.
    @Override protected void onRootCommit(AccountingSnapshot snapshot) {
      if (!samples.isEmpty()) ACTIVE.add(EnergyNetwork.this);
    }
  };

  private Tree tree(Node source) {
    // Dijkstra over segment lengths, rooted at source; position breaks ties so results do not
    // depend on hash order.
    return trees.computeIfAbsent(source, origin -> {
      Map<Node, Integer> distances = new IdentityHashMap<>();
      Map<Node, Segment> parents = new IdentityHashMap<>();
      PriorityQueue<Step> queue = new PriorityQueue<>(Comparator.comparingInt(Step::distance)
          .thenComparingLong(step -> step.node.pos.asLong()));
      distances.put(origin, 0);
      queue.add(new Step(origin, 0));
      while (!queue.isEmpty()) {
        Step step = queue.remove();
        // Outdated queue entries, whose distance has since improved, are skipped.
        if (step.distance != distances.get(step.node)) continue;
        for (Segment edge : step.node.edges) {
          Node next = edge.other(step.node);
          int candidate = step.distance + edge.length();
          if (candidate < distances.getOrDefault(next, Integer.MAX_VALUE)) {
            distances.put(next, candidate);
            parents.put(next, edge);
            queue.add(new Step(next, candidate));
          }
        }
      }
      return new Tree(parents, distances);
    });
  }

  /**
   * Uses the tree rooted at target, so following parent links from source walks toward the target.
   * Results are cached per node pair; RouteKey equality uses Node identity, because Node does not
   * override equals.
   */
  private Path path(Node source, Node target) {
    return paths.computeIfAbsent(new RouteKey(source, target), key -> {
      var parents = tree(target).parent;
      List<Node> nodes = new ArrayList<>();
      List<Segment> segments = new ArrayList<>();
      Node current = source;
      int length = 0;
      double loss = 0;
      nodes.add(current);
      while (current != target) {
        Segment edge = parents.get(current);
        if (edge == null) throw new IllegalStateException("Disconnected cable graph");
        segments.add(edge);
        length += edge.length();
        loss += edge.loss;
        current = edge.other(current);
        nodes.add(current);
        // Each node after the source adds its own loss, while the source node's loss is not
        // counted. Example: segment loss 0.02 plus target node loss 0.01 gives an efficiency of
        // 0.97, unless the floor is higher.
        loss += current.loss;
      }
      // Cached paths keep the floor that was read when they were built.
      double floor = PackBalance.value(ServerConfig.MINIMUM_CABLE_EFFICIENCY);
      return new Path(List.copyOf(nodes), List.copyOf(segments), length, Math.max(floor, 1.0 - loss));
    });
  }

  /** Expires stale handovers and periodically publishes the flow of active networks. */
  public static void onServerTick(ServerTickEvent.Post event) {
    var levels = HANDOVER.entrySet().iterator();
    while (levels.hasNext()) {
      var level = levels.next();
      // Only levels and networks of the ticking server are handled.
      if (level.getKey().getServer() != event.getServer()) continue;
      long now = level.getKey().getGameTime();
      level.getValue().entrySet().removeIf(entry -> {
        if (entry.getValue().until() > now) return false;
        if (entry.getValue().lit() && level.getKey().isLoaded(entry.getKey())
            && level.getKey().getBlockEntity(entry.getKey()) instanceof CableBlockEntity cable) {
          cable.showFlow(null);
        }
        return true;
      });
      if (level.getValue().isEmpty()) levels.remove();
    }
    var iterator = ACTIVE.iterator();
    while (iterator.hasNext()) {
      EnergyNetwork network = iterator.next();
      // Invalid networks have their lights cleared and leave the active set.
      if (!network.valid) {
        network.clearVisuals();
        iterator.remove();
        continue;
      }
      if (network.level.getServer() != event.getServer()) continue;
      // Publishing happens at most once every CONSUMER_INTERVAL ticks per network.
      if (network.level.getGameTime() < network.nextVisual) continue;
      network.publish();
      network.nextVisual = network.level.getGameTime() + CONSUMER_INTERVAL;
      // A network stays active while it has lit cables or samples, so one more publish after flow
      // stops darkens the remaining lights.
      if (network.lit.isEmpty() && network.samples.isEmpty()) iterator.remove();
    }
  }

  /**
   * Drops the unloaded level's networks and handovers without touching any cables.
   */
  public static void onLevelUnload(LevelEvent.Unload event) {
    ACTIVE.removeIf(network -> network.level == event.getLevel());
    if (event.getLevel() instanceof Level level) HANDOVER.remove(level);
  }

  private void clearVisuals() {
    for (BlockPos pos : lit) {
      var cable = entities.get(pos);
      if (!cable.isRemoved() && level.isLoaded(pos)) cable.showFlow(null);
    }
    lit.clear();
    samples.clear();
  }

  private void publish() {
    long now = level.getGameTime();
    // Ticks since the window began, inclusive. Example: windowStart 100 and now 109 give 10 ticks.
    double elapsed = windowStart < 0 ? CONSUMER_INTERVAL : Math.max(1, now - windowStart + 1);
    Map<Node, Flow> nodeFlows = new IdentityHashMap<>();
    Map<Segment, SegmentSample> segmentFlows = new IdentityHashMap<>();

    // Spread each sampled path's average rate over its junctions and segments.
    for (var entry : samples.entrySet()) {
      SampleKey key = entry.getKey();
      Path path = key.path;
      // A per-tick average, rounded down but at least 1, so every sampled path shows some flow.
      // Example: 250 over 10 ticks gives 25.
      long delivered = (long) Math.max(1, entry.getValue().amount / elapsed);
      // Accumulates segment lengths, so each node's dist is its cable steps from the path's start.
      int distance = 0;
      for (int i = 0; i < path.nodes.size(); i++) {
        Node node = path.nodes.get(i);
        Flow flow = nodeFlows.computeIfAbsent(node, ignored -> new Flow());
        flow.amount = saturatedAdd(flow.amount, delivered);
        flow.dist = Math.min(flow.dist, distance);
        // The first node's inflow comes from the source position, which is null for an insertion
        // without a from position; the last node's outflow goes to the target device. A position
        // that is not adjacent gives a null direction, which sets no bit.
        BlockPos from = i == 0 ? key.source : neighbor(path.segments.get(i - 1), node);
        BlockPos to = i == path.segments.size() ? key.target.pos : neighbor(path.segments.get(i), node);
        flow.in |= bit(from == null ? null : direction(node.pos, from));
        flow.out |= bit(direction(node.pos, to));
        if (i < path.segments.size()) {
          Segment segment = path.segments.get(i);
          SegmentSample sample = segmentFlows.computeIfAbsent(segment, ignored -> new SegmentSample());
          sample.amount += delivered;
          // The end at which the path enters decides the segment's direction.
          if (node == segment.a) {
            sample.forward = true;
            sample.fromA = Math.min(sample.fromA, distance);
          } else {
            sample.backward = true;
            sample.fromB = Math.min(sample.fromB, distance);
          }
          distance += segment.length();
        }
      }
    }

    Set<BlockPos> newly = new HashSet<>();
    nodeFlows.forEach((node, flow) -> show(node.pos, flow, newly));
    segmentFlows.forEach((segment, sample) -> {
      // Each interior cable gets its own Flow. Its dist counts on from the entering end: fromA + i
      // going forward, fromB + length - i going backward.
      for (int i = 1; i < segment.cables.size() - 1; i++) {
        BlockPos pos = segment.cables.get(i);
        Flow flow = new Flow();
        flow.amount = (long) sample.amount;
        Direction previous = direction(pos, segment.cables.get(i - 1));
        Direction next = direction(pos, segment.cables.get(i + 1));
        if (sample.forward) {
          flow.in |= bit(previous);
          flow.out |= bit(next);
          flow.dist = Math.min(flow.dist, sample.fromA + i);
        }
        if (sample.backward) {
          flow.in |= bit(next);
          flow.out |= bit(previous);
          flow.dist = Math.min(flow.dist, sample.fromB + segment.length() - i);
        }
        show(pos, flow, newly);
      }
    });

    // Cables that were lit before but were not shown this time are darkened.
    for (BlockPos pos : lit) {
      if (newly.contains(pos)) continue;
      var cable = entities.get(pos);
      if (!cable.isRemoved() && level.isLoaded(pos)) cable.showFlow(null);
    }
    lit.clear();
    lit.addAll(newly);
    samples.clear();
    // The next window starts at the following tick.
    windowStart = now + 1;
  }

  private static BlockPos neighbor(Segment segment, Node node) {
    // The cable next to the node along the segment: index 1 from a, the second-to-last from b.
    return node == segment.a ? segment.cables.get(1) : segment.cables.get(segment.cables.size() - 2);
  }

  private void show(BlockPos pos, Flow flow, Set<BlockPos> newly) {
    flow.generation = generation;
    var cable = entities.get(pos);
    // Cables that are missing, removed or unloaded are not shown and do not count as lit.
    if (cable == null || cable.isRemoved() || !level.isLoaded(pos)) return;
    cable.showFlow(flow);
    newly.add(pos);
  }

  private static long saturatedAdd(long a, long b) {
    // Caps at Long.MAX_VALUE instead of overflowing, assuming b is not negative. Example: MAX - 5
    // plus 10 gives MAX.
    return Long.MAX_VALUE - a < b ? Long.MAX_VALUE : a + b;
  }

  private static int bit(@Nullable Direction direction) {
    // One bit per direction, from its 3D data value; null sets no bit.
    return direction == null ? 0 : 1 << direction.get3DDataValue();
  }

  private static @Nullable Direction direction(BlockPos from, BlockPos to) {
    // Returns the direction whose unit step equals the offset, or null when the positions are
    // equal or not adjacent.
    int dx = to.getX() - from.getX(), dy = to.getY() - from.getY(), dz = to.getZ() - from.getZ();
    for (Direction direction : Direction.values()) {
      if (direction.getStepX() == dx && direction.getStepY() == dy && direction.getStepZ() == dz) return direction;
    }
    return null;
  }
}
