/*
 * Wraps a supplier of handlers so that one capability object can be exposed while the handler
 * behind it is looked up again on every call. Items, Fluids and Energy each call target.get() per
 * method and treat a null handler as empty: zero size, empty resources, zero amounts and nothing
 * transferred. Slot-indexed calls treat indices outside 0..size-1 the same way, so the target
 * never sees a bad slot. The item and fluid proxies serve both the resource-handler interface and
 * the legacy IItemHandler and IFluidHandler interfaces, adapting the latter through
 * ItemResourceView and FluidResourceView.
 */
package io.github.zensavan.singulo.multiblock;

import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.pipe.PipeFluidFilter;

import java.util.function.Supplier;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * 供給元から毎回取り出した対象ハンドラへ委譲する capability proxy。
 * 対象が無い、または範囲外のスロットでは空として振る舞う。
 */
public final class PortProxies {

    private PortProxies() {
    }

    /**
     * Item proxy in which every slot-indexed method resolves the target through at(), so a missing
     * handler and a bad slot give the same empty answer.
     */
    public static final class Items implements IItemHandler, ResourceHandler<ItemResource> {
        private final Supplier<ResourceHandler<ItemResource>> target;

        public Items(Supplier<ResourceHandler<ItemResource>> target) {
            this.target = target;
        }

        /**
         * Returns the current handler only when s is in range. For a handler of size 3, slots 0 to
         * 2 pass, while -1 or 3 yield null, which each caller turns into EMPTY, 0 or false.
         */
        private ResourceHandler<ItemResource> at(int s) {
            ResourceHandler<ItemResource> h = target.get();
            return (h == null || s < 0 || s >= h.size()) ? null : h;
        }

        @Override
        public int size() {
            ResourceHandler<ItemResource> h = target.get();
            return h == null ? 0 : h.size();
        }

        @Override
        public ItemResource getResource(int s) {
            ResourceHandler<ItemResource> h = at(s);
            return h == null ? ItemResource.EMPTY : h.getResource(s);
        }

        @Override
        public long getAmountAsLong(int s) {
            ResourceHandler<ItemResource> h = at(s);
            return h == null ? 0L : h.getAmountAsLong(s);
        }

        @Override
        public long getCapacityAsLong(int s, ItemResource resource) {
            ResourceHandler<ItemResource> h = at(s);
            return h == null ? 0L : h.getCapacityAsLong(s, resource);
        }

        @Override
        public boolean isValid(int s, ItemResource resource) {
            ResourceHandler<ItemResource> h = at(s);
            return h != null && h.isValid(s, resource);
        }

        @Override
        public int insert(int s, ItemResource resource, int amount, TransactionContext tx) {
            // The arguments are validated before the target lookup, so invalid input is rejected
            // even when no handler is present.
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            ResourceHandler<ItemResource> h = at(s);
            return h == null ? 0 : h.insert(s, resource, amount, tx);
        }

        @Override
        public int extract(int s, ItemResource resource, int amount, TransactionContext tx) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            ResourceHandler<ItemResource> h = at(s);
            return h == null ? 0 : h.extract(s, resource, amount, tx);
        }

        // 旧式 IItemHandler
        @Override
        public int getSlots() {
            return size();
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            // The resource comes from this proxy's own getResource, so a missing handler or bad
            // slot converts EMPTY into the returned stack.
            return getResource(slot).toStack(getAmountAsInt(slot));
        }

