// Stand-in for Minecraft's InventoryMenu; the real class ships with the game.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

/**
 * The player's own inventory screen: 41 slots, 0-26 main, 27-35 hotbar, 36-39 armour (head,
 * chest, legs, feet) and 40 the offhand.
 */
public class InventoryMenu extends AbstractContainerMenu {
    /** The armour slots in the menu's order, from menu slot 36 on. */
    private static final EquipmentSlot[] ARMOUR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    private static final int FIRST_ARMOUR = 36;
    private static final int OFFHAND = 40;
    private final Player owner;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.owner = owner;
        addStandardInventorySlots(inventory, 8, 84);
        for (int i = 0; i < ARMOUR.length; i++) {
            EquipmentSlot wear = ARMOUR[i];
            // An armour slot takes one item made to be worn there.
            addSlot(new Slot(inventory, Inventory.slotOf(wear), 8, 8 + i * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    return slotFor(stack) == wear;
                }

                @Override
                public int getMaxStackSize() {
                    return 1;
                }
            });
        }
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    /** Where the stack is worn: its equippable slot, or the main hand. */
    private static EquipmentSlot slotFor(ItemStack stack) {
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        return equippable != null ? equippable.slot() : EquipmentSlot.MAINHAND;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack original = stack.copy();
        EquipmentSlot wear = slotFor(stack);
        int armour = java.util.List.of(ARMOUR).indexOf(wear) + FIRST_ARMOUR;
        boolean moved;
        // Worn items go back to the inventory; an item made to be worn goes on if its slot is free.
        if (index >= FIRST_ARMOUR) moved = moveItemStackTo(stack, 0, FIRST_ARMOUR, false);
        else if (armour >= FIRST_ARMOUR && !slots.get(armour).hasItem()) moved = moveItemStackTo(stack, armour, armour + 1, false);
        else if (wear == EquipmentSlot.OFFHAND && !slots.get(OFFHAND).hasItem()) moved = moveItemStackTo(stack, OFFHAND, OFFHAND + 1, false);
        else moved = index < 27 ? moveItemStackTo(stack, 27, 36, false) : moveItemStackTo(stack, 0, 27, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return original;
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }
}
