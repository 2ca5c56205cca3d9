package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

import org.jspecify.annotations.Nullable;

/**
 * A craft order: <b>a recipe DAG with per-step progress</b>, plus its delivery state.
 * Different steps may run at different machines, and progress counts finished
 * step crafts as well as delivered items.
 *
 * <p>Which steps are ready is derived from the steps' finished state
 * ({@link #readySteps}), not stored.
 */
public final class WorkOrder {

    /** Order status values. */
    public static final int
            /** Nothing is blocking the order. */  RUNNING = 0,
            /** Waiting for items. */               WAIT_ITEMS = 1,
            /** Waiting for capacity. */            WAIT_CAPACITY = 2,
            /** Waiting for space. */               WAIT_SPACE = 3;

    /** Order number. */
    public final int id;
    /** Requested output, keyed via {@link FluidSamples#key}. */
    public final ItemStack target;
    /** Requested output count. */
    public final long count;
    /** Who asked; may be null. */
    public final @Nullable UUID orderer;

    /**
     * Plan steps with their progress, in topological order (leaves first):
     * a step only depends on steps with a lower index.
     */
    public final List<StepState> steps = new ArrayList<>();
    /** Items delivered to the destination so far toward {@link #count}. */
    public long delivered;
    /** Deliveries currently in progress. */
    public long deliverInProgress;
    /**
     * Items parked for this order at known positions. Keyed by (point, store, item);
     * {@code release} matches by point + item only.
     */
    public final List<Holding> held = new ArrayList<>();

    /** One holding: where it is, the optional store it sits in, the item and its count. */
    public static final class Holding {
        public final BlockPos point;
        public final @Nullable BlockPos store;
        public final ItemStack item;
        public long count;

        Holding(BlockPos point, @Nullable BlockPos store, ItemStack item, long count) {
            // Positions are stored immutable so a mutable position passed in can't shift the key
            // later.
            this.point = point.immutable();
            this.store = store == null ? null : store.immutable();
            // The stack is kept as a one-count sample; the amount lives in count.
            this.item = item.copyWithCount(1);
            this.count = count;
        }
    }

    /** Workers currently assigned to this order. */
    public final Set<UUID> workers = new HashSet<>();

    /** Delivery destination block, persisted into NBT. */
    public @Nullable BlockPos destination;
    /** Destination endpoint id. */
    public @Nullable UUID deliveryEndpointId;
    /** Where ingredients are taken from, and that endpoint's id. */
    public @Nullable BlockPos materialSource;
    public @Nullable UUID materialEndpointId;
    /** Request whose escrow backs this order's ingredients. */
    public @Nullable UUID escrowRequest;
    public boolean toStock;
    public boolean notify;

    public void hold(BlockPos at, ItemStack item, long n) { hold(at, null, item, n); }

    /**
     * Adds to an existing holding with the same point, store and item; otherwise appends a new
     * one. Non-positive counts and empty items are ignored.
     */
    void hold(BlockPos at, @Nullable BlockPos from, ItemStack item, long n) {
        if (n <= 0 || item.isEmpty()) return;
        for (var h : held)
            if (h.point.equals(at) && Objects.equals(h.store, from) && ItemStack.isSameItemSameComponents(h.item, item)) {
                h.count += n;
                return;
            }
        held.add(new Holding(at, from, item, n));
    }

    /** Releases up to {@code n} of the item held at a point, from any store. */
    public void release(BlockPos at, ItemStack item, long n) { consume(at, null, true, item, n); }

    /** Consumes up to {@code amount} of matching held stock, in list order; returns the amount consumed. */
    long consume(BlockPos at, @Nullable BlockPos from, boolean anyFrom, ItemStack stack, long amount) {
        // Example: with holdings of 3 and then 5 at one point, asking for 6 takes 3 and 3, returns
        // 6 and leaves 2. Asking for 10 returns 8.
        long left = amount;
        for (var hold : held) {
            if (left == 0) break;
            // With anyFrom the store is ignored, so release draws from every store at the point.
            if (!hold.point.equals(at) || (!anyFrom && !java.util.Objects.equals(from, hold.store)) ||
                    !ItemStack.isSameItemSameComponents(hold.item, stack)) continue;
            long take = Math.min(hold.count, left);
            hold.count -= take;
            left -= take;
        }
        // Emptied holdings are removed after the loop, not during it, so the iteration stays
        // intact.
        held.removeIf(h -> h.count <= 0);
        return amount - left;
    }