        @Override
        public ItemStack insertItem(int slot,
                ItemStack stack, boolean simulate) {
            // With no handler or a bad slot, the whole stack is returned unchanged as the
            // uninserted remainder. Otherwise a fresh ItemResourceView over the current handler
            // does the legacy conversion.
            ResourceHandler<ItemResource> h = at(slot);
            return h == null ? stack
                    : new ItemResourceView(h).insertItem(slot, stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            ResourceHandler<ItemResource> h = at(slot);
            // The view is built per call over the handler just fetched, so it never outlives a
            // change of target.
            return h == null ? ItemStack.EMPTY
                    : new ItemResourceView(h).extractItem(slot, amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Capacity is queried with ItemResource.EMPTY because the legacy call names no item.
            return getCapacityAsInt(slot, ItemResource.EMPTY);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Empty stacks are answered false here, before ItemResource.of or the target is
            // reached.
            return !stack.isEmpty() && isValid(slot, ItemResource.of(stack));
        }
    }

    /**
     * Fluid proxy that repeats the null and range checks inline in each method. It also implements
     * PipeFluidFilter so that pipes see the target's own filter through the proxy.
     */
    public static final class Fluids implements IFluidHandler, ResourceHandler<FluidResource>, PipeFluidFilter {
        private final Supplier<ResourceHandler<FluidResource>> target;

        public Fluids(Supplier<ResourceHandler<FluidResource>> target) {
            this.target = target;
        }

        @Override
        public int size() {
            ResourceHandler<FluidResource> h = target.get();
            return h == null ? 0 : h.size();
        }

        @Override
        public FluidResource getResource(int s) {
            ResourceHandler<FluidResource> h = target.get();
            return h == null || s < 0 || s >= h.size() ? FluidResource.EMPTY : h.getResource(s);
        }

        @Override
        public long getAmountAsLong(int s) {
            ResourceHandler<FluidResource> h = target.get();
            return h == null || s < 0 || s >= h.size() ? 0L : h.getAmountAsLong(s);
        }

        @Override
        public long getCapacityAsLong(int s, FluidResource resource) {
            ResourceHandler<FluidResource> h = target.get();
            return h == null || s < 0 || s >= h.size() ? 0L : h.getCapacityAsLong(s, resource);
        }

        @Override
        public boolean isValid(int s, FluidResource resource) {
            ResourceHandler<FluidResource> h = target.get();
            return h != null && s >= 0 && s < h.size() && h.isValid(s, resource);
        }

        @Override
        public int insert(int s, FluidResource resource, int amount, TransactionContext tx) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            ResourceHandler<FluidResource> h = target.get();
            // For a target with 2 slots, s = 2 returns 0 without calling the target.
            return h == null || s < 0 || s >= h.size() ? 0 : h.insert(s, resource, amount, tx);
        }

        @Override
        public int extract(int s, FluidResource resource, int amount, TransactionContext tx) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            ResourceHandler<FluidResource> h = target.get();
            return h == null || s < 0 || s >= h.size() ? 0 : h.extract(s, resource, amount, tx);
        }

        // スロット指定なしの挿入/抽出は対象ハンドラにそのまま任せる
        @Override
        public int insert(FluidResource res, int amount, TransactionContext tx) {
            // Slotless transfers skip the range check and let the target choose slots; only a
            // missing handler short-circuits to 0.
            TransferPreconditions.checkNonEmptyNonNegative(res, amount);
            ResourceHandler<FluidResource> h = target.get();
            return h == null ? 0 : h.insert(res, amount, tx);
        }

        @Override
        public int extract(FluidResource res, int amount, TransactionContext tx) {
            TransferPreconditions.checkNonEmptyNonNegative(res, amount);
            ResourceHandler<FluidResource> h = target.get();
            return h == null ? 0 : h.extract(res, amount, tx);
        }

        // 対象が PipeFluidFilter ならその判定に従い、それ以外は全て受け入れる。
        @Override
        public boolean pipeAccepts(final FluidStack stack) {
            // The pattern match is false both for a null target and for a target without the
            // filter interface, so in both cases the stack is accepted; only a filtering target
            // can refuse.
            return !(target.get() instanceof PipeFluidFilter f) || f.pipeAccepts(stack);
        }

        // 旧式 IFluidHandler
        @Override
        public int getTanks() {
            // Each legacy call wraps the current target through FluidResourceView.of and checks
            // the resulting view for null before use.
            IFluidHandler h = FluidResourceView.of(target.get());
            return h == null ? 0 : h.getTanks();
        }

