package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A ceiling panel that casts artificial sunlight ({@link RayleighSky}) below it while LIT. A made
 * panel is lit by the power it receives; the lab's own panels ({@link #lab()}) follow the
 * facility's power through {@link LabPower} instead.
 */
public class RayleighPanelBlock extends BaseEntityBlock {
    /** Whether the panel is shining. */
    public static final BooleanProperty LIT = BlockStateProperties.LIT;

    private final boolean lab;

    public RayleighPanelBlock(BlockBehaviour.Properties properties, boolean lab) {
        super(properties);
        this.lab = lab;
        registerDefaultState(stateDefinition.any().setValue(LIT, false));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(properties -> new RayleighPanelBlock(properties, lab));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(LIT);
    }

    /** Whether this is the lab's fixed panel rather than a crafted one. */
    public boolean lab() {
        return lab;
    }

    /** Whether the neighbour on {@code side} is the same panel, so the two draw as one surface. */
    public boolean connects(Level level, BlockPos pos, Direction side) {
        return level.getBlockState(pos.relative(side)).is(this);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new RayleighPanelBlockEntity(pos, state);
    }
}
