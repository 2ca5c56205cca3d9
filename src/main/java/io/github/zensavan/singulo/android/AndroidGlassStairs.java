/*
 * Stair collision and pathfinding follow the same android-versus-gate rule as AndroidGlassBlock.
 * The class also holds the static gate(Block) and android(CollisionContext) helpers that
 * AndroidGlassSlab calls, so changing either one changes both pieces. The blocked side keeps the
 * stair shape and path type from GlassJoin.Stairs instead of a full cube.
 */
package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.block.GlassJoin;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Stair half of {@link AndroidGlassBlock}'s gate behaviour, following the
 * base block's gate.
 */
public class AndroidGlassStairs extends GlassJoin.Stairs {

    public AndroidGlassStairs(Supplier<Block> base, BlockBehaviour.Properties properties) {
        super(base, properties);
    }

    boolean gate() {
        return gate(base());
    }

    /**
     * The pattern match fails for any other block type, and for null, so those bases count as
     * non-gate walls that block only androids.
     */
    static boolean gate(Block base) {
        return base instanceof AndroidGlassBlock g && g.gate();
    }

    /**
     * A context that is not an EntityCollisionContext, or whose entity is not a RuinAndroid, gives
     * false, so it is handled like any other mob.
     */
    static boolean android(CollisionContext context) {
        return context instanceof EntityCollisionContext ec && ec.getEntity() instanceof RuinAndroid;
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // For a non-gate base, an android gives true != false, so it meets the full stair shape
        // while other entities pass through.
        return android(context) != gate() ? super.getCollisionShape(state, level, pos, context) : Shapes.empty();
    }

    /** Pathfinding follows the same side rule as the collision shape. */
    @Override
    public @Nullable PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @Nullable Mob mob) {
        // A null mob fails the instanceof test and takes the same path as a non-android mob.
        return (mob instanceof RuinAndroid) != gate() ? super.getBlockPathType(state, level, pos, mob) : PathType.OPEN;
    }
}
