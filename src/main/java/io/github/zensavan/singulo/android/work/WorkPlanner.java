/*
 * Turns a target item and count into an ordered list of craft steps by resolving demand
 * recursively. Each need first draws on stock, then on leftovers of earlier crafts, and only then
 * expands the recipe registered for that item. One Context per plan carries the recipe lookup, the
 * mutable stock and surplus lists, and a visit counter shared by every recursive call. A step is
 * appended only after its inputs are resolved, so the step list runs deepest-first. Bucket inputs
 * may be split into runs that switch some grid slots to tank-fed buckets, and hitting any depth,
 * step, visit or amount cap marks the plan limited and stops further work.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.item.UsesItem;
import io.github.zensavan.singulo.wormhole.UnstableMouthItem;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.component.DataComponentMap;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Plans the deepest-first recipe tree for one target. Demand is satisfied from current network/worker
 * stock and every reachable craft step exposes its exact counts.
 */
public final class WorkPlanner {
    /**
     * Caps on recursion depth, recorded steps and need calls; reaching any of them sets
     * Plan.limited instead of throwing.
     */
    private static final int MAX_DEPTH = 24;
    private static final int MAX_STEPS = 1024;
    private static final int MAX_VISITS = 8192;
    /**
     * Largest amount accepted for one need, 2^40 - 1; the multiplications below are checked
     * against it before they happen.
     */
    private static final long MAX_AMOUNT = (1L << 40) - 1;

    /**
     * Identity used for recipe lookup and loop detection: the item plus its full component map,
     * with liquid stacks first reduced to their fluid sample through FluidSamples.key.
     */
    record Key(Item item, DataComponentMap components) {
        static Key of(ItemStack stack) {
            var source = FluidSamples.liquid(stack) ? FluidSamples.key(stack) : stack;
            return new Key(source.getItem(), source.getComponents());
        }
    }

    /**
     * Per-plan state; stock and surplus are consumed in place as the recursion draws from them, so
     * the order of need calls decides which branch gets scarce items.
     */
    private static final class Context {
        final Map<Key, RecipeRackBlockEntity.Entry> recipes;
        final List<ItemCount> stock;
        final List<ItemCount> surplus = new ArrayList<>();
        final Level level;
        int visits;

        Context(List<RecipeRackBlockEntity.Entry> entries, List<ItemCount> stock, @Nullable Level level) {
            this.stock = stock;
            this.level = level;
            recipes = mainRecipes(entries);
            // Zeroes expired unstable mouths on the given stock entries themselves, so they can
            // never satisfy demand in this plan.
            if (level != null) for (var item : stock) if (UnstableMouthItem.expired(item.item, level)) item.count = 0;
            // Extra outputs of processing recipes become fallback recipes for their item;
            // computeIfAbsent keeps any primary output already registered and otherwise the first
            // extra seen.
            for (var runtime : entries) {
                var recipe = runtime.recipe();
                if (!recipe.processing()) continue;
                for (int i = 0; i < recipe.extras().size(); i++) {
                    var extra = recipe.extras().get(i);
                    if (!extra.isEmpty()) {
                        int slot = i;
                        recipes.computeIfAbsent(Key.of(extra), ignored -> new RecipeRackBlockEntity.Entry(
                                recipe.orderExtra(slot), runtime.location(), runtime.block()));
                    }
                }
            }
        }
    }

    private WorkPlanner() {
    }

    /** The primary output is the preferred recipe for its main item; secondaries never define it. */
    private static Map<Key, RecipeRackBlockEntity.Entry> mainRecipes(List<RecipeRackBlockEntity.Entry> all) {
        var primary = new LinkedHashMap<Key, RecipeRackBlockEntity.Entry>();
        // putIfAbsent keeps the earliest entry, so list order sets the preference when two recipes
        // share an output key.
        for (var runtime : all) primary.putIfAbsent(Key.of(runtime.recipe().outputKey()), runtime);
        return primary;
    }

    /** The first recipe found for each main output. */
    public static List<RecipeRackBlockEntity.Entry> preferredMainRecipes(List<RecipeRackBlockEntity.Entry> all) {
        return List.copyOf(mainRecipes(all).values());
    }

