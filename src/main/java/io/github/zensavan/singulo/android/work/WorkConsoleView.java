/*
 * Turns a work console's state into NBT tags for the console screen. `common` collects the part
 * that is the same for every viewer: procedure steps, a stock list with craftable products first,
 * active orders with their steps and workers, links, delivery targets, standing orders, power
 * state and message. `forPlayer` copies that tag's top-level entries into a new tag and adds one
 * viewer's candidate androids and an optional plan tag, so one `common` result can serve several
 * viewers. `build` chains the two for a single viewer, `making` sums the amount of an item still
 * in production for each stock row, and `plan` summarizes a planner result separately.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.compat.JsonComponents;
import io.github.zensavan.singulo.compat.NbtCompat;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Builds the NBT views sent to the WorkConsole screen.
 */
public final class WorkConsoleView {
    /**
     * Cap on rows written to "entries". Craftable rows come first, so with 600 or more distinct
     * recipe products no plain stock rows are sent at all.
     */
    static final int MAX_ENTRIES = 600;

    private WorkConsoleView() {}

    /** The full view for one player: the shared half plus that player's part. */
    public static CompoundTag build(WorkConsoleBlockEntity console, ServerPlayer viewer, @Nullable CompoundTag plan) {
        // The shared half is rebuilt on every call here; a caller serving several viewers can
        // compute `common` once and call `forPlayer` per viewer.
        return forPlayer(console, viewer, plan, common(console));
    }

