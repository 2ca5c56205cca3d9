// Stand-in for NeoForge's wrappers from transfer handlers to the older handler interfaces.
package net.neoforged.neoforge.capabilities;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** Each call of a wrapper runs in its own root transaction, committed unless simulating. */
public final class LegacyWrappers {
    private LegacyWrappers() {
    }

    static @Nullable IEnergyStorage energy(@Nullable EnergyHandler handler) {
        if (handler == null) {
            return null;
        }
        if (handler instanceof IEnergyStorage storage) {
            return storage;
        }
        return new IEnergyStorage() {
            @Override
            public int receiveEnergy(int toReceive, boolean simulate) {
                if (toReceive <= 0) {
                    return 0;
                }
                try (Transaction tx = Transaction.openRoot()) {
                    int moved = handler.insert(toReceive, tx);
                    if (!simulate) {
                        tx.commit();
                    }
                    return moved;
                }
            }

            @Override
            public int extractEnergy(int toExtract, boolean simulate) {
                if (toExtract <= 0) {
                    return 0;
                }
                try (Transaction tx = Transaction.openRoot()) {
                    int moved = handler.extract(toExtract, tx);
                    if (!simulate) {
                        tx.commit();
                    }
                    return moved;
                }
            }

            @Override
            public int getEnergyStored() {
                return handler.getAmountAsInt();
            }

            @Override
            public int getMaxEnergyStored() {
                return handler.getCapacityAsInt();
            }

            @Override
            public boolean canExtract() {
                return extractEnergy(1, true) > 0;
            }

            @Override
            public boolean canReceive() {
                return receiveEnergy(1, true) > 0;
            }
        };
    }

    static @Nullable IItemHandler items(@Nullable ResourceHandler<ItemResource> handler) {
        if (handler == null) {
            return null;
        }
        if (handler instanceof IItemHandler items) {
            return items;
        }
        return new IItemHandler() {
            @Override
            public int getSlots() {
                return handler.size();
            }

            @Override
            public ItemStack getStackInSlot(int slot) {
                return handler.getResource(slot).toStack(handler.getAmountAsInt(slot));
            }

            @Override
            public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
                if (stack.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                try (Transaction tx = Transaction.openRoot()) {
                    int moved = handler.insert(slot, ItemResource.of(stack), stack.getCount(), tx);
                    if (!simulate) {
                        tx.commit();
                    }
                    return stack.copyWithCount(stack.getCount() - moved);
                }
            }

            @Override
            public ItemStack extractItem(int slot, int amount, boolean simulate) {
                ItemResource resource = handler.getResource(slot);
                if (amount <= 0 || resource.isEmpty()) {
                    return ItemStack.EMPTY;
                }
                try (Transaction tx = Transaction.openRoot()) {
                    int moved = handler.extract(slot, resource, Math.min(amount, resource.getMaxStackSize()), tx);
                    if (!simulate) {
                        tx.commit();
                    }
                    return resource.toStack(moved);
                }
            }

            @Override
            public int getSlotLimit(int slot) {
                return handler.getCapacityAsInt(slot, ItemResource.EMPTY);
            }

            @Override
            public boolean isItemValid(int slot, ItemStack stack) {
                return !stack.isEmpty() && handler.isValid(slot, ItemResource.of(stack));
            }
        };
    }

    static @Nullable IFluidHandler fluids(@Nullable ResourceHandler<FluidResource> handler) {
        if (handler == null) {
            return null;
        }
        if (handler instanceof IFluidHandler fluids) {
            return fluids;
        }
        return new FluidView(handler);
    }

    /** An older fluid handler over a transfer handler; FluidUtil's item view builds on it too. */
    public static class FluidView implements IFluidHandler {
        protected final ResourceHandler<FluidResource> handler;

        public FluidView(ResourceHandler<FluidResource> handler) {
            this.handler = handler;
        }

        @Override
        public int getTanks() {
            return handler.size();
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return handler.getResource(tank).toStack(handler.getAmountAsInt(tank));
        }

        @Override
        public int getTankCapacity(int tank) {
            return handler.getCapacityAsInt(tank, FluidResource.EMPTY);
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return !stack.isEmpty() && handler.isValid(tank, FluidResource.of(stack));
        }

        @Override
        public int fill(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            try (Transaction tx = Transaction.openRoot()) {
                int moved = handler.insert(FluidResource.of(resource), resource.getAmount(), tx);
                if (action.execute()) {
                    tx.commit();
                }
                return moved;
            }
        }

        @Override
        public FluidStack drain(FluidStack resource, FluidAction action) {
            if (resource.isEmpty()) {
                return FluidStack.EMPTY;
            }
            FluidResource wanted = FluidResource.of(resource);
            try (Transaction tx = Transaction.openRoot()) {
                int moved = handler.extract(wanted, resource.getAmount(), tx);
                if (action.execute()) {
                    tx.commit();
                }
                return wanted.toStack(moved);
            }
        }

        @Override
        public FluidStack drain(int maxDrain, FluidAction action) {
            for (int i = 0; i < handler.size(); i++) {
                FluidResource resource = handler.getResource(i);
                if (!resource.isEmpty()) {
                    return drain(resource.toStack(maxDrain), action);
                }
            }
            return FluidStack.EMPTY;
        }
    }
}
