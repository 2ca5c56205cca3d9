// Stand-in for Mekanism's IQIOFrequency; the real interface ships with Mekanism's API.
package mekanism.api.inventory.qio;

import java.util.UUID;
import java.util.function.ObjLongConsumer;

import mekanism.api.Action;
import mekanism.api.security.SecurityMode;

import net.minecraft.world.item.ItemStack;

/** A QIO network: one shared store of item types and counts. */
public interface IQIOFrequency {
    SecurityMode getSecurity();

    UUID getOwner();

    String getName();

    /** Visits every stored item type with its count. */
    void forAllStored(ObjLongConsumer<ItemStack> consumer);

    /** Inserts up to {@code amount} of the stack's item; returns how many went in. */
    long massInsert(ItemStack stack, long amount, Action action);

    /** Extracts up to {@code amount} of the stack's item; returns how many came out. */
    long massExtract(ItemStack stack, long amount, Action action);
}