    /** This order's holdings for an item, optionally only those parked at one point. */
    public long held(@Nullable BlockPos at, ItemStack item) {
        long n = 0;
        for (var h : held)
            if ((at == null || h.point.equals(at)) && WormholeOrders.matches(item, h.item)) n += h.count;
        return n;
    }

    /** Order status, one of the constants above. */
    public int status = RUNNING;
    /** Earliest time to retry. */
    public long retryAt;
    public final List<ItemCount> pendingReserve = new ArrayList<>();
    public final List<ItemCount> shortage = new ArrayList<>();
    /** Pending reservations plus shortages, merged per item. */
    public List<ItemCount> missing() {
        List<ItemCount> all = new ArrayList<>();
        // Entries for the same item merge: 2 pending plus 3 short of one item give a single entry
        // of 5.
        for (ItemCount count : pendingReserve) ItemCount.add(all, count.item, count.count);
        for (ItemCount count : shortage) ItemCount.add(all, count.item, count.count);
        return all;
    }
    /** First tick this order found itself unable to proceed. */
    public long waitingSince = -1;
    /** Whether a stall notice was already sent for this order. */
    public boolean stallNotified;

    /** One plan step's progress and the indices of the steps it depends on. */
    public static final class StepState {
        public final RecipeData recipe;
        public final BlockPos location;
        public final Block block;
        /** Total crafts this step must perform. */
        public long total;
        public long done;
        /** Crafts currently in progress. */
        public long inProgress;
        /** Crafts parked; excluded from {@link #remaining()}. */
        public long parked;
        public long parkedOut;
        /** Tool this step is waiting for, kept across recomputes. */
        ItemStack awaitingTool = ItemStack.EMPTY;
        public boolean collectReady;
        long watchSig = Long.MIN_VALUE;
        long watchChanged;
        public int eta = -1;

        /** Crafts not yet done, in progress or parked. */
        public long remaining() { return total - done - inProgress - parked; }

        /**
         * A step with total 0 counts as finished from the start.
         */
        public boolean finished() { return done >= total; }

        public final List<Integer> after = new ArrayList<>();

        StepState(RecipeData recipe, BlockPos location, Block block, long total) {
            this.recipe = recipe;
            this.location = location;
            this.block = block;
            this.total = total;
        }
    }

    public WorkOrder(int id, ItemStack target, long count, @Nullable UUID orderer) {
        this.id = id;
        // Stored normalized so it compares with step outputs keyed the same way.
        this.target = FluidSamples.key(target);
        this.count = count;
        this.orderer = orderer;
    }

    /** Build from a plan: steps in plan order (topological), then wire the DAG edges between them. */
    public static WorkOrder create(int id, WorkPlanner.Plan plan, @Nullable UUID orderer) {
        var order = new WorkOrder(id, plan.target, plan.count, orderer);
        for (var planStep : plan.steps) {
            var location = planStep.entry();
            order.steps.add(new StepState(location.recipe(), location.location(),
                    location.block() == null ? Blocks.AIR : location.block(), planStep.crafts()));
        }
        order.link();
        return order;
    }

    /** The steps producing a given output. */
    private record Producers(ItemStack output, List<Integer> steps) {}