    public record Step(RecipeRackBlockEntity.Entry entry, long crafts, long needed) {
    }

    public static final class Plan {
        public final ItemStack target;
        public final long count;
        public final List<Step> steps = new ArrayList<>();
        public final List<ItemCount> fromStock = new ArrayList<>();
        public final List<ItemCount> fromWorker = new ArrayList<>();
        public final List<ItemCount> missing = new ArrayList<>();
        public boolean loop, limited;

        /**
         * When several failures apply, limited wins over loop, and loop over missing.
         */
        public String failureKey() {
            return "gui.singulo.work_console.error." + (limited ? "limit" : loop ? "loop" : "missing");
        }

        Plan(ItemStack target, long count) {
            this.target = FluidSamples.key(target);
            this.count = count;
        }

        public boolean ok() {
            return missing.isEmpty() && !loop && !limited;
        }

        /** Every recipe input consumed by the selected tree plus missing leaves, grouped by concrete item. */
        public List<ItemCount> materials() {
            var totals = new ArrayList<ItemCount>();
            fromStock.forEach(item -> ItemCount.add(totals, item.item, item.count));
            fromWorker.forEach(item -> ItemCount.add(totals, item.item, item.count));
            missing.forEach(item -> ItemCount.add(totals, item.item, item.count));
            return totals;
        }
    }

    public static Plan plan(ItemStack target, long count, List<RecipeRackBlockEntity.Entry> recipes, List<ItemCount> stock) {
        // Without a level, expired mouths are not zeroed and bucketRuns never splits, because
        // eligible stays 0 when the level is not a ServerLevel.
        return plan(target, count, recipes, stock, null);
    }

    public static Plan plan(ItemStack target, long count, List<RecipeRackBlockEntity.Entry> recipes,
                            List<ItemCount> stock, @Nullable Level level) {
        var result = new Plan(target, count);
        // The path list holds the keys currently being expanded and backs loop detection.
        need(result, target, count, null, new Context(recipes, stock, level), new ArrayList<>());
        return result;
    }

    private static void need(Plan result, ItemStack stack, long amount, @Nullable Ingredient alternative,
                             Context context, List<Key> path) {
        if (result.limited) return;
        // Every call counts as a visit, even one fully met from stock; a negative amount is
        // treated like an oversized one.
        if (++context.visits > MAX_VISITS || amount < 0 || amount > MAX_AMOUNT) {
            result.limited = true;
            return;
        }
        // Stock draws are recorded in fromStock; surplus draws pass null because that material
        // comes from steps already in the plan.
        long missing = alternative == null ? take(context.stock, result.fromStock, stack, amount)
                : takeRanked(context.stock, result.fromStock, stack, amount, alternative);
        missing = alternative == null ? take(context.surplus, null, stack, missing)
                : takeRanked(context.surplus, null, stack, missing, alternative);
        if (missing <= 0L) return;
        var key = Key.of(stack);
        var recipe = context.recipes.get(key);
        if (recipe == null || path.contains(key)) {
            // Track both true missing items and a leaf that is already being crafted further up the path.
            result.loop |= recipe != null;
            ItemCount.add(result.missing, stack, missing);
            return;
        }
        if (path.size() >= MAX_DEPTH || result.steps.size() >= MAX_STEPS) {
            result.limited = true;
            return;
        }
        int perCraft = recipe.recipe().outputCount();
        // Ceiling division: 10 missing at 4 per craft gives 1 + 9/4 = 3 crafts.
        long crafts = 1 + (missing - 1) / perCraft;
        path.add(key);
        long remaining = missing;
        // Inputs of each run are resolved before the run's step is added, which puts sub-steps
        // ahead of the step that consumes them.
        for (var run : bucketRuns(recipe, crafts, context)) {
            for (var input : run.entry().recipe().inputs()) {
                // Keeps input.count * run.crafts() within MAX_AMOUNT before multiplying; the break
                // leaves the remaining inputs of this run unrequested.
                if (input.count < 0L || input.count > MAX_AMOUNT / run.crafts()) {
                    result.limited = true;
                    break;
                }
                need(result, input.item, input.count * run.crafts(), input.alt, context, path);
            }
            if (result.steps.size() >= MAX_STEPS) result.limited = true;
            if (result.limited) break;
            // needed records only the part of this run's output that answers the current demand;
            // 10 missing and one run of 3 crafts at 4 each gives needed 10, and the other 2 go to
            // surplus below.
            long useful = Math.min(remaining, run.crafts() * perCraft);
            result.steps.add(new Step(run.entry(), run.crafts(), useful));
            remaining -= useful;
        }
        // The path is popped before any early return, so the shared list stays balanced.
        path.remove(path.size() - 1);
        if (result.limited) return;
        // Whole crafts may yield more than needed; keep the leftover available as surplus.
        ItemCount.add(context.surplus, stack, crafts * perCraft - missing);
        // Guaranteed extras are credited per craft to surplus, where later needs in the same plan
        // can draw them.
        if (recipe.recipe().guaranteedExtras()) for (var extra : recipe.recipe().extras()) {
            long craftedAmount = FluidSamples.amount(extra);
            if (craftedAmount > MAX_AMOUNT / crafts) {
                result.limited = true;
                return;
            }
            ItemCount.add(context.surplus, FluidSamples.key(extra), craftedAmount * crafts);
        }
    }

