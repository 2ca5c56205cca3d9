/*
 * Gives code outside the console a way to submit, inspect, cancel and acknowledge console orders
 * and to read its recipes. Each public entry point resolves the console through `console`, which
 * enforces the server thread and loaded state. It then either answers with an `UNAVAILABLE` result
 * or delegates to the work console. `recipes` turns rack entries into `AndroidRecipe` views:
 * outputs become `Product`s, and inputs, tools and fuel become `Material`s. `result` builds
 * receipts for requests that never reached a console.
 */
package io.github.zensavan.singulo.api.android;

import io.github.zensavan.singulo.android.work.BucketCrafting;
import io.github.zensavan.singulo.android.work.ChemicalSamples;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkPlanner;
import io.github.zensavan.singulo.item.UsesItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * Programmatic command and observation facade for an Android work console.
 *
 * <p>Every method that reaches a console is server-thread-only.
 */
public final class AndroidOrders {
    /** Receipt capacity reported when no console is available. */
    public static final int MAX_RECEIPTS = 256;

    private AndroidOrders() {}

    public enum State { RUNNING, COMPLETED, CANCELLED, FAILED, REJECTED,
                        UNKNOWN, UNAVAILABLE }

    public enum SnapshotState { AVAILABLE, REJECTED, UNAVAILABLE }

    public record Receipt(UUID requestId, State state, int orderId,
                          long requested, long delivered, @Nullable String reason) {
        /**
         * Only `COMPLETED`, `CANCELLED` and `FAILED` count as terminal. `RUNNING`, `REJECTED`,
         * `UNKNOWN` and `UNAVAILABLE` do not.
         */
        public boolean terminal() {
            return state == State.COMPLETED || state == State.CANCELLED
                    || state == State.FAILED;
        }
    }

    public record ConsoleSnapshot(SnapshotState state, List<Receipt> receipts,
                                  int activeCount, int historyCount,
                                  int receiptCapacity, int remainingReceiptCapacity,
                                  long maxRequestCount) {
        public ConsoleSnapshot {
            // `List.copyOf` makes the receipts unmodifiable and throws on a null element.
            Objects.requireNonNull(state); receipts = List.copyOf(receipts);
        }
    }

    /** Returns the console's order view for the requester, or an unavailable snapshot. */
    public static ConsoleSnapshot snapshot(ServerLevel level, BlockPos console,
                                           UUID requester) {
        // The requester is checked before the lookup, so a null fails even when no console exists.
        Objects.requireNonNull(requester);
        WorkConsoleBlockEntity work = console(level, console);
        if (work == null) {
            // The unavailable view reports no receipts, zero counts, full receipt capacity with
            // none remaining, and the console's maximum request count.
            return new ConsoleSnapshot(SnapshotState.UNAVAILABLE, List.of(),
                    0, 0, MAX_RECEIPTS, 0, WorkConsoleBlockEntity.MAX_COUNT);
        }
        return work.externalOrderSnapshot(requester);
    }

    public record RecipeSnapshot(SnapshotState state, List<AndroidRecipe> recipes) {
        public RecipeSnapshot { Objects.requireNonNull(state); recipes = List.copyOf(recipes); }
    }

    /** Lists the console's recipes for its owner. */
    public static RecipeSnapshot recipes(ServerLevel level, BlockPos pos, UUID owner) {
        return recipes(level, pos, owner, false);
    }

    /** Lists the fluid variants of the console's main recipes for its owner. */
    public static RecipeSnapshot fluidCraftingRecipes(ServerLevel level, BlockPos pos, UUID owner) {
        return recipes(level, pos, owner, true);
    }

    private static RecipeSnapshot recipes(ServerLevel level, BlockPos pos, UUID owner,
            boolean fluidOnly) {
        // A missing console gives `UNAVAILABLE`. A caller other than the console owner gets
        // `REJECTED` with an empty list.
        Objects.requireNonNull(owner);
        WorkConsoleBlockEntity work = console(level, pos);
        if (work == null) return new RecipeSnapshot(SnapshotState.UNAVAILABLE, List.of());
        if (!owner.equals(work.owner())) {
            return new RecipeSnapshot(SnapshotState.REJECTED, List.of());
        }
        List<AndroidRecipe> out = new ArrayList<>();
        List<RecipeRackBlockEntity.Entry> source = work.recipes();
        // In fluid mode the list is narrowed to preferred main recipes before each one is swapped
        // for its fluid variant.
        if (fluidOnly) source = WorkPlanner.preferredMainRecipes(source);
        for (RecipeRackBlockEntity.Entry entry : source) {
            RecipeData data = entry.recipe();
            if (fluidOnly) {
                data = BucketCrafting.fluidVariant(level, data);
                // Skip recipes without a fluid variant or with catalyst or chemical inputs.
                if (data == null || data.inputs().stream().anyMatch(count ->
                        UsesItem.isCatalyst(count.item) || ChemicalSamples.is(count.item)
                                || count.alt != null && count.alt.items().map(ItemStack::new)
                                        .anyMatch(alt -> UsesItem.isCatalyst(alt)
                                                || ChemicalSamples.is(alt)))) {
                    continue;
                }
            }
            List<AndroidRecipe.Product> products = new ArrayList<>();
            // Fluid mode lists only the primary output. `guaranteed` is true for the first product
            // because the list is still empty at that point; later products take
            // `guaranteedExtras`. For example, outputs A and B with extras not guaranteed give A
            // guaranteed and B not.
            for (ItemStack stack : fluidOnly ? List.of(data.output()) : data.outputs()) {
                products.add(new AndroidRecipe.Product(
                        FluidSamples.key(stack), FluidSamples.amount(stack),
                        FluidSamples.liquid(stack),
                        products.isEmpty() || data.guaranteedExtras()));
            }

            List<AndroidRecipe.Material> materials = new ArrayList<>();
            // Without an alternative ingredient, the alternatives are just the item and the
            // ingredient key is empty. Otherwise every item of the alternative becomes a new
            // stack. Inputs are never marked as fuel.
            for (ItemCount count : data.inputs()) {
                materials.add(new AndroidRecipe.Material(count.item, count.count,
                        count.alt == null ? List.of(count.item)
                                : count.alt.items().map(ItemStack::new).toList(),
                        count.alt == null ? "" : ItemCount.key(count.alt),
                        UsesItem.isCatalyst(count.item), false,
                        FluidSamples.liquid(count.item)));
            }
            // Each tool contributes the stack in its grid slot with count 1, not liquid, carrying
            // its uses per craft and minimum tier.
            for (RecipeData.Tool tool : data.tools()) {
                ItemStack sample = data.grid().get(tool.slot());
                materials.add(new AndroidRecipe.Material(sample, 1L, List.of(sample), "",
                        UsesItem.isCatalyst(sample), false, false, tool.uses(), tool.tier()));
            }
            // Fuel is added only when present, and it is the one material flagged as fuel.
            if (!data.fuel().isEmpty()) {
                ItemStack fuel = data.fuel();
                materials.add(new AndroidRecipe.Material(FluidSamples.key(fuel), FluidSamples.amount(fuel),
                        List.of(fuel), "", UsesItem.isCatalyst(fuel), true,
                        FluidSamples.liquid(fuel)));
            }
            // One view is added per surviving entry, located at the rack entry's location.
            out.add(new AndroidRecipe(data.mode(), entry.location(), products,
                    materials, data.fuelFill()));
        }
        return new RecipeSnapshot(SnapshotState.AVAILABLE, out);
    }

