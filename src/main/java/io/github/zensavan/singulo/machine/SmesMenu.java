package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The menu of an SMES cell or module: its charge slot, the player's inventory and the store's values. */
public class SmesMenu extends SlotRowMenu {
    public static final int D_ENERGY = 0, D_CAPACITY = 1, D_RATE = 2, COUNT = 3;

    public SmesMenu(int id, Inventory inventory, BlockPos pos, IItemHandler charge, SyncedInts data) {
        super(SinguloMenus.SMES.get(), id, pos, 1, data, null, SmesCellBlockEntity.class);
        addSlot(new NotifyingItemSlot(charge, 0, 80, 35));
        addPlayerSlots(inventory);
    }

    /** Client side: the position the server wrote. */
    public static SmesMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new SmesMenu(id, inventory, buf.readBlockPos(), new ItemStackHandler(1), SyncedInts.client(COUNT));
    }
}