    /** Sets each step's {@code after} to the earlier steps that produce one of its inputs. */
    private void link() {
        Map<WorkPlanner.Key, Producers> byOutput = new HashMap<>();
        for (int i = 0; i < steps.size(); i++) {
            var step = steps.get(i);
            // The edges are rebuilt from scratch on every call.
            step.after.clear();
            // The BitSet merges producers matched by several inputs and yields the indices in
            // ascending order.
            BitSet dependencies = new BitSet();
            for (var input : step.recipe.inputs()) {
                // Exact inputs need one key lookup; inputs with alternatives must test every
                // output registered so far.
                if (input.alt == null) {
                    var exact = byOutput.get(WorkPlanner.Key.of(input.item));
                    if (exact != null) exact.steps().forEach(dependencies::set);
                    continue;
                }
                for (var producer : byOutput.values())
                    if (input.matches(producer.output())) producer.steps().forEach(dependencies::set);
            }
            dependencies.stream().forEach(step.after::add);
            // With guaranteed extras every output counts as produced; otherwise only the main
            // output can satisfy later steps.
            var emissions = step.recipe.guaranteedExtras() ? step.recipe.outputs() : List.of(step.recipe.output());
            for (var outputStack : emissions) {
                // Normalized with FluidSamples.key, like the target in the constructor, so equal
                // items share one key.
                var output = FluidSamples.key(outputStack);
                // Outputs are registered only after this step's inputs are resolved, so a step
                // depends only on lower indices and never on itself, even when it emits one of its
                // own inputs.
                byOutput.computeIfAbsent(WorkPlanner.Key.of(output),
                        key -> new Producers(output, new java.util.ArrayList<>())).steps().add(i);
            }
        }
    }

    private int frontierSize = -1;
    private boolean denseDependencies;
    private boolean[] frontierFinished;
    private List<Integer> frontier;

    /**
     * Indices of unfinished steps whose dependencies are all finished, cached until
     * some step's finished state changes.
     *
     * <p>Returns null for small or sparsely linked plans; callers scan those directly.
     */
    public @Nullable List<Integer> readySteps() {
        // Density is re-evaluated whenever the step count differs from the last call; the first
        // call always does this, since frontierSize starts at -1.
        if (this.frontierSize != this.steps.size()) {
            this.frontierSize = this.steps.size();
            int edges = 0;
            for (var step : this.steps) edges += step.after.size();
            // Only large, densely linked plans cache their frontier.
            this.denseDependencies = this.steps.size() >= 32 && edges >= this.steps.size() * 4L;
            this.frontier = null;
        }
        if (!this.denseDependencies) return null;
        // The cached frontier stays valid until some step's finished flag differs from the
        // snapshot taken when it was built. Progress that leaves done below total keeps the cache.
        boolean stale = this.frontier == null;
        for (int i = 0; !stale && i < this.steps.size(); i++)
            if (this.frontierFinished[i] != this.steps.get(i).finished()) stale = true;
        if (stale) {
            this.frontierFinished = new boolean[this.steps.size()];
            for (int i = 0; i < this.steps.size(); i++) this.frontierFinished[i] = this.steps.get(i).finished();
            var ready = new ArrayList<Integer>();
            for (int i = 0; i < this.steps.size(); i++)
                if (!this.frontierFinished[i] && ready(this.steps.get(i))) ready.add(i);
            // An immutable copy, so callers can't alter the cached frontier.
            this.frontier = List.copyOf(ready);
        }
        return this.frontier;
    }

    /** Whether all steps this one depends on are finished. */
    public boolean ready(StepState step) {
        for (int j : step.after) if (!this.steps.get(j).finished()) return false;
        return true;
    }

    /** Whether the plan itself is complete, independently of delivery. */
    public boolean stepsFinished() {
        for (var step : steps) if (!step.finished()) return false;
        return true;
    }

    /** All plan steps finished and the full count delivered. */
    public boolean finished() {
        // Delivery alone is not enough while any step remains unfinished.
        return stepsFinished() && delivered >= count;
    }

    /** Items of {@code stack} held for this order at any point. */
    public long outstanding(ItemStack stack) {
        return held(null, stack);
    }

    /**
     * Progress in tenths of a percent, over all step crafts plus the delivered items;
     * 1000 when there is nothing to do.
     */
    public int progress() {
        // Example: count 10 with 4 delivered, plus one step with 10 of 20 done, gives 14 of 30,
        // which is 466.
        long total = this.count;
        long made = Math.min(this.delivered, this.count);
        for (var step : steps) {
            total += step.total;
            // Clamped so overproduction can't push progress past 1000.
            made += Math.min(step.done, step.total);
        }
        return total <= 0 ? 1000 : (int) (1000 * made / total);
    }

