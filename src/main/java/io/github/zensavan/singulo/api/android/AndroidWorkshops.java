/*
 * Gives androids a read-only view of a work console: decoding location cards, resolving a block
 * position to its owning console and role, reading the console's stock, and previewing the
 * material plan for an order. Each console query finds the console through AndroidOrders.console
 * and compares the worker UUID with the console owner before exposing anything. A missing console
 * or a foreign owner yields a state value with empty lists rather than an exception. The result
 * records copy their lists, make positions immutable and hand out copies of samples, so callers
 * cannot change what they were given.
 */
package io.github.zensavan.singulo.api.android;

import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLinkedBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;

import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;

/** Public access for androids to a Singulo work console and its linked peripherals. */
public final class AndroidWorkshops {
    private AndroidWorkshops() {
    }

    public static boolean isLocationCard(ItemStack stack) {
        return WorkLocationCardItem.isCard(stack);
    }

    public static Optional<GlobalPos> readLocationCard(ItemStack stack) {
        return WorkLocationCardItem.recordedLocation(stack);
    }

    /**
     * CONSOLE marks the console itself; the other three are mapped one to one from a linked
     * peripheral's link kind in resolve.
     */
    public enum Role {
        CONSOLE,
        SUPPLY,
        DELIVERY,
        RACK
    }

    public record Connection(BlockPos console, Role role) {
        public Connection {
            // Stored as an immutable position so a mutable BlockPos passed in cannot change the
            // record afterwards.
            console = console.immutable();
        }
    }

    /** Resolves a position only after proving that the worker owns an existing console. */
    public static Optional<Connection> resolve(ServerLevel level, BlockPos position, UUID worker) {
        AndroidOrders.requireServerThread(level);
        Objects.requireNonNull(worker);
        // Unloaded positions return empty before any block entity lookup is made.
        if (!level.isLoaded(position)) {
            return Optional.empty();
        }
        BlockEntity entity = level.getBlockEntity(position);
        if (entity == null || entity.isRemoved()) {
            return Optional.empty();
        }
        // A console owned by someone else does not match here; it then yields empty below unless
        // it is also a linked block entity.
        if (entity instanceof WorkConsoleBlockEntity console && worker.equals(console.owner())) {
            return Optional.of(new Connection(position, Role.CONSOLE));
        }
        if (!(entity instanceof WorkLinkedBlockEntity linked) || linked.console() == null) {
            return Optional.empty();
        }
        WorkConsoleBlockEntity console = AndroidOrders.console(level, linked.console());
        // The link must hold from both sides: the peripheral names the console and the console
        // lists this position, so a one-sided link resolves to nothing.
        if (console == null || !worker.equals(console.owner()) || !console.hasWorkshopLink(position)) {
            return Optional.empty();
        }
        // Exhaustive switch over the link kinds with no default, so a new kind must be mapped here
        // before this compiles.
        var role = switch (linked.linkKind()) {
            case SUPPLY -> Role.SUPPLY;
            case DELIVERY -> Role.DELIVERY;
            case RACK -> Role.RACK;
        };
        // The connection carries the console's position, not the peripheral's, so later stock and
        // preview calls can address the console directly.
        return Optional.of(new Connection(console.getBlockPos(), role));
    }

    public record Quantity(ItemStack sample, long amount) {
        public Quantity {
            // The sample is normalised through FluidSamples.key when the record is built, so equal
            // items compare as one key.
            sample = FluidSamples.key(sample);
        }

        @Override
        public ItemStack sample() {
            // Returns a fresh copy on each read so callers cannot alter the stored stack.
            return sample.copy();
        }
    }

    /**
     * Drops zero and negative counts; counts of 5, 0 and -1 give a single Quantity of 5.
     */
    private static List<Quantity> quantities(List<ItemCount> counts) {
        return counts.stream()
                .filter(count -> count.count > 0L)
                .map(count -> new Quantity(count.item, count.count))
                .toList();
    }

