// Stand-in for NeoForge's IFluidHandlerItem; the real interface ships with NeoForge.
package net.neoforged.neoforge.fluids.capability;

import net.minecraft.world.item.ItemStack;

/** A fluid handler of an item; the container may change as it is filled or drained. */
public interface IFluidHandlerItem extends IFluidHandler {
    ItemStack getContainer();
}
