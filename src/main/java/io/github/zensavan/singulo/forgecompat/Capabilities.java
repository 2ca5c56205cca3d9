/*
 * Ties each Singulo capability constant to its Forge capability. Block lookups use Direction as
 * context, and item lookups use Void, where no context is passed.
 */
package io.github.zensavan.singulo.forgecompat;

import net.minecraft.core.Direction;
import net.minecraftforge.common.capabilities.ForgeCapabilities;
import net.minecraftforge.energy.IEnergyStorage;
import net.minecraftforge.fluids.capability.IFluidHandler;
import net.minecraftforge.fluids.capability.IFluidHandlerItem;
import net.minecraftforge.items.IItemHandler;

/**
 * Singulo capability constants, each backed by a Forge capability.
 */
public final class Capabilities {
    /**
     * The private constructor keeps this a holder of the nested constant groups only.
     */
    private Capabilities() {}

    public static final class EnergyStorage {
        public static final BlockCapability<IEnergyStorage, Direction> BLOCK = new BlockCapability<>(ForgeCapabilities.ENERGY);
        public static final ItemCapability<IEnergyStorage, Void> ITEM = new ItemCapability<>(ForgeCapabilities.ENERGY);
    }

    public static final class ItemHandler {
        public static final BlockCapability<IItemHandler, Direction> BLOCK = new BlockCapability<>(ForgeCapabilities.ITEM_HANDLER);
        public static final ItemCapability<IItemHandler, Void> ITEM = new ItemCapability<>(ForgeCapabilities.ITEM_HANDLER);
    }

    public static final class FluidHandler {
        public static final BlockCapability<IFluidHandler, Direction> BLOCK = new BlockCapability<>(ForgeCapabilities.FLUID_HANDLER);
        /**
         * Item fluid access uses the item-specific Forge handler type, unlike the block entry.
         */
        public static final ItemCapability<IFluidHandlerItem, Void> ITEM = new ItemCapability<>(ForgeCapabilities.FLUID_HANDLER_ITEM);
    }
}
