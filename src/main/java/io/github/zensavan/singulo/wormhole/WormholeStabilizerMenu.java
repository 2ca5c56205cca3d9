package io.github.zensavan.singulo.wormhole;

import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.NotifyingItemSlot;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloMenus;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/**
 * The stabilizer's screen: the two unstable mouths, the exotic matter, the stable mouths, the
 * player's inventory and {@link #DATA} synced values (progress, goal, energy, capacity).
 */
public class WormholeStabilizerMenu extends AbstractContainerMenu {
    /** The machine's own slots, before the player's. */
    public static final int SLOTS = 4;
    /** Synced values the screen reads. */
    public static final int DATA = 4;

    private final BlockPos pos;
    private final SyncedInts data;
    private final DeviceMenu.@Nullable Host host;

    public WormholeStabilizerMenu(int id, Inventory inventory, BlockPos pos, IItemHandler items, SyncedInts data,
            DeviceMenu.@Nullable Host host) {
        super(SinguloMenus.WORMHOLE_STABILIZER.get(), id);
        this.pos = pos;
        this.data = data;
        this.host = host;
        for (int slot = 0; slot < SLOTS; slot++) {
            addSlot(new NotifyingItemSlot(items, slot, 26 + slot * 36, 36));
        }
        addStandardInventorySlots(inventory, 8, 84);
        addDataSlots(data);
    }

    /** Client side: the position, then a blank handler. */
    public static WormholeStabilizerMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        return new WormholeStabilizerMenu(id, inventory, buf.readBlockPos(), new ItemStackHandler(SLOTS),
                SyncedInts.client(DATA), null);
    }

    /** Where the machine stands. */
    public BlockPos pos() {
        return pos;
    }

    /** A synced value, for the screen. */
    public int value(int index) {
        return data.getInt(index);
    }

    @Override
    public boolean clickMenuButton(Player player, int id) {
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
        // Stabilizer slots go to the player; player stacks go to the first slot that takes them.
        boolean moved = index < SLOTS
                ? moveItemStackTo(stack, SLOTS, slots.size(), true)
                : moveItemStackTo(stack, 0, SLOTS, false);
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
                && player.level().getBlockEntity(pos) instanceof WormholeStabilizerBlockEntity;
    }
}
