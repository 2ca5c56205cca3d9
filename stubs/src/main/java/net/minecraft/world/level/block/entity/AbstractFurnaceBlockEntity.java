// Stand-in for Minecraft's AbstractFurnaceBlockEntity; the real class ships with the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** A furnace's input, fuel and result slots (0, 1 and 2). */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    public static final int SLOT_INPUT = 0;
    public static final int SLOT_FUEL = 1;
    public static final int SLOT_RESULT = 2;
    /** Fuel ticks left, the current item's cooking progress and its total; read by the mod through an access transformer. */
    public int litTimeRemaining;
    public int cookingTimer;
    public int cookingTotalTime;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state, 3);
    }

    /** The slots a hopper on this face reaches: the input from above, result and fuel from below, fuel from the sides. */
    public int[] getSlotsForFace(net.minecraft.core.Direction side) {
        return switch (side) {
            case UP -> new int[] {SLOT_INPUT};
            case DOWN -> new int[] {SLOT_RESULT, SLOT_FUEL};
            default -> new int[] {SLOT_FUEL};
        };
    }
}
