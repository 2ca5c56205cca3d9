// Stand-in for Minecraft's FlowingFluid; the real class ships with the game.
package net.minecraft.world.level.material;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.neoforged.neoforge.fluids.FluidType;

/**
 * A fluid with a still source and a flowing form. The stand-in keeps one class for both: the
 * source state has {@code LEVEL} 8.
 */
public class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BooleanProperty.create("falling");
    public static final IntegerProperty LEVEL = IntegerProperty.create("level", 1, 8);

    private final FluidType type;
    private final java.util.function.Supplier<Block> block;

    public FlowingFluid(FluidType type, java.util.function.Supplier<Block> block) {
        this.type = type;
        this.block = block;
        registerDefaultState(stateDefinition.any().setValue(LEVEL, 8).setValue(FALLING, false));
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING, LEVEL);
    }

    @Override
    public FluidType getFluidType() {
        return type;
    }

    public FluidState getSource(boolean falling) {
        return defaultFluidState().setValue(LEVEL, 8).setValue(FALLING, falling);
    }

    @Override
    protected boolean isSource(FluidState state) {
        return state.getValue(LEVEL) == 8;
    }

    @Override
    protected int getAmount(FluidState state) {
        return state.getValue(LEVEL);
    }

    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        // Flowing states give air in this stub; Minecraft instead returns the fluid's own block
        // with its level set from the amount.
        return isSource(state) ? block.get().defaultBlockState() : net.minecraft.world.level.block.Blocks.AIR.defaultBlockState();
    }
}
