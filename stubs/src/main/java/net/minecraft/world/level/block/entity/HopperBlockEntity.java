// Stand-in for Minecraft's HopperBlockEntity; the real class ships with the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** A hopper's 5 slots. */
public class HopperBlockEntity extends RandomizableContainerBlockEntity {
    public HopperBlockEntity(BlockPos pos, BlockState state) {
        super(BlockEntityType.HOPPER, pos, state, 5);
    }

    /** Ticks until the next move; a hopper waits 8 ticks after each item it moved. */
    private int cooldown;

    /**
     * Each tick: unless powered (or cooling down), the hopper pushes one item into the item handler
     * of the block it faces, through that block's facing side, then takes one item from the item
     * handler of the block above, through that block's bottom face, into its own slots.
     */
    public static void pushItemsTick(Level level, BlockPos pos, BlockState state, HopperBlockEntity hopper) {
        if (--hopper.cooldown > 0 || level.hasNeighborSignal(pos)) return;
        if (hopper.push(level, pos, state)) hopper.cooldown = 8;
        net.neoforged.neoforge.items.IItemHandler above = level.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos.above(), Direction.DOWN);
        if (above == null) return;
        for (int slot = 0; slot < above.getSlots(); slot++) {
            ItemStack offered = above.extractItem(slot, 1, true);
            if (offered.isEmpty()) continue;
            int into = hopper.roomFor(offered);
            if (into < 0) continue;
            ItemStack taken = above.extractItem(slot, 1, false);
            ItemStack there = hopper.getItem(into);
            hopper.setItem(into, there.isEmpty() ? taken : there.copyWithCount(there.getCount() + taken.getCount()));
            hopper.cooldown = 8;
            return;
        }
    }

    /** Moves one item of the first stack the faced block's handler takes; true when one moved. */
    private boolean push(Level level, BlockPos pos, BlockState state) {
        Direction facing = state.hasProperty(net.minecraft.world.level.block.HopperBlock.FACING)
                ? state.getValue(net.minecraft.world.level.block.HopperBlock.FACING) : Direction.DOWN;
        net.neoforged.neoforge.items.IItemHandler target = level.getCapability(
                net.neoforged.neoforge.capabilities.Capabilities.ItemHandler.BLOCK, pos.relative(facing), facing.getOpposite());
        if (target == null) return false;
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack stack = getItem(slot);
            if (stack.isEmpty()) continue;
            for (int into = 0; into < target.getSlots(); into++) {
                if (!target.insertItem(into, stack.copyWithCount(1), false).isEmpty()) continue;
                removeItem(slot, 1);
                return true;
            }
        }
        return false;
    }

    /** The first slot that takes one more of the stack, or -1. */
    private int roomFor(ItemStack stack) {
        for (int slot = 0; slot < getContainerSize(); slot++) {
            ItemStack there = getItem(slot);
            if (there.isEmpty() || ItemStack.isSameItemSameComponents(there, stack) && there.getCount() < there.getMaxStackSize()) {
                return slot;
            }
        }
        return -1;
    }
}