    /* ------------------------------------------------------------------ NBT */

    public CompoundTag save(HolderLookup.Provider provider) {
        // Only planning and delivery state is written. After load, inProgress, deliverInProgress,
        // status, shortage, the retry and stall fields, and each step's watch, eta and collect
        // flags start from their defaults.
        var tag = new CompoundTag();
        tag.putInt("id", this.id);
        tag.put("target", NbtCompat.save(this.target, provider));
        tag.putLong("count", this.count);
        if (this.orderer != null) tag.store("orderer", net.minecraft.core.UUIDUtil.CODEC, this.orderer);

        var stepList = new ListTag();
        for (var step : this.steps) {
            var entry = new CompoundTag();
            entry.put("recipe", step.recipe.save(provider));
            entry.put("location", NbtCompat.writeBlockPos(step.location));
            entry.putString("block", BuiltInRegistries.BLOCK.getKey(step.block).toString());
            entry.putLong("total", step.total);
            entry.putLong("done", step.done);
            if (!step.awaitingTool.isEmpty()) entry.put("awaiting_tool", NbtCompat.save(step.awaitingTool, provider));
            // parked_out is written only together with a positive parked count.
            if (step.parked > 0) {
                entry.putLong("parked", step.parked);
                entry.putLong("parked_out", step.parkedOut);
            }
            stepList.add(entry);
        }
        tag.put("steps", stepList);
        tag.putLong("delivered", this.delivered);
        if (this.destination != null) tag.put("destination", NbtCompat.writeBlockPos(this.destination));
        if (this.deliveryEndpointId != null)
            tag.store("delivery_endpoint_id", net.minecraft.core.UUIDUtil.CODEC, this.deliveryEndpointId);
        if (this.escrowRequest != null) tag.store("escrow_request", net.minecraft.core.UUIDUtil.CODEC, this.escrowRequest);
        // The material endpoint id is written only with a material source; load rejects an order
        // that has either one without the other.
        if (this.materialSource != null) {
            tag.put("material_source", NbtCompat.writeBlockPos(this.materialSource));
            if (this.materialEndpointId != null)
                tag.store("material_endpoint_id", net.minecraft.core.UUIDUtil.CODEC, this.materialEndpointId);
        }
        tag.putBoolean("to_stock", this.toStock);
        tag.putBoolean("notify", this.notify);
        tag.put("pending_reserve", saveCounts(this.pendingReserve, provider));
        var heldTag = new ListTag();
        for (var el : this.held) {
            var e = new CompoundTag();
            e.put("point", NbtCompat.writeBlockPos(el.point));
            if (el.store != null) e.put("store", NbtCompat.writeBlockPos(el.store));
            e.put("item", NbtCompat.save(el.item, provider));
            e.putLong("count", el.count);
            heldTag.add(e);
        }
        tag.put("held", heldTag);
        var workerList = new ListTag();
        for (var worker : this.workers) workerList.add(NbtCompat.createUUID(worker));
        tag.put("workers", workerList);
        return tag;
    }