    /** Grid slots sharing one bucket input, and how many physical buckets stock provides for them. */
    private record BucketSupply(int slots, long physical) {
    }

    private record BucketRun(RecipeRackBlockEntity.Entry entry, long crafts) {
    }

    /**
     * Splits the crafts of a recipe with bucket grid slots into runs, switching slots that stock
     * cannot fill with real buckets to tank-fed buckets through withTankBuckets.
     */
    private static List<BucketRun> bucketRuns(RecipeRackBlockEntity.Entry original, long crafts, Context context) {
        var base = original.recipe();
        int eligible = context.level instanceof ServerLevel server ? BucketCrafting.eligible(server, base) : 0;
        if (eligible == 0) return List.of(new BucketRun(original, crafts));
        // Works on copies of the positive, non-alternative stock and surplus entries, so sizing
        // the bucket supply consumes none of the real counts.
        var stock = new ArrayList<ItemCount>();
        for (var source : List.of(context.stock, context.surplus)) for (var item : source)
            if (item.count > 0L && item.alt == null) {
                var copy = new ItemCount(item.item, item.count);
                copy.takePriority = item.takePriority;
                stock.add(copy);
            }
        var supplies = new ArrayList<BucketSupply>();
        // Groups eligible slots of the 9-bit mask that hold the same bucket item, components and
        // alternative, starting from the lowest set bit.
        while (eligible != 0) {
            int first = Integer.numberOfTrailingZeros(eligible);
            var produced = base.grid().get(first);
            var alternative = base.alt(first);
            int mask = 0;
            for (int candidate = first; candidate < 9; candidate++)
                if ((eligible & (1 << candidate)) != 0 && ItemStack.isSameItemSameComponents(produced, base.grid().get(candidate))
                        && alternative == base.alt(candidate)) mask |= 1 << candidate;
            eligible &= ~mask;
            // physical first holds the buckets the group needs across all crafts; after the take,
            // buckets holds the shortfall stock cannot cover.
            long physical = Integer.bitCount(mask) * crafts;
            long buckets = alternative == null ? take(stock, null, produced, physical)
                    : takeRanked(stock, null, produced, physical, alternative);
            // No shortfall: stock buckets cover every craft and the group stays physical.
            if (buckets == 0L) continue;
            var fluid = FluidSamples.key(BucketCrafting.fluid(produced));
            // Each missing bucket stands for 1000 units of its fluid; addressable is how much of
            // that fluid stock holds.
            long requestedFluid = buckets * 1000L;
            long addressable = requestedFluid - take(stock, null, fluid, requestedFluid);
            boolean chainedFluid = context.recipes.containsKey(Key.of(fluid));
            boolean chainedBucket = addressable != 0L || chainedFluid;
            // A fluid that is neither stored nor craftable leaves the group to ordinary bucket
            // demand.
            if (!chainedBucket) continue;
            // A produced virtual bucket behaves exactly like the physical bucket it represents.
            if (!chainedFluid && context.recipes.containsKey(Key.of(produced))) buckets = addressable / 1000L;
            // Records physical minus shortfall, the number of real buckets stock supplies for this
            // group.
            supplies.add(new BucketSupply(mask, physical - buckets));
        }
        if (supplies.isEmpty()) return List.of(new BucketRun(original, crafts));
        var runs = new ArrayList<BucketRun>();
        // Trace with two slots, 3 crafts and 3 real buckets: at 0, 3 available gives a 1-craft
        // run; at 1, one bucket is left, giving a 1-craft run with the lower slot physical and the
        // upper virtual; at 2 none is left, so the last craft is fully virtual.
        for (long at = 0; at < crafts; ) {
            long length = crafts - at;
            int virtual = 0;
            for (var supply : supplies) {
                int slots = supply.slots();
                int buckets = Integer.bitCount(slots);
                long available = supply.physical() - at * buckets;
                // length shrinks to the number of crafts every supply can still fill entirely from
                // real buckets.
                if (available >= buckets) length = Math.min(length, available / buckets);
                else {
                    if (available > 0L) {
                        length = 1L;
                        // Clears one lowest set bit per available bucket, leaving the higher slots
                        // to be virtual.
                        for (int usable = 0; usable < available; usable++) slots &= slots - 1;
                    }
                    virtual |= slots;
                }
            }
            // Slots stay fixed for one run, so later buckets never feed an earlier craft within the batch.
            var entry = virtual == 0 ? original : new RecipeRackBlockEntity.Entry(
                    base.withTankBuckets(virtual), original.location(), original.block());
            runs.add(new BucketRun(entry, length));
            at += length;
        }
        return runs;
    }