    /**
     * The shared half: procedure, stock, orders, links, deliveries and standing orders.
     * It holds nothing player-specific, so it can be merged with each viewer's candidates.
     */
    static CompoundTag common(WorkConsoleBlockEntity console) {
        RegistryAccess registries = console.getLevel().registryAccess();
        CompoundTag tag = new CompoundTag();
        ListTag procSteps = new ListTag();
        for (ProcedureStep step : console.procSteps()) procSteps.add(step.save(registries));
        tag.put("proc", procSteps);
        // Craftable products come first in recipe order, then the remaining stock sorted by name.
        List<ItemCount> stock = console.available();
        List<ItemCount> rows = new ArrayList<>();
        // `seen` collects recipe product keys in recipe order. `counts` maps each stock key to its
        // amount; if the stock lists a key twice, the later count overwrites the earlier one.
        HashSet<WorkPlanner.Key> seen = new HashSet<>();
        HashMap<WorkPlanner.Key, Long> counts = new HashMap<>();
        for (ItemCount count : stock) counts.put(WorkPlanner.Key.of(count.item), count.count);
        for (RecipeRackBlockEntity.Entry entry : console.recipes()) {
            var recipe = entry.recipe();
            // Processing recipes can yield several outputs; other recipes contribute their single
            // output.
            for (var out : recipe.processing() ? recipe.outputs() : List.of(recipe.output())) {
                WorkPlanner.Key key = WorkPlanner.Key.of(out);
                // `add` returns false for a product an earlier recipe already listed, so each
                // product gets exactly one row, even when its held amount is 0.
                if (seen.add(key)) {
                    // Wormhole product: count what the stock holds of this pattern.
                    long held = WormholeOrders.pattern(out)
                            ? WormholeOrders.inStock(console.getLevel(), stock, out, Long.MAX_VALUE)
                            : counts.getOrDefault(key, 0L);
                    rows.add(new ItemCount(FluidSamples.key(out), held));
                }
            }
        }
        List<ItemCount> others = new ArrayList<>();
        for (ItemCount count : stock) {
            // Plain stock rows skip zero counts and anything already listed as a product. This
            // differs from craftable rows, which are kept at zero.
            if (count.count > 0 && !seen.contains(WorkPlanner.Key.of(count.item))) others.add(count);
        }
        others.sort(Comparator.comparing(c -> c.item.getHoverName().getString()));
        rows.addAll(others);
        ListTag list = new ListTag();
        // Rows past MAX_ENTRIES are dropped silently; the client receives no total count.
        for (int i = 0; i < Math.min(MAX_ENTRIES, rows.size()); i++) {
            ItemCount count = rows.get(i);
            CompoundTag entry = count.save(registries);
            // The first `seen.size()` rows are exactly the craftable ones, because `rows` starts
            // with one row per seen key. For example, with 3 products and 5 other items, indices 0
            // to 2 get craft=true and 3 to 7 get craft=false.
            entry.putBoolean("craft", i < seen.size());
            // Every row rescans all orders and their steps, so the cost grows with rows times
            // orders times steps; "making" is left out when nothing is in production.
            long making = making(console, count.item);
            if (making > 0) entry.putLong("making", making);
            list.add(entry);
        }
        tag.put("entries", list);
        ListTag orders = new ListTag();
        for (WorkOrder order : console.orders()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("id", order.id);
            entry.put("target", NbtCompat.save(order.target, registries));
            entry.putLong("count", order.count);
            entry.putInt("progress", order.progress());
            entry.putInt("status", order.status);
            entry.putInt("workers", order.workers.size());
            ListTag steps = new ListTag();
            for (WorkOrder.StepState step : order.steps) {
                CompoundTag s = new CompoundTag();
                s.put("item", NbtCompat.save(step.recipe.output(), registries));
                s.putLong("done", step.done);
                s.putLong("total", step.total);
                s.putLong("doing", step.inProgress);
                s.putLong("parked", step.parked);
                s.putInt("eta", step.eta);
                steps.add(s);
            }
            entry.put("steps", steps);
            // Missing materials are only sent for orders with status 1.
            if (order.status == WorkOrder.WAIT_ITEMS) {
                ListTag missing = new ListTag();
                for (ItemCount count : order.missing()) missing.add(count.save(registries));
                entry.put("missing", missing);
            }
            entry.putLong("delivered", order.delivered);
            entry.putBoolean("to_stock", order.toStock);
            ListTag workers = new ListTag();
            // A worker is described in full only when the level is a ServerLevel and the UUID
            // resolves to a living android. Otherwise it is shown as away with activity -1, and
            // accent and stall are not written.
            for (UUID uuid : order.workers) {
                CompoundTag w = new CompoundTag();
                if (console.getLevel() instanceof ServerLevel level
                        && level.getEntity(uuid) instanceof RuinAndroid android && android.isAlive()) {
                    w.putString("name", JsonComponents.toJson(android.nickname(), registries));
                    // -2: working on another of this console's orders; 0: on none of them.
                    w.putInt("activity", android.workOrder() == order.id ? android.activity()
                            : console.order(android.workOrder()) != null ? -2 : 0);
                    w.putInt("accent", android.accent());
                    w.putInt("stall", android.stall());
                } else {
                    w.putString("name", JsonComponents.toJson(Component.translatable("gui.singulo.work_console.worker.away"), registries));
                    w.putInt("activity", -1);
                }
                workers.add(w);
            }
            entry.put("worker_list", workers);
            orders.add(entry);
        }
        tag.put("orders", orders);
        // The link kind is only valid if the linked block points back to this console;
        // otherwise it is sent as -1.
        ListTag linked = new ListTag();
        for (BlockPos pos : console.links()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            boolean mine = console.getLevel().isLoaded(pos)
                    && console.getLevel().getBlockEntity(pos) instanceof WorkLinkedBlockEntity linking
                    && console.getBlockPos().equals(linking.console());
            // The second lookup and cast run only when `mine` is true, and `mine` already checked
            // that the entity at `pos` is a WorkLinkedBlockEntity.
            entry.putInt("kind", mine ? ((WorkLinkedBlockEntity) console.getLevel().getBlockEntity(pos)).linkKind().ordinal() : -1);
            linked.add(entry);
        }
        tag.put("links", linked);
        // Delivery targets with their display names resolved on the server.
        ListTag deliveries = new ListTag();
        for (BlockPos pos : console.deliveryTargets()) {
            CompoundTag entry = new CompoundTag();
            entry.putLong("pos", pos.asLong());
            MutableComponent name;
            // The console itself can be a delivery target and gets a fixed label. A port with no
            // custom name, or a position without a port, falls back to its coordinates.
            if (pos.equals(console.getBlockPos())) name = Component.translatable("gui.singulo.work_console.delivery.console");
            else {
                DeliveryPortBlockEntity port = console.deliveryPort(pos);
                name = port != null && !port.name().isEmpty() ? Component.literal(port.name())
                        : Component.translatable("gui.singulo.work_console.delivery.port", pos.getX(), pos.getY(), pos.getZ());
            }
            entry.putString("name", JsonComponents.toJson(name, registries));
            deliveries.add(entry);
        }
        tag.put("deliveries", deliveries);
        // Standing orders, each with the current stock of its item. The stock is only
        // queried when there are standing orders.
        ListTag standing = new ListTag();
        List<ItemCount> standingStock = console.standing().isEmpty() ? List.of() : console.stock();
        for (StandingOrder order : console.standing()) {
            CompoundTag entry = new CompoundTag();
            entry.putInt("id", order.id);
            entry.put("item", NbtCompat.save(order.target, registries));
            entry.putLong("count", order.count);
            entry.putInt("trigger", order.trigger);
            entry.putInt("state", order.state);
            entry.putLong("stock", ItemCount.get(standingStock, order.target));
            // "reason" here and "message" below are written only when they are non-null, so the
            // client must treat a missing key as none.
            if (order.reason != null) entry.putString("reason", JsonComponents.toJson(order.reason, registries));
            standing.add(entry);
        }
        tag.put("standing", standing);
        tag.putBoolean("powered", console.powered());
        if (console.message() != null) tag.putString("message", JsonComponents.toJson(console.message(), registries));
        return tag;
    }

