package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.item.UsesHelper;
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

/**
 * A recipe machine's menu. Menu slot indices are the machine's slot indices; the 36 player slots
 * follow them, then on the precision assembler the 21 board cells, and last the upgrade slots
 * (capacity, overclock and on the precision assembler stock) in the screen's upgrade tab.
 */
public class MachineMenu extends AbstractContainerMenu {
    /** Synced values: progress, run time, energy, capacity, status, packed sides, selected recipe index + 1 at 11. */
    public static final int D_PROGRESS = 0, D_TIME = 1, D_ENERGY = 2, D_CAPACITY = 3, D_STATUS = 4, D_SIDES = 5,
            D_SELECTED = 11, COUNT = 12;

    private final MachineBlockEntity machine;
    private final SyncedInts data;
    private final int boardStart;

    public MachineMenu(int id, Inventory inventory, MachineBlockEntity machine) {
        super(SinguloMenus.MACHINE.get(), id);
        this.machine = machine;
        MachineType type = machine.type();
        int height = height();
        for (int slot = 0; slot < type.itemSlots(); slot++) {
            boolean output = slot >= type.outputSlot();
            addSlot(new NotifyingItemSlot(machine.items(), slot, 8 + (slot % 9) * 18, 18 + (slot / 9) * 18) {
                @Override
                public boolean mayPlace(ItemStack stack) {
                    // Products only come from the machine.
                    return !output && super.mayPlace(stack);
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + row * 9 + 9, 8 + col * 18, GuiFrame.inventoryY(height) + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) {
            addSlot(new Slot(inventory, col, 8 + col * 18, GuiFrame.hotbarY(height)));
        }
        boardStart = slots.size();
        IItemHandler grid = machine.assemblyGrid();
        for (int cell = 0; cell < grid.getSlots(); cell++) {
            // The board's three rows lie under the machine's own row.
            addSlot(new NotifyingItemSlot(grid, cell, 8 + (cell % 7) * 18, 36 + (cell / 7) * 18) {
                @Override
                public int getMaxStackSize(ItemStack stack) {
                    // The cell's cap under the stock upgrades, which may pass the item's own stack size.
                    return AssemblyGrid.limit(stack, machine.upgrades().getStackInSlot(MachineBlockEntity.UPGRADE_STOCK));
                }
            });
        }
        IItemHandler upgrades = machine.upgrades();
        for (int slot = 0; slot < upgrades.getSlots(); slot++) {
            addSlot(new NotifyingItemSlot(upgrades, slot, GuiFrame.railSlotX(176),
                    GuiFrame.railSlotY(GuiFrame.RAIL_UPGRADE) + slot * 18));
        }
        this.data = machine.getLevel() == null || machine.getLevel().isClientSide()
                ? SyncedInts.client(COUNT)
                : SyncedInts.server(COUNT, this::read);
        addDataSlots(data);
    }

    /** Client side: the menu reads the machine the server named by position. */
    public static MachineMenu client(int id, Inventory inventory, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        return new MachineMenu(id, inventory, (MachineBlockEntity) inventory.player.level().getBlockEntity(pos));
    }

    private int read(int index) {
        return switch (index) {
            case D_PROGRESS -> machine.progress();
            case D_TIME -> machine.runTime();
            case D_ENERGY -> machine.energy().getEnergyStored();
            case D_CAPACITY -> machine.energy().getMaxEnergyStored();
            case D_STATUS -> machine.status().ordinal();
            case D_SIDES -> machine.itemSides().packed();
            // Read through the id, so the index follows a recipe reload.
            case D_SELECTED -> RecipeSelection.indexOf(machine.getLevel(), machine.type(), machine.selectedRecipe()) + 1;
            default -> 0;
        };
    }

    public int value(int index) {
        return data.getInt(index);
    }

    public BlockPos pos() {
        return machine.getBlockPos();
    }

    public MachineType type() {
        return machine.type();
    }

    /** The screen's image height: the precision assembler's board takes a row more, the player's inventory moves down. */
    public int height() {
        return machine.assemblyGrid().getSlots() > 0 ? 184 : 166;
    }

    public int playerSlotStart() {
        return machine.type().itemSlots();
    }

    /** The menu slot of a board cell. */
    public int assemblySlot(int cell) {
        return boardStart + cell;
    }

    /** The catalyst the machine has loaded, or empty. */
    public ItemStack loadedCatalyst() {
        return machine.magazine().loaded();
    }

    /** A copy of what a menu slot holds, for planning a recipe fill. */
    public ItemStack transferStack(int slot) {
        return getSlot(slot).getItem().copy();
    }

    /** Writes a planned stack into a menu slot. */
    public void setTransferStack(int slot, ItemStack stack) {
        getSlot(slot).set(stack);
    }

    /** How many of the stack the slot takes: one original, else the slot's limit. */
    public int stackLimit(int slot, ItemStack stack) {
        return UsesHelper.hasUses(stack) ? 1 : getSlot(slot).getMaxStackSize(stack);
    }

    /** Button 100 + i pins selectable recipe i; button 99 (index -1) clears the pin, back to automatic choice. */
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id >= 99 && machine.getLevel() != null) {
            machine.selectRecipe(id - 100);
            return true;
        }
        return false;
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) {
            return ItemStack.EMPTY;
        }
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        int player0 = playerSlotStart();
        if (index < player0 || index >= boardStart) {
            if (!moveItemStackTo(stack, player0, boardStart, true)) {
                return ItemStack.EMPTY;
            }
        } else if (UsesHelper.hasUses(stack)) {
            // An original goes in alone: one item into the first input that takes it.
            ItemStack one = stack.copyWithCount(1);
            if (!moveItemStackTo(one, 0, machine.type().outputSlot(), false)) {
                return ItemStack.EMPTY;
            }
            stack.shrink(1);
        } else if (!moveItemStackTo(stack, 0, machine.type().outputSlot(), false)) {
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
        return !machine.isRemoved() && Blueprints.withinMenuReach(player, pos());
    }
}