    /** Returns null when the saved order is inconsistent or its target or recipes can't be restored. */
    public static @Nullable WorkOrder load(CompoundTag tag, HolderLookup.Provider provider) {
        // An escrow id that is present but unreadable rejects the whole order instead of being
        // dropped.
        if (tag.contains("escrow_request")
                && tag.read("escrow_request", net.minecraft.core.UUIDUtil.CODEC).isEmpty()) return null;
        // If either the material source or the endpoint id is present, both must be readable.
        if ((tag.contains("material_source") || tag.contains("material_endpoint_id"))
                && (tag.read("material_endpoint_id", net.minecraft.core.UUIDUtil.CODEC).isEmpty()
                || NbtCompat.readBlockPos(tag, "material_source").isEmpty())) return null;
        // A delivery endpoint id needs a readable destination; a destination on its own is
        // allowed.
        if (tag.contains("delivery_endpoint_id") && (tag.read("delivery_endpoint_id", net.minecraft.core.UUIDUtil.CODEC).isEmpty()
                || NbtCompat.readBlockPos(tag, "destination").isEmpty())) return null;
        var target = NbtCompat.parseOptional(provider, tag.getCompoundOrEmpty("target"));
        if (target.isEmpty()) return null;

        var order = new WorkOrder(tag.getIntOr("id", 0), target, tag.getLongOr("count", 0L),
                tag.read("orderer", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                        ? tag.read("orderer", net.minecraft.core.UUIDUtil.CODEC).orElseThrow()
                        : null);
        for (var element : tag.getListOrEmpty("steps")) {
            var entry = (CompoundTag) element;
            var recipe = RecipeData.load(entry.getCompoundOrEmpty("recipe"), provider);
            if (recipe == null) return null; // recipe can't be restored, so the order can't resume
            var id = Identifier.tryParse(entry.getStringOr("block", ""));
            // A missing location falls back to BlockPos.ZERO, and an unparseable block id falls
            // back to AIR.
            var step = new StepState(recipe, NbtCompat.readBlockPos(entry, "location").orElse(BlockPos.ZERO),
                    id == null ? Blocks.AIR : BuiltInRegistries.BLOCK.getValue(id), entry.getLongOr("total", 0L));
            step.done = entry.getLongOr("done", 0L);
            step.awaitingTool = NbtCompat.parseOptional(provider, entry.getCompoundOrEmpty("awaiting_tool"));
            // Negative saved counts are clamped to 0.
            step.parked = Math.max(0, entry.getLongOr("parked", 0L));
            step.parkedOut = Math.max(0, entry.getLongOr("parked_out", 0L));
            order.steps.add(step);
        }
        order.delivered = tag.getLongOr("delivered", 0L);
        order.destination = NbtCompat.readBlockPos(tag, "destination").orElse(null);
        order.deliveryEndpointId = tag.read("delivery_endpoint_id", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                ? tag.read("delivery_endpoint_id", net.minecraft.core.UUIDUtil.CODEC).orElseThrow() : null;
        order.escrowRequest = tag.read("escrow_request", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                ? tag.read("escrow_request", net.minecraft.core.UUIDUtil.CODEC).orElseThrow() : null;
        order.materialSource = NbtCompat.readBlockPos(tag, "material_source").orElse(null);
        order.materialEndpointId = tag.read("material_endpoint_id", net.minecraft.core.UUIDUtil.CODEC).isPresent()
                ? tag.read("material_endpoint_id", net.minecraft.core.UUIDUtil.CODEC).orElseThrow() : null;
        order.toStock = tag.getBooleanOr("to_stock", false);
        order.notify = tag.getBooleanOr("notify", false);
        for (var element : tag.getListOrEmpty("pending_reserve")) {
            var count = ItemCount.load((CompoundTag) element, provider);
            if (count != null) order.pendingReserve.add(count);
        }
        for (var element : tag.getListOrEmpty("held")) {
            var e = (CompoundTag) element;
            var item = NbtCompat.parseOptional(provider, e.getCompoundOrEmpty("item"));
            // Holdings without a point are dropped. Going through hold merges duplicates and skips
            // empty items and non-positive counts.
            NbtCompat.readBlockPos(e, "point").ifPresent(point -> order.hold(point,
                    NbtCompat.readBlockPos(e, "store").orElse(null), item, e.getLongOr("count", 0L)));
        }
        for (var element : tag.getListOrEmpty("workers")) order.workers.add(NbtCompat.loadUUID(element));
        // Dependency edges are not saved; they are rebuilt from the loaded recipes.
        order.link();
        return order;
    }

    static ListTag saveCounts(List<ItemCount> counts, HolderLookup.Provider provider) {
        var tag = new ListTag();
        for (var count : counts) tag.add(count.save(provider));
        return tag;
    }

    static void loadCounts(ListTag tag, List<ItemCount> into, HolderLookup.Provider provider) {
        for (var element : tag) {
            var count = ItemCount.load((CompoundTag) element, provider);
            // Unreadable entries and empty items are skipped.
            if (count != null && !count.item.isEmpty()) into.add(count);
        }
    }
}