    /** Receipt for a request that never reached a console. */
    public static Receipt result(UUID request, State state, String reason) {
        // An order id of -1 and zero requested and delivered counts mark that no console order
        // exists.
        return new Receipt(Objects.requireNonNull(request), state, -1, 0, 0,
                reason);
    }

    static void requireServerThread(ServerLevel level) {
        if (!level.getServer().isSameThread()) {
            throw new IllegalStateException(
                    "Android workshop API requires the server thread");
        }
    }

    /** Loaded, non-removed console in the level, or {@code null}. */
    static @Nullable WorkConsoleBlockEntity console(ServerLevel level, BlockPos pos) {
        // Arguments and thread are checked first. Null is returned unless the position is loaded
        // and holds a work console that has not been removed.
        Objects.requireNonNull(level); Objects.requireNonNull(pos);
        requireServerThread(level);
        return level.isLoaded(pos) && level.getBlockEntity(pos)
                instanceof WorkConsoleBlockEntity work && !work.isRemoved()
                ? work : null;
    }

    /** Submits an order to the console. */
    public static Receipt submit(ServerLevel level, BlockPos console, UUID owner,
            UUID request, ItemStack selection, long amount,
            List<UUID> endpoints, @Nullable BlockPos proofPos) {
        Objects.requireNonNull(owner);
        Objects.requireNonNull(request);
        Objects.requireNonNull(selection);
        Objects.requireNonNull(endpoints);
        WorkConsoleBlockEntity work = console(level, console);
        // The endpoint list and optional proof position go to the console unchanged.
        return work == null ? result(request, State.UNAVAILABLE, "console_unavailable")
                : work.submitExternalOrder(owner, request, selection, amount, endpoints,
                        proofPos);
    }

    /** Submits an order to the console on behalf of the given workstation. */
    public static Receipt submitFromEndpoint(ServerLevel level, BlockPos console,
            UUID owner, UUID request, ItemStack selection, long amount,
            List<UUID> endpoints, @Nullable BlockPos proofPos, BlockPos workstation) {
        Objects.requireNonNull(owner); Objects.requireNonNull(request);
        Objects.requireNonNull(selection); Objects.requireNonNull(endpoints);
        Objects.requireNonNull(workstation);
        WorkConsoleBlockEntity work = console(level, console);
        // Same as `submit`, but the console is also given the submitting workstation's position.
        return work == null ? result(request, State.UNAVAILABLE, "console_unavailable")
                : work.submitExternalOrder(owner, request, selection, amount,
                        endpoints, proofPos, workstation);
    }

    /** Looks up the receipt of an order. */
    public static Receipt status(ServerLevel level, BlockPos console, UUID owner,
            UUID request) {
        Objects.requireNonNull(owner); Objects.requireNonNull(request);
        WorkConsoleBlockEntity work = console(level, console);
        // Without a console the status is `UNAVAILABLE`; otherwise the console answers.
        return work == null ? result(request, State.UNAVAILABLE, "console_unavailable")
                : work.externalOrderStatus(owner, request);
    }

    /** Cancels an order. */
    public static Receipt cancel(ServerLevel level, BlockPos console, UUID owner,
            UUID request) {
        Objects.requireNonNull(owner); Objects.requireNonNull(request);
        WorkConsoleBlockEntity work = console(level, console);
        return work == null ? result(request, State.UNAVAILABLE, "console_unavailable")
                : work.cancelExternalOrder(owner, request);
    }

    /** Acknowledges an order's receipt. */
    public static boolean acknowledge(ServerLevel level, BlockPos console, UUID owner,
            UUID request) {
        Objects.requireNonNull(owner); Objects.requireNonNull(request);
        WorkConsoleBlockEntity work = console(level, console);
        // Acknowledging fails with false when no console is available.
        return work != null && work.acknowledgeExternalOrder(owner, request);
    }
}
