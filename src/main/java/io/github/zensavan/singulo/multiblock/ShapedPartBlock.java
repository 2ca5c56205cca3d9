/*
 * Defines a part block that keeps PartBlock's role handling but replaces the outline with a fixed
 * VoxelShape given at construction. The shape is held per instance and reused for every placed
 * copy.
 */
package io.github.zensavan.singulo.multiblock;

import com.mojang.serialization.MapCodec;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A part with a custom shape. */
public class ShapedPartBlock extends PartBlock {
    private final VoxelShape shape;

    public ShapedPartBlock(BlockBehaviour.Properties props, Role role, VoxelShape shape) {
        super(props, role);
        this.shape = shape;
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        // The codec rebuilds from properties only, so it reuses both this instance's role and its
        // shape.
        return simpleCodec(p -> new ShapedPartBlock(p, role(), shape));
    }

    @Override
    protected VoxelShape getShape(
            BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The same shape is returned whatever the state, position or collision context.
        return shape;
    }
}
