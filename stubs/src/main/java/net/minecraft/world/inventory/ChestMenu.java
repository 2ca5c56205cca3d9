// Stand-in for Minecraft's ChestMenu; the real class ships with the game.
package net.minecraft.world.inventory;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

/** A chest's menu: rows of nine container slots above the player's inventory. */
public class ChestMenu extends AbstractContainerMenu {
    /** The three-row chest menu's type, registered as the game's {@code generic_9x3}. */
    public static final MenuType<ChestMenu> GENERIC_9X3 = Registry.register(BuiltInRegistries.MENU, "generic_9x3",
            new MenuType<>((id, inventory) -> new ChestMenu(ChestMenu.GENERIC_9X3, id, inventory, new net.minecraft.world.SimpleContainer(27), 3)));

    private final Container container;
    private final int containerRows;

    public ChestMenu(MenuType<?> type, int containerId, Inventory inventory, Container container, int rows) {
        super(type, containerId);
        this.container = container;
        this.containerRows = rows;
        container.startOpen(inventory.player);
        for (int row = 0; row < rows; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(container, col + row * 9, 8 + col * 18, 18 + row * 18));
        }
        addStandardInventorySlots(inventory, 8, 18 + rows * 18 + 13);
    }

    /** A 27-slot chest menu over {@code container}. */
    public static ChestMenu threeRows(int containerId, Inventory inventory, Container container) {
        return new ChestMenu(GENERIC_9X3, containerId, inventory, container, 3);
    }

    /** Container slots go to the player's inventory, the player's go into the container. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        int own = containerRows * 9;
        boolean moved = index < own ? moveItemStackTo(stack, own, slots.size(), true) : moveItemStackTo(stack, 0, own, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return container.stillValid(player);
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        container.stopOpen(player);
    }
}