    public record Stock(AndroidOrders.SnapshotState state, List<Quantity> available) {
        public Stock {
            available = List.copyOf(available);
        }
    }

    /** Reads the owner-visible console inventory. */
    public static Stock stock(ServerLevel level, BlockPos position, UUID worker) {
        // A null worker throws even when no console exists.
        Objects.requireNonNull(worker);
        WorkConsoleBlockEntity console = AndroidOrders.console(level, position);
        if (console == null) {
            return new Stock(AndroidOrders.SnapshotState.UNAVAILABLE, List.of());
        }
        // REJECTED means a console exists but belongs to another owner, whereas UNAVAILABLE means
        // none was found.
        if (!worker.equals(console.owner())) {
            return new Stock(AndroidOrders.SnapshotState.REJECTED, List.of());
        }
        return new Stock(AndroidOrders.SnapshotState.AVAILABLE, quantities(console.available()));
    }

    public enum PlanState {
        MATERIALS_READY,
        MISSING_MATERIALS,
        CYCLE,
        PLAN_LIMIT,
        INVALID_REQUEST,
        REJECTED,
        UNAVAILABLE
    }

    public record Step(String mode, BlockPos location, Quantity outputPerCraft, long crafts) {
        public Step {
            location = location.immutable();
        }
    }

    public record Preview(PlanState state, List<Step> steps, List<Quantity> fromStock,
                          List<Quantity> fromWorker, List<Quantity> missing) {
        public Preview {
            steps = List.copyOf(steps);
            fromStock = List.copyOf(fromStock);
            fromWorker = List.copyOf(fromWorker);
            missing = List.copyOf(missing);
        }

        private static Preview empty(PlanState state) {
            return new Preview(state, List.of(), List.of(), List.of(), List.of());
        }
    }

    /** Previews the material requirements of an external order on the console. */
    public static Preview preview(ServerLevel level, BlockPos position, UUID worker, ItemStack target,
                                  long quantity, List<UUID> workers) {
        Objects.requireNonNull(worker);
        WorkConsoleBlockEntity console = AndroidOrders.console(level, position);
        if (console == null) {
            return Preview.empty(PlanState.UNAVAILABLE);
        }
        // Ownership is checked before request validation, so a foreign worker gets REJECTED even
        // for a malformed request.
        if (!worker.equals(console.owner())) {
            return Preview.empty(PlanState.REJECTED);
        }
        // A quantity of 0 or above MAX_COUNT, an empty or zero-amount target, or any null worker
        // entry gives INVALID_REQUEST; a null workers list itself throws.
        if (target.isEmpty() || FluidSamples.amount(target) <= 0L || FluidSamples.key(target).isEmpty()
                || quantity < 1L || quantity > WorkConsoleBlockEntity.MAX_COUNT
                || workers.stream().anyMatch(Objects::isNull)) {
            return Preview.empty(PlanState.INVALID_REQUEST);
        }
        var plan = console.previewExternalOrder(
                worker,
                List.copyOf(workers),
                FluidSamples.key(target),
                quantity);
        // Precedence runs limited, then loop, then missing, so a plan that is both limited and
        // missing materials reports PLAN_LIMIT.
        var state = plan.limited
                ? PlanState.PLAN_LIMIT
                : plan.loop
                ? PlanState.CYCLE
                : plan.missing.isEmpty() ? PlanState.MATERIALS_READY : PlanState.MISSING_MATERIALS;
        return new Preview(
                state,
                plan.steps.stream()
                        .map(step -> {
                            // Each planned step is flattened into the recipe's mode, the entry's
                            // location, the recipe output per craft and the number of crafts.
                            var recipe = step.entry().recipe();
                            return new Step(
                                    recipe.mode(),
                                    step.entry().location(),
                                    new Quantity(recipe.output(), recipe.outputCount()),
                                    step.crafts());
                        })
                        .toList(),
                quantities(plan.fromStock),
                quantities(plan.fromWorker),
                quantities(plan.missing));
    }
}
