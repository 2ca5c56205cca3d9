/*
 * Models coolant cartridges as all-or-nothing fluid containers. The cartridge item itself stands
 * for its content, so filling or draining swaps the item between its empty and filled forms
 * instead of changing a stored amount. contents maps an item to what it holds, and fillable maps a
 * fluid to the full load a cartridge takes; both return null for anything else, and both fluid
 * views are built on them. resourceHandler serves the transfer API by replacing the item resource,
 * while Handler serves the classic capability by reassigning its own container stack.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloFluids;

import java.util.Objects;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.material.Fluid;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.IFluidHandlerItem;
import net.neoforged.neoforge.transfer.ItemAccessResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Coolant cartridges: an empty cartridge holds either 100 mB of liquid
 * nitrogen or 250 mB of liquid helium, and is filled or drained only whole.
 */
public final class CoolantCartridges {
    /**
     * Nitrogen load in mB; update also relies on it to pick the nitrogen item, since it differs
     * from the helium load.
     */
    public static final int AMOUNT = 100;
    public static final int HELIUM_AMOUNT = 250;

    private CoolantCartridges() {}

    /**
     * Looked up in the item registry on every call rather than cached.
     */
    public static Item filled() {
        return BuiltInRegistries.ITEM.getValue(Singulo.id("coolant_cartridge"));
    }

    public static Item helium() {
        return BuiltInRegistries.ITEM.getValue(Singulo.id("helium_cartridge"));
    }

    public static Item empty() {
        return BuiltInRegistries.ITEM.getValue(Singulo.id("empty_coolant_cartridge"));
    }

    public static boolean isFilled(ItemStack stack) {
        return stack.is(filled());
    }

    public static boolean isEmptyCartridge(ItemStack stack) {
        return stack.is(empty());
    }

    /**
     * Null for the empty cartridge and for any other item; a stack of filled cartridges still
     * reports a single cartridge's load.
     */
    private static @Nullable FluidStack contents(ItemStack stack) {
        if (stack.is(filled())) {
            return new FluidStack(SinguloFluids.get("liquid_nitrogen"), AMOUNT);
        }
        if (stack.is(helium())) {
            return new FluidStack(SinguloFluids.get("liquid_helium"), HELIUM_AMOUNT);
        }
        return null;
    }

    /**
     * The exact load a cartridge must take of this fluid, or null when no cartridge holds it.
     */
    private static @Nullable FluidStack fillable(Fluid fluid) {
        if (fluid.isSame(SinguloFluids.get("liquid_nitrogen"))) {
            return new FluidStack(SinguloFluids.get("liquid_nitrogen"), AMOUNT);
        }
        if (fluid.isSame(SinguloFluids.get("liquid_helium"))) {
            return new FluidStack(SinguloFluids.get("liquid_helium"), HELIUM_AMOUNT);
        }
        return null;
    }

    /**
     * Transfer-API view of a cartridge: a one-slot tank that swaps the item
     * between empty and filled.
     */
    public static ResourceHandler<FluidResource> resourceHandler(ItemAccess access) {
        return new ItemAccessResourceHandler<>(access, 1) {
            @Override
            protected FluidResource getResourceFrom(ItemResource source, int slot) {
                // Reads the content from a single-item copy of the source, so the stack size plays
                // no part.
                FluidStack contents = CoolantCartridges.contents(source.toStack(1));
                return contents == null ? FluidResource.EMPTY : FluidResource.of(contents);
            }

            protected int getAmountFrom(ItemResource source, int slot) {
                FluidStack contents = CoolantCartridges.contents(source.toStack(1));
                return contents == null ? 0 : contents.getAmount();
            }

            @Override
            protected ItemResource update(ItemResource source, int slot, FluidResource newResource, int newAmount) {
                // Draining to zero leaves an empty cartridge, whichever fluid it held.
                if (newAmount == 0) {
                    return ItemResource.of(CoolantCartridges.empty());
                }
                FluidStack fillable = CoolantCartridges.fillable(newResource.getFluid());
                // Partial amounts are refused: 100 mB of helium or 150 mB of nitrogen yields an
                // empty item resource instead of a cartridge.
                if (fillable == null || newAmount != fillable.getAmount() || !newResource.matches(fillable)) {
                    return ItemResource.EMPTY;
                }
                // Only the two exact loads reach this point, so an amount of 100 means nitrogen
                // and 250 means helium.
                return ItemResource.of(
                        newAmount == AMOUNT ? CoolantCartridges.filled() : CoolantCartridges.helium());
            }

            @Override
            protected int getCapacity(int slot, FluidResource resource) {
                Objects.checkIndex(slot, 1);
                // With no fluid named, the larger helium load is reported as the upper bound.
                if (resource.isEmpty()) {
                    return HELIUM_AMOUNT;
                }
                FluidStack fillable = CoolantCartridges.fillable(resource.getFluid());
                return fillable == null ? 0 : fillable.getAmount();
            }

            @Override
            public boolean isValid(int slot, FluidResource resource) {
                Objects.checkIndex(slot, 1);
                FluidStack fillable = CoolantCartridges.fillable(resource.getFluid());
                return fillable != null && resource.matches(fillable);
            }
        };
    }

    /**
     * Classic fluid handler for a single cartridge: filling replaces the empty
     * cartridge with a filled one, draining does the reverse.
     */
    public static final class Handler implements IFluidHandlerItem {
        private ItemStack container;

        public Handler(ItemStack container) {
            this.container = container;
        }

        @Override
        public ItemStack getContainer() {
            return container;
        }

        @Override
        public int getTanks() {
            return 1;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            FluidStack current = contents(container);
            return current == null ? FluidStack.EMPTY : current;
        }

        public int getTankCapacity(int tank) {
            FluidStack current = contents(container);
            // An empty cartridge reports 250, the larger of the two loads.
            return current == null ? Math.max(AMOUNT, HELIUM_AMOUNT) : current.getAmount();
        }

        public boolean isFluidValid(int tank, FluidStack fluid) {
            FluidStack known = contents(container);
            // A filled cartridge accepts only its own fluid; an empty one accepts any fluid that
            // has a known load.
            return known != null
                    ? fluid.getFluid().isSame(known.getFluid())
                    : fillable(fluid.getFluid()) != null;
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // Only a single empty cartridge can be filled, and only with a full load
            FluidStack fillable = fillable(resource.getFluid());
            if (!isEmptyCartridge(container) || container.getCount() != 1 || fillable == null) {
                return 0;
            }
            // An offer larger than the load is fine: 300 mB of helium fills one cartridge and
            // reports 250 taken, while 80 mB of nitrogen reports 0.
            if (resource.getAmount() < fillable.getAmount()) {
                return 0;
            }
            // Simulation reports the same amount but leaves the container unchanged.
            if (action.execute()) {
                container = new ItemStack(
                        fillable.getFluid().isSame(SinguloFluids.get("liquid_helium")) ? helium() : filled());
            }
            return fillable.getAmount();
        }

        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            // On an empty cartridge this check passes for either coolant, and the int drain then
            // returns empty because the cartridge has no contents.
            return isFluidValid(0, resource) ? drain(resource.getAmount(), action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            FluidStack current = contents(container);
            // Draining is whole or nothing: asking 200 mB from a helium cartridge returns empty,
            // while asking 200 mB from a nitrogen one drains 100 mB.
            if (current == null || container.getCount() != 1 || maxDrain < current.getAmount()) {
                return FluidStack.EMPTY;
            }
            if (action.execute()) {
                // Executing puts a new single empty cartridge in place of the old stack object.
                container = new ItemStack(empty());
            }
            return current;
        }
    }
}
