/*
 * Lets a caller hand an order to a work console with its materials held in escrow, then watch,
 * cancel, claim and acknowledge it by request id. `submit` goes straight to the console at the
 * given position. The other methods first look up the request's entry in the level's
 * `AndroidEscrowData` and compare its owner with the caller. `cancel` and `acknowledge` also reach
 * the console recorded on the entry, but only when it is loaded and its escrow identity matches
 * the one stored on the entry. `cancel` ends by returning a fresh `snapshot`.
 */
package io.github.zensavan.singulo.api.android;

import io.github.zensavan.singulo.android.work.AndroidEscrowData;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;

import java.util.List;
import java.util.Objects;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;

import org.jspecify.annotations.Nullable;

/**
 * External orders whose materials and products are held in escrow.
 *
 * <p>Every method except the sample helpers is server-thread-only.
 */
public final class AndroidEscrows {
    private AndroidEscrows() {}

    /**
     * `snapshot` maps an entry's state by name with `Phase.valueOf`, so every escrow data state
     * name must exist here or that call throws. `UNKNOWN` and `REJECTED` are produced by
     * `snapshot` itself.
     */
    public enum Phase { UNKNOWN, REJECTED, PREPARING, RUNNING, RETURNING,
            RECOVERABLE, COMPLETED, QUARANTINED }

    public record Snapshot(Phase phase, AndroidOrders.Receipt receipt,
            List<ItemStack> materials, List<ItemStack> products,
            boolean workerPending) {
        /**
         * Both lists are copied stack by stack on the way in and again on each read. A caller that
         * changes a returned stack therefore leaves the snapshot unchanged.
         */
        public Snapshot { materials = copies(materials); products = copies(products); }
        public List<ItemStack> materials() { return copies(materials); }
        public List<ItemStack> products() { return copies(products); }
    }

    /**
     * `acceptedNow` is false with an `UNAVAILABLE` receipt when no usable console exists;
     * otherwise the console builds the whole submission.
     */
    public record Submission(boolean acceptedNow, AndroidOrders.Receipt receipt) {}

    private static List<ItemStack> copies(List<ItemStack> stacks) {
        return stacks.stream().map(ItemStack::copy).toList();
    }

    private static void check(ServerLevel level, UUID owner, UUID request) {
        Objects.requireNonNull(level);
        Objects.requireNonNull(owner);
        Objects.requireNonNull(request);
        if (!level.getServer().isSameThread())
            throw new IllegalStateException("AndroidEscrows requires the server thread");
    }

    public static Submission submit(ServerLevel level, BlockPos console,
            UUID owner, UUID request, ItemStack selection, long amount,
            List<ItemStack> inputs, @Nullable UUID externalId) {
        check(level, owner, request); Objects.requireNonNull(console);
        Objects.requireNonNull(selection); Objects.requireNonNull(inputs);
        // The console must be loaded, be a work console and not be removed. Otherwise the receipt
        // carries order id -1 and zero counts from `AndroidOrders.result`.
        if (!level.isLoaded(console) || !(level.getBlockEntity(console)
                instanceof WorkConsoleBlockEntity work) || work.isRemoved()) {
            return new Submission(false, AndroidOrders.result(request,
                    AndroidOrders.State.UNAVAILABLE, "console_unavailable"));
        }
        return work.submitEscrowed(owner, request, selection, amount, inputs, externalId);
    }

    public static Snapshot snapshot(ServerLevel level, UUID owner, UUID request) {
        check(level, owner, request);
        AndroidEscrowData data = AndroidEscrowData.get(level);
        AndroidEscrowData.Entry entry = data.find(request);
        // An unknown request yields empty lists and no pending worker.
        if (entry == null) return new Snapshot(Phase.UNKNOWN,
                AndroidOrders.result(request, AndroidOrders.State.UNKNOWN,
                        "escrow_unknown"), List.of(), List.of(), false);
        // A caller who is not the entry's owner learns nothing of its contents.
        if (!owner.equals(entry.owner)) return new Snapshot(Phase.REJECTED,
                AndroidOrders.result(request, AndroidOrders.State.REJECTED,
                        "not_escrow_owner"), List.of(), List.of(), false);
        // The receipt's reason is always null here. `workerPending` is true exactly when the entry
        // still names a worker.
        return new Snapshot(Phase.valueOf(entry.state.name()), new AndroidOrders.Receipt(
                request, entry.outcome, entry.orderId, entry.count,
                entry.delivered, null), data.inputs(entry), data.products(entry),
                entry.worker != null);
    }

    public static Snapshot cancel(ServerLevel level, UUID owner, UUID request) {
        check(level, owner, request);
        AndroidEscrowData data = AndroidEscrowData.get(level);
        AndroidEscrowData.Entry entry = data.find(request);
        // Only a running entry owned by the caller is cancelled; any other case just reports the
        // current snapshot.
        if (entry != null && owner.equals(entry.owner)
                && entry.state == AndroidEscrowData.State.RUNNING) {
            // The console is told to cancel only if it is loaded and still has the recorded
            // identity. The entry is marked terminal either way, keeping its delivered count, so
            // the escrow ends even when the console is gone.
            if (level.isLoaded(entry.console) && level.getBlockEntity(entry.console)
                    instanceof WorkConsoleBlockEntity work
                    && work.escrowConsoleIdentity().equals(entry.consoleIdentity))
                work.cancel(entry.orderId, null);
            data.markTerminal(entry, AndroidOrders.State.CANCELLED, entry.delivered);
        }
        return snapshot(level, owner, request);
    }

    public static ItemStack claim(ServerLevel level, UUID owner, UUID request,
            boolean products, int slot, int maximum, boolean simulate) {
        check(level, owner, request);
        AndroidEscrowData data = AndroidEscrowData.get(level);
        AndroidEscrowData.Entry entry = data.find(request);
        // Empty is returned for a missing or foreign entry, a non-positive maximum, a negative
        // slot, or a quarantined or preparing entry. Materials are also refused while a worker is
        // pending or the entry is running, but products stay claimable then.
        if (entry == null || !owner.equals(entry.owner) || maximum <= 0 || slot < 0
                || entry.state == AndroidEscrowData.State.QUARANTINED
                || entry.state == AndroidEscrowData.State.PREPARING
                || (!products && (entry.worker != null
                || entry.state == AndroidEscrowData.State.RUNNING))) {
            return ItemStack.EMPTY;
        }
        return data.claim(owner, request, products, slot, maximum, simulate);
    }

    public static boolean acknowledge(ServerLevel level, UUID owner, UUID request) {
        check(level, owner, request);
        AndroidEscrowData data = AndroidEscrowData.get(level);
        AndroidEscrowData.Entry entry = data.find(request);
        // The entry is read before acknowledging. If the data store refuses the acknowledgement,
        // the console is never notified.
        if (!data.acknowledge(owner, request)) return false;
        // The console is notified only on an identity match, and its answer is ignored: once the
        // data store accepts, the result is true.
        if (entry != null && level.isLoaded(entry.console)
                && level.getBlockEntity(entry.console) instanceof WorkConsoleBlockEntity work
                && work.escrowConsoleIdentity().equals(entry.consoleIdentity)) {
            work.acknowledgeExternalOrder(owner, request);
        }
        return true;
    }

    /** Wraps a fluid stack as a sample item stack. */
    public static ItemStack fluidSample(FluidStack stack) { return FluidSamples.of(stack); }

    public static FluidStack fluidOf(ItemStack sample) { return FluidSamples.fluid(sample); }
}