    /**
     * A full view: {@code base} (from {@link #common}) plus the viewer's candidate
     * list and {@code plan}. The entries of {@code base} are copied by reference.
     */
    static CompoundTag forPlayer(WorkConsoleBlockEntity console, ServerPlayer viewer, @Nullable CompoundTag plan, CompoundTag base) {
        RegistryAccess registries = viewer.level().registryAccess();
        CompoundTag tag = new CompoundTag();
        // Only the new tag is changed after this copy, so `base` itself gains no androids or plan.
        // A key in `base` named "androids" or "plan" would be overwritten below.
        for (String key : base.keySet()) tag.put(key, base.get(key));
        ListTag workers = new ListTag();
        // Candidates depend on the viewer, which is why this list is kept out of the shared half.
        for (RuinAndroid android : console.candidates(viewer)) {
            CompoundTag entry = new CompoundTag();
            entry.store("id", UUIDUtil.CODEC, android.getUUID());
            entry.putString("name", JsonComponents.toJson(android.nickname(), registries));
            entry.putBoolean("busy", console.busy(android));
            // Full carry capacity while working, otherwise only the free carry slots.
            entry.putInt("slots", android.isWorking() ? android.carryCapacity() : android.freeCarry());
            entry.putInt("accent", android.accent());
            entry.putBoolean("miner", android.canMine());
            entry.putBoolean("feller", android.canFell());
            entry.putBoolean("fisher", android.canFish());
            entry.putBoolean("farmer", android.canFarm());
            entry.putBoolean("tank", android.hasTank());
            entry.putBoolean("chem_tank", android.hasChemTank());
            workers.add(entry);
        }
        tag.put("androids", workers);
        // Without a plan, the "plan" key is simply absent.
        if (plan != null) tag.put("plan", plan);
        return tag;
    }

    /**
     * The amount of the item still being made by the active orders: the undelivered
     * part of orders targeting it, plus the unfinished crafts (times output count)
     * of unfinished steps producing it in other orders.
     */
    public static long making(WorkConsoleBlockEntity console, ItemStack item) {
        // Example: order A targets X with count 10 and 4 delivered, which gives 6. Order B has an
        // unfinished step making X with total 5, done 2 and output count 3, which gives (5-2)*3 =
        // 9. The result is 15. An order that targets the item skips its own steps (`continue`), so
        // its intermediate crafts of the same item are not counted twice.
        long making = 0;
        for (WorkOrder order : console.orders()) {
            if (ItemStack.isSameItemSameComponents(order.target, item)) {
                // Clamped so that an over-delivered order adds 0 rather than a negative amount.
                making += Math.max(0, order.count - order.delivered);
                continue;
            }
            for (WorkOrder.StepState step : order.steps) {
                if (step.finished() || !ItemStack.isSameItemSameComponents(step.recipe.outputKey(), item)) continue;
                // An output count of 0 or less is treated as 1 per craft.
                making += (step.total - step.done) * Math.max(1, step.recipe.outputCount());
            }
        }
        return making;
    }

