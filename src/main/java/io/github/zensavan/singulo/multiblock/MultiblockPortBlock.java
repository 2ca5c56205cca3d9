/*
 * Defines the port block for shaped structures. It declares itself a multiblock part with the port
 * role, renders as a normal block model, and creates a MultiblockPortBlockEntity for each placed
 * block. It gives that entity a ticker on the server only, so pushing outputs and relinking never
 * run on clients.
 */
package io.github.zensavan.singulo.multiblock;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The port block of shaped structures: it may stand in any hull cell, and its
 * {@link MultiblockPortBlockEntity} ticks on the server to eject the controller's outputs.
 */
public class MultiblockPortBlock extends BaseEntityBlock implements MultiblockPart {
    public MultiblockPortBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    public Role role() {
        // ShapeSpec.isPort checks for this role, so the block fits PART cells, gets collected as a
        // port, and is rejected in PANEL cells.
        return Role.MULTIBLOCK_PORT;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return simpleCodec(MultiblockPortBlock::new);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new MultiblockPortBlockEntity(pos, state);
    }

    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // createTickerHelper returns null unless the given type is MULTIBLOCK_PORT, so only this
        // port's own entity type gets serverTick.
        return level.isClientSide() ? null
                : createTickerHelper(type, SinguloBlockEntities.MULTIBLOCK_PORT.get(), MultiblockPortBlockEntity::serverTick);
    }
}
