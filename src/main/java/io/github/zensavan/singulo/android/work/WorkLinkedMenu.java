package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.multiblock.Blueprints;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

/**
 * What the delivery port's and the recipe rack's menus share: the block's own slots first, the
 * player inventory after them, shift-clicks between the two, and a menu that follows the linked
 * console's permit on every check.
 */
public abstract class WorkLinkedMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final int ownSlots;
    private final Class<? extends WorkLinkedBlockEntity> blockEntity;

    /** The subclass adds its {@code ownSlots} slots, then {@link #addPlayerSlots}. */
    protected WorkLinkedMenu(MenuType<?> type, int id, BlockPos pos, int ownSlots,
            Class<? extends WorkLinkedBlockEntity> blockEntity) {
        super(type, id);
        this.pos = pos;
        this.ownSlots = ownSlots;
        this.blockEntity = blockEntity;
    }

    /** The player's main inventory at {@code x}, {@code y}, then the hotbar at {@code hotbarY}. */
    protected void addPlayerSlots(Inventory inv, int x, int y, int hotbarY) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inv, col + row * 9 + 9, x + col * 18, y + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inv, col, x + col * 18, hotbarY));
        }
    }

    public BlockPos pos() {
        return pos;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        if (index < 0 || index >= slots.size()) return ItemStack.EMPTY;
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int playerStart = ownSlots;
        // The block's slots to the player (hotbar end first); a player stack goes to the first
        // slot of the block that takes it.
        if (index < playerStart) {
            if (!moveItemStackTo(stack, playerStart, slots.size(), true)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, 0, playerStart, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }

    /** Checked on every use, so a player taken off the console's permit loses the menu at once. */
    @Override
    public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof WorkLinkedBlockEntity linked
                && blockEntity.isInstance(linked)
                && linked.mayOperate(player);
    }
}