    private static long takeRanked(List<ItemCount> counts, @Nullable List<ItemCount> used,
                                   ItemStack primary, long amount, Ingredient alternative) {
        var candidates = new ArrayList<ItemCount>();
        // Only positive entries without their own alternative that the ingredient accepts are
        // candidates.
        for (var count : counts) if (count.count > 0L && count.alt == null && alternative.test(count.item)) candidates.add(count);
        // Highest take priority first; then catalysts by remaining life, other items exact match first.
        boolean catalyst = UsesItem.isCatalyst(primary);
        candidates.sort(Comparator.comparingInt((ItemCount count) -> -count.takePriority)
                .thenComparingInt(count -> catalyst ? ItemCount.lifeOrder(count.item)
                        : count.matches(primary) ? 0 : 1));
        // Draws greedily in sorted order, decrementing the shared counts in place, and returns the
        // unmet remainder, 0 when fully covered.
        long remaining = amount;
        for (var count : candidates) {
            if (remaining <= 0L) break;
            long taken = Math.min(count.count, remaining);
            count.count -= taken;
            remaining -= taken;
            if (used != null) ItemCount.add(used, count.item, taken);
        }
        return remaining;
    }

    static long take(List<ItemCount> counts, @Nullable List<ItemCount> used, ItemStack item, long amount) {
        // Sampleless wormhole patterns are drawn in pairs for the even part and singly for any odd
        // remainder; with 5 requested, 4 go through paired takes and 1 through a single take, and
        // any shortfall of the pair pass is returned rather than retried singly.
        if (WormholeOrders.pattern(item)) {
            return take(counts, used, item, amount - amount % 2, true) + take(counts, used, item, amount % 2, false);
        }
        return take(counts, used, item, amount, false);
    }

    private static long take(List<ItemCount> counts, @Nullable List<ItemCount> used, ItemStack item, long amount,
                             boolean pairsOnly) {
        for (var count : counts) {
            if (amount <= 0L) break;
            // Recorded takes never consume sampleless wormhole patterns.
            if (count.count > 0L && count.alt == null
                    && WormholeOrders.matches(item, count.item)
                    && (used == null || !WormholeOrders.pattern(count.item))) {
                long taken = Math.min(count.count, amount);
                // Rounding down to even keeps pair takes whole; an entry holding a single mouth
                // contributes nothing in this pass.
                if (pairsOnly) taken -= taken % 2;
                count.count -= taken;
                amount -= taken;
                if (used != null) ItemCount.add(used, count.item, taken);
            }
        }
        return amount;
    }
}
