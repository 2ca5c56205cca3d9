/*
 * A block that renders nothing and has an empty collision shape, so it exists only to host a
 * RogueBlackHoleBlockEntity holding the hole's data.
 */
package io.github.zensavan.singulo.reactor;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The cell a rogue black hole occupies: nothing to stand on, only its block entity's mass. */
public class RogueBlackHoleBlock extends BaseEntityBlock {
    /**
     * Built by simpleCodec from the block properties alone, because the block keeps no state of
     * its own.
     */
    public static final MapCodec<RogueBlackHoleBlock> CODEC = simpleCodec(RogueBlackHoleBlock::new);

    public RogueBlackHoleBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        return CODEC;
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.INVISIBLE;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With an empty shape, nothing collides with the cell.
        return Shapes.empty();
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each placed block gets a fresh entity whose mass and age stay at zero until setCore is
        // called.
        return new RogueBlackHoleBlockEntity(pos, state);
    }
}
