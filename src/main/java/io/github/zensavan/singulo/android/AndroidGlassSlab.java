/*
 * Slab collision and pathfinding depend on whether the entity is a RuinAndroid and on the gate
 * flag of the base block. The flag and the android test are both taken from the static helpers in
 * AndroidGlassStairs. On the blocked side the slab keeps the shape and path type inherited from
 * GlassJoin.Slab; on the open side it is empty and OPEN.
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
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Slab half of {@link AndroidGlassBlock}'s gate behaviour: the solid side
 * follows the base block's gate.
 */
public class AndroidGlassSlab extends GlassJoin.Slab {

    public AndroidGlassSlab(Supplier<Block> base, BlockBehaviour.Properties properties) {
        super(base, properties);
    }

    /**
     * The flag is read from base() on every call. A base that is not an AndroidGlassBlock gives
     * false, so the slab acts as a plain wall.
     */
    boolean gate() {
        return AndroidGlassStairs.gate(base());
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // With a gate base (true), an android gives true != true, which is false, so the shape is
        // empty. A zombie gives false != true, so it gets the inherited slab shape.
        return AndroidGlassStairs.android(context) != gate() ? super.getCollisionShape(state, level, pos, context) : Shapes.empty();
    }

    /** Pathfinding follows the same side rule as the collision shape. */
    @Override
    public @Nullable PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @Nullable Mob mob) {
        return (mob instanceof RuinAndroid) != gate() ? super.getBlockPathType(state, level, pos, mob) : PathType.OPEN;
    }
}
