package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

/** The menu of an SMES cell or module: its charge slot, the player's inventory and the store's values. */
public class SmesMenu extends AbstractContainerMenu {
    public static final int D_ENERGY = 0, D_CAPACITY = 1, D_RATE = 2, COUNT = 3;

    private final BlockPos pos;
    private final SyncedInts data;

    public SmesMenu(int id, Inventory inventory, BlockPos pos, IItemHandler charge, SyncedInts data) {
        super(SinguloMenus.SMES.get(), id);
        this.pos = pos;
        this.data = data;
        addSlot(new NotifyingItemSlot(charge, 0, 80, 35));
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
    }

    /** Client side: the position the server wrote. */
    public static SmesMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new SmesMenu(id, inventory, buf.readBlockPos(), new ItemStackHandler(1), SyncedInts.client(COUNT));
    }

    public BlockPos pos() {
        return pos;
    }

    public int value(int index) {
        return data.getInt(index);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        boolean moved = index == 0
                ? moveItemStackTo(stack, 1, slots.size(), true)
                : moveItemStackTo(stack, 0, 1, false);
        if (!moved) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) {
            slot.setByPlayer(ItemStack.EMPTY);
        } else {
            slot.setChanged();
        }
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof SmesCellBlockEntity;
    }
}
