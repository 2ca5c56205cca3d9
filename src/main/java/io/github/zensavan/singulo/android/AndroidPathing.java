package io.github.zensavan.singulo.android;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.MoveControl;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.PathNavigationRegion;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.level.pathfinder.PathfindingContext;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Pathing helpers for the android's gated glass blocks: an open gate is
 * walkable ({@code OPEN}), a shut one is a wall ({@code BLOCKED}).
 */
final class AndroidPathing {
    private AndroidPathing() {}

    /** A pathfinding context that takes the path type of gated glass blocks
     * from their gate, and everything else from vanilla. */
    static PathfindingContext context(PathNavigationRegion region, Mob mob) {
        // One mutable position is kept per context and reused for every lookup.
        return new PathfindingContext(region, mob) {
            private final BlockPos.MutableBlockPos at = new BlockPos.MutableBlockPos();

            @Override public PathType getPathTypeFromState(int x, int y, int z) {
                PathType gate = glass(getBlockState(at.set(x, y, z)));
                return gate != null ? gate : super.getPathTypeFromState(x, y, z);
            }
        };
    }

    /** The gated glass path type: open for an open gate, blocked for a shut
     * one — null for blocks that aren't gated glass. */
    static @Nullable PathType glass(BlockState state) {
        Block block = state.getBlock();
        if (block instanceof AndroidGlassBlock g) return g.gate() ? PathType.OPEN : PathType.BLOCKED;
        // The cast to Object keeps this test compiling even if the compiler cannot relate
        // AndroidGlassStairs's declared type to Block.
        if ((Object) block instanceof AndroidGlassStairs st) return st.gate() ? PathType.OPEN : PathType.BLOCKED;
        if (block instanceof AndroidGlassSlab sl) return sl.gate() ? PathType.OPEN : PathType.BLOCKED;
        return null;
    }

    /** Whether the block at pos has a collision shape for this entity. */
    static boolean blocks(BlockGetter level, BlockPos pos, Entity entity) {
        return !level.getBlockState(pos).getCollisionShape(level, pos,
                CollisionContext.of(entity)).isEmpty();
    }

    /** The floor height under pos when the block below is gated glass: its
     * collision top for this mob. NaN for ordinary floors. */
    static double floorLevel(BlockGetter level, BlockPos pos, Mob mob) {
        BlockPos below = pos.below();
        BlockState state = level.getBlockState(below);
        // NaN compares false with everything, so callers have to test for it with isNaN.
        if (glass(state) == null) return Double.NaN;
        VoxelShape shape = state.getCollisionShape(level, below,
                CollisionContext.of(mob));
        // Example: gated glass below at y 63 with a collision top of 0.5 gives 63.5; an empty
        // shape, as for an open gate, gives 63.
        return below.getY() + (shape.isEmpty() ? 0 : shape.max(Direction.Axis.Y));
    }

    /** Move control that steers itself while standing in gated glass: it
     * turns and sets speed toward the wanted spot, and jumps when the target
     * is too high or the block's collision top is above the feet (doors and
     * fences excepted). Elsewhere the vanilla control runs. */
    static final class Move extends MoveControl {
        Move(Mob mob) {
            super(mob);
        }

        @Override public void tick() {
            BlockPos pos = mob.blockPosition();
            BlockState state = mob.level().getBlockState(pos);
            if (operation == Operation.MOVE_TO && glass(state) != null) {
                // WAIT is set first so each MOVE_TO is used once; the move has to be asked for
                // again next tick.
                operation = Operation.WAIT;
                double dx = wantedX - mob.getX(), dz = wantedZ - mob.getZ(),
                        dy = wantedY - mob.getY();
                // A squared distance of about 2.5e-7 is roughly 0.0005 blocks; closer than that
                // the mob stops instead of turning toward noise.
                if (dx * dx + dy * dy + dz * dz < 2.5000003E-7F) {
                    mob.setZza(0.0F);
                    return;
                }
                // atan2 measures from +X, while yaw 0 faces +Z, hence the 90 degree shift; a
                // target straight along +Z gives atan2 90 and yaw 0.
                float yaw = (float)(Mth.atan2(dz, dx) * 180.0F / Mth.PI) - 90.0F;
                // Turns at most 90 degrees per tick.
                mob.setYRot(rotlerp(mob.getYRot(), yaw, 90.0F));
                mob.setSpeed((float)(speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
                VoxelShape shape = state.getCollisionShape(
                        mob.level(), pos, CollisionContext.of(mob));
                // && binds before ||: jump when the target is above step height yet horizontally
                // close, or when the block's collision top is above the feet and it isn't a door
                // or fence.
                if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth())
                        || !shape.isEmpty() && mob.getY() < shape.max(Direction.Axis.Y) + pos.getY()
                        && !state.is(BlockTags.DOORS) && !state.is(BlockTags.FENCES)) {
                    mob.getJumpControl().jump();
                    operation = Operation.JUMPING;
                }
            } else {
                super.tick();
            }
        }
    }
}