    /**
     * Summarizes a planner result as the tag the screen shows for a proposed order. It reads only
     * the plan and the console's available stock.
     */
    public static CompoundTag plan(WorkConsoleBlockEntity console, WorkPlanner.Plan plan, HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.put("target", NbtCompat.save(plan.target, registries));
        tag.putLong("count", plan.count);
        tag.putBoolean("ok", plan.ok());
        tag.putBoolean("loop", plan.loop);
        tag.putBoolean("limited", plan.limited);
        // Total crafts and which worker abilities or resource kinds the plan involves.
        long steps = 0;
        boolean mining = false, felling = false, fishing = false, farming = false;
        // The fluid and chemical flags start from the target itself; each step can then only turn
        // a flag on, never off.
        boolean fluids = FluidSamples.is(plan.target);
        boolean chemicals = ChemicalSamples.is(plan.target);
        for (WorkPlanner.Step step : plan.steps) {
            steps += step.crafts();
            mining |= step.entry().recipe().needsMining();
            felling |= step.entry().recipe().needsFelling();
            fishing |= step.entry().recipe().needsFishing();
            farming |= step.entry().recipe().needsFarming();
            fluids |= step.entry().recipe().outputs().stream().anyMatch(FluidSamples::is)
                    || step.entry().recipe().inputs().stream().anyMatch(input -> FluidSamples.is(input.item));
            chemicals |= step.entry().recipe().outputs().stream().anyMatch(ChemicalSamples::is)
                    || step.entry().recipe().inputs().stream().anyMatch(input -> ChemicalSamples.is(input.item));
        }
        tag.putBoolean("fluids", fluids);
        tag.putBoolean("chemicals", chemicals);
        tag.putBoolean("mining", mining);
        tag.putBoolean("fishing", fishing);
        tag.putBoolean("farming", farming);
        tag.putBoolean("felling", felling);
        // "steps" is the number of plan steps, while "crafts" is the sum of crafts over all of
        // them.
        tag.putInt("steps", plan.steps.size());
        tag.putLong("crafts", steps);
        // Raw materials: "have" is the console's stock plus what comes from the worker.
        List<ItemCount> available = console.available();
        ListTag materials = new ListTag();
        for (ItemCount material : plan.materials()) {
            CompoundTag entry = material.save(registries);
            // Example: 5 in the console's stock plus 2 coming from the worker gives have=7, while
            // "missing" comes from the plan's own missing list.
            entry.putLong("have", ItemCount.get(available, material.item) + ItemCount.get(plan.fromWorker, material.item));
            entry.putLong("missing", ItemCount.get(plan.missing, material.item));
            materials.add(entry);
        }
        tag.put("materials", materials);
        // Everything the plan crafts, with the surplus beyond what the plan itself needs.
        List<ItemCount> produced = new ArrayList<>(), consumed = new ArrayList<>();
        // `produced` adds output count times crafts per output key, and `consumed` adds the step's
        // `needed()` under the same key. With 3 crafts of 4 each (12) and 10 needed, the surplus
        // is 2.
        for (WorkPlanner.Step step : plan.steps) {
            ItemStack result = step.entry().recipe().outputKey();
            ItemCount.add(produced, result, step.entry().recipe().outputCount() * step.crafts());
            ItemCount.add(consumed, result, step.needed());
        }
        ListTag crafted = new ListTag();
        for (ItemCount madeCount : produced) {
            CompoundTag entry = madeCount.save(registries);
            // Clamped at 0 so that a product needed beyond what is crafted shows no negative
            // surplus.
            entry.putLong("surplus", Math.max(0, madeCount.count - ItemCount.get(consumed, madeCount.item)));
            crafted.add(entry);
        }
        tag.put("crafted", crafted);
        return tag;
    }
}
