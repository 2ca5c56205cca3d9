/*
 * Lays out a generator block's input and output slots above the player's inventory, and syncs the
 * block's integer readings to the client through SyncedInts. The main constructor takes the real
 * item handler and data, while client() rebuilds the same slot order from the block position and
 * kind read from the buffer. Shift-clicks move stacks between the machine slots and the player
 * slots. The menu closes once the player leaves reach or the block entity at pos no longer
 * implements Owner.
 */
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

public class GeneratorSlotsMenu extends AbstractContainerMenu {
    public static final int KIND_TURBINE = 0, KIND_FUSION = 1;

    /**
     * Indices into the synced data; value(index) returns the one at that index.
     */
    public static final int D_HOT = 0, D_RATE_X100 = 1, D_ENERGY = 2, D_CAPACITY = 3,
            D_FLUID = 4, D_FLUID_CAP = 5, D_EXTRA = 6, D_STANDBY = 7, D_RATE_WHOLE = 8,
            D_RATE = 9, COUNT = 11;

    public static final int WIDTH = 176, HEIGHT = 166;
    public static final int IN_X = 134, IN_Y = 21, OUT_X = 134, OUT_Y = 51, INV_Y = 84;

    private final BlockPos pos;
    private final int kind;
    private final SyncedInts data;

    public GeneratorSlotsMenu(int id, Inventory inv, BlockPos pos, int kind, IItemHandler handler, SyncedInts data) {
        super(SinguloMenus.GENERATOR_SLOTS.get(), id);
        this.pos = pos;
        this.kind = kind;
        this.data = data;

        addSlot(new NotifyingItemSlot(handler, 0, IN_X, IN_Y));
        // Players can never place items into the output slot, so items only leave it.
        addSlot(new NotifyingItemSlot(handler, 1, OUT_X, OUT_Y) {
            @Override
            public boolean mayPlace(ItemStack stack) {
                return false;
            }
        });

        // Main inventory indices 9 to 35, in three rows 18 pixels apart; for example row 1, column
        // 2 is index 20, drawn at x 44, y 102.
        for (int row = 0; row < 3; row++)
            for (int col = 0; col < 9; col++)
                addSlot(new Slot(inv, col + row * 9 + 9, 8 + col * 18, INV_Y + row * 18));
        // Hotbar indices 0 to 8, drawn 58 pixels below the top of the main rows.
        for (int col = 0; col < 9; col++)
            addSlot(new Slot(inv, col, 8 + col * 18, INV_Y + 58));

        addDataSlots(data);
    }

    /** クライアント側コンストラクタ。 */
    public static GeneratorSlotsMenu client(int id, Inventory inv, RegistryFriendlyByteBuf buf) {
        BlockPos pos = buf.readBlockPos();
        int kind = buf.readVarInt();
        // The client gets an empty two-slot handler, and the menu's slot syncing fills in its
        // contents.
        return new GeneratorSlotsMenu(id, inv, pos, kind, new ItemStackHandler(2), SyncedInts.client(COUNT));
    }

    public int kind() { return kind; }
    /** D_RATE を優先し、0 なら D_RATE_X100 / 100 を使う。 */
    public double rate() {
        // A nonzero D_RATE wins. For example, D_RATE 0 with D_RATE_X100 250 gives 2.5.
        double r = data.getDouble(D_RATE);
        return (r != 0) ? r : data.getInt(D_RATE_X100) / 100.0;
    }
    public int value(int index) { return data.getInt(index); }

    public BlockPos pos() { return pos; }

    @Override
    public ItemStack quickMoveStack(Player player, int slotIndex) {
        Slot slot = this.slots.get(slotIndex);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack result = slot.getItem();
        ItemStack copy = result.copy();
        // Machine slots 0 and 1 go to the player slots, filled from the end. Player slots go only
        // into the input slot, and only if it accepts the stack.
        if (slotIndex < 2) {
            if (!this.moveItemStackTo(result, 2, this.slots.size(), true)) return ItemStack.EMPTY;
        } else {
            if (!this.slots.get(0).mayPlace(result) || !this.moveItemStackTo(result, 0, 1, false)) {
                return ItemStack.EMPTY;
            }
        }
        // moveItemStackTo shrinks result in place, so an empty result clears the source slot. The
        // returned copy holds the stack as it was before the move.
        if (result.isEmpty()) slot.setByPlayer(ItemStack.EMPTY); else slot.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        return Blueprints.withinMenuReach(player, pos)
                && player.level().getBlockEntity(pos) instanceof Owner;
    }

    /** スロットのあるブロックエンティティ (Menu→BE の解決用)。 */
    public interface Owner {
        SyncedInts slotsData();
    }
}