        @Override
        public FluidStack getFluidInTank(final int t) {
            IFluidHandler h = FluidResourceView.of(target.get());
            // Tank indices are checked against the view's own tank count. For a view with 2 tanks,
            // t = 2 returns FluidStack.EMPTY instead of reaching the view.
            return h == null || t < 0 || t >= h.getTanks() ? FluidStack.EMPTY
                    : h.getFluidInTank(t);
        }

        @Override
        public int getTankCapacity(final int t) {
            IFluidHandler h = FluidResourceView.of(target.get());
            return h == null || t < 0 || t >= h.getTanks() ? 0 : h.getTankCapacity(t);
        }

        @Override
        public boolean isFluidValid(final int t, final FluidStack s) {
            IFluidHandler h = FluidResourceView.of(target.get());
            return h != null && t >= 0 && t < h.getTanks() && h.isFluidValid(t, s);
        }

        @Override
        public int fill(
                final FluidStack r,
                final IFluidHandler.FluidAction a) {
            IFluidHandler h = FluidResourceView.of(target.get());
            // fill and drain by stack address no tank, so only the null check applies.
            return h == null ? 0 : h.fill(r, a);
        }

        @Override
        public FluidStack drain(
                final FluidStack r,
                final IFluidHandler.FluidAction a) {
            IFluidHandler h = FluidResourceView.of(target.get());
            return h == null ? FluidStack.EMPTY : h.drain(r, a);
        }

        @Override
        public FluidStack drain(
                final int t, final IFluidHandler.FluidAction a) {
            IFluidHandler h = FluidResourceView.of(target.get());
            // Here t is the maximum amount to drain, not a tank index, so no range check is made.
            return h == null ? FluidStack.EMPTY : h.drain(t, a);
        }
    }

    /**
     * 対象の EnergyHandler を long 単位のエネルギーとして晒す。
     */
    public static final class Energy implements LongEnergyHandler {
        /**
         * Fetched anew on each call, so the proxy follows whatever handler the supplier currently
         * returns, including none.
         */
        private final Supplier<EnergyHandler> target;

        public Energy(Supplier<EnergyHandler> target) {
            this.target = target;
        }

        @Override
        public long insertLong(final long amount, final TransactionContext tx) {
            // Negative amounts throw before the lookup, so the check applies even when no handler
            // is present.
            if (amount < 0) {
                throw new IllegalArgumentException("Negative energy insertion");
            }
            EnergyHandler h = target.get();
            return h == null ? 0L : LongEnergyHandler.insert(h, amount, tx);
        }

        @Override
        public long extractLong(final long amount, final TransactionContext tx) {
            if (amount < 0) {
                throw new IllegalArgumentException("Negative energy extraction");
            }
            EnergyHandler h = target.get();
            // With no handler both transfer methods report 0 moved rather than throwing.
            return h == null ? 0L : LongEnergyHandler.extract(h, amount, tx);
        }

        @Override
        public long getAmountAsLong() {
            EnergyHandler h = target.get();
            return h == null ? 0L : h.getAmountAsLong();
        }

        @Override
        public long getCapacityAsLong() {
            EnergyHandler h = target.get();
            return h == null ? 0L : h.getCapacityAsLong();
        }

        // 1 単位の抽出/挿入を閉じるだけのトランザクションで試し、可否だけ示す。
        public boolean canExtract() {
            EnergyHandler h = target.get();
            if (h == null) {
                return false;
            }
            // The root transaction closes through try-with-resources without a commit, so the
            // trial extraction of 1 unit is rolled back. A handler holding no energy, or one that
            // refuses extraction, returns 0 and gives false.
            try (Transaction tx = Transaction.openRoot()) {
                return h.extract(1, tx) > 0;
            }
        }

        public boolean canReceive() {
            EnergyHandler h = target.get();
            if (h == null) {
                return false;
            }
            try (Transaction tx = Transaction.openRoot()) {
                // Mirrors canExtract: a full handler, or one refusing insertion, accepts 0 of the
                // 1 unit and gives false, and the trial insert is rolled back when the transaction
                // closes.
                return h.insert(1, tx) > 0;
            }
        }
    }
}
