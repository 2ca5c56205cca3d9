// Stand-in for Minecraft's BlockGetter; the real interface ships with the game.
package net.minecraft.world.level;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/** Read access to blocks, block entities and fluids by position. */
public interface BlockGetter extends LevelHeightAccessor {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    @SuppressWarnings("unchecked")
    default <T extends BlockEntity> Optional<T> getBlockEntity(BlockPos pos, BlockEntityType<T> type) {
        BlockEntity be = getBlockEntity(pos);
        return be != null && be.getType() == type ? Optional.of((T) be) : Optional.empty();
    }

    /** NeoForge: the auxiliary light at a position, if this getter keeps any. */
    default net.neoforged.neoforge.common.world.@Nullable AuxiliaryLightManager getAuxLightManager(BlockPos pos) {
        return null;
    }

    /** NeoForge: the model data of the block entity at a position. */
    default net.neoforged.neoforge.model.data.ModelData getModelData(BlockPos pos) {
        BlockEntity be = getBlockEntity(pos);
        return be == null ? net.neoforged.neoforge.model.data.ModelData.EMPTY : be.getModelData();
    }

    default int getLightEmission(BlockPos pos) {
        return getBlockState(pos).getLightEmission(this, pos);
    }

    /**
     * Walks the blocks along the segment and returns the first shape (and, if asked, fluid) it
     * meets, or a miss at the end point.
     */
    default BlockHitResult clip(ClipContext context) {
        Vec3 from = context.getFrom();
        Vec3 to = context.getTo();
        Vec3 delta = to.subtract(from);
        double length = delta.length();
        BlockPos last = null;
        // Sampled at sixteen points a block, enough for the shapes blocks have.
        int steps = (int) Math.ceil(length * 16) + 1;
        for (int i = 0; i <= steps; i++) {
            Vec3 at = from.add(delta.scale(Math.min(1.0, (double) i / steps)));
            BlockPos pos = BlockPos.containing(at.x, at.y, at.z);
            if (pos.equals(last)) {
                continue;
            }
            last = pos;
            BlockState state = getBlockState(pos);
            VoxelShape shape = context.getBlockShape(state, this, pos);
            BlockHitResult hit = shape.isEmpty() ? null : shape.clip(from, to, pos);
            VoxelShape fluidShape = context.getFluidShape(getFluidState(pos), this, pos);
            BlockHitResult fluidHit = fluidShape.isEmpty() ? null : fluidShape.clip(from, to, pos);
            if (fluidHit != null && (hit == null
                    || fluidHit.getLocation().distanceToSqr(from) < hit.getLocation().distanceToSqr(from))) {
                hit = fluidHit;
            }
            if (hit != null) {
                return hit;
            }
        }
        Vec3 d = from.subtract(to);
        return BlockHitResult.miss(to, net.minecraft.core.Direction.getApproximateNearest(d.x, d.y, d.z),
                BlockPos.containing(to.x, to.y, to.z));
    }
}
