package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.multiblock.Blueprints;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;

import org.jspecify.annotations.Nullable;

/**
 * What the screens of the plainer blocks share: the block's own slots (most often one row of them),
 * the player's inventory, synced values and buttons that the block answers through its
 * {@link DeviceMenu.Host}.
 */
public abstract class SlotRowMenu extends AbstractContainerMenu {
    private final BlockPos pos;
    private final SyncedInts data;
    private final DeviceMenu.@Nullable Host host;
    private final int ownSlots;
    private final Class<?> blockEntity;

    /**
     * Lays the block's {@code ownSlots} slots in a row at height 36, the first at {@code firstX} and
     * each {@code step} further; the menu stays valid while a {@code blockEntity} stands at {@code pos}.
     */
    protected SlotRowMenu(MenuType<?> type, int id, Inventory inventory, BlockPos pos, IItemHandler items,
            int ownSlots, int firstX, int step, SyncedInts data, DeviceMenu.@Nullable Host host,
            Class<?> blockEntity) {
        this(type, id, pos, ownSlots, data, host, blockEntity);
        for (int slot = 0; slot < ownSlots; slot++) {
            addSlot(new NotifyingItemSlot(items, slot, firstX + slot * step, 36));
        }
        addPlayerSlots(inventory);
    }

    /** For a menu that places its {@code ownSlots} slots itself and then calls {@link #addPlayerSlots}. */
    protected SlotRowMenu(MenuType<?> type, int id, BlockPos pos, int ownSlots, SyncedInts data,
            DeviceMenu.@Nullable Host host, Class<?> blockEntity) {
        super(type, id);
        this.pos = pos;
        this.data = data;
        this.host = host;
        this.ownSlots = ownSlots;
        this.blockEntity = blockEntity;
    }

    /** The player's inventory after the block's slots, then the synced values. */
    protected final void addPlayerSlots(Inventory inventory) {
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
    }

    /** Where the block stands. */
    public BlockPos pos() {
        return pos;
    }

    /** A synced value, for the screen. */
    public int value(int index) {
        return data.getInt(index);
    }

    /** A synced double, sent as two words at {@code index} and {@code index + 1}. */
    public double doubleValue(int index) {
        return data.getDouble(index);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Only the server has the block; the client menu has no host.
        return host != null && player instanceof ServerPlayer serverPlayer && host.onButton(serverPlayer, id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        // The block's slots go to the player; player stacks go to the first slot that takes them.
        boolean moved = index < ownSlots
                ? moveItemStackTo(stack, ownSlots, slots.size(), true)
                : moveItemStackTo(stack, 0, ownSlots, false);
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
        return Blueprints.withinMenuReach(player, pos) && blockEntity.isInstance(player.level().getBlockEntity(pos));
    }
}
