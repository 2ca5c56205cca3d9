package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Block;

/**
 * Builds structures for the game tests from the same blueprints the controllers check, so a test
 * stands up a formed multiblock in a few lines.
 */
public final class TestBuild {
    private TestBuild() {
    }

    /**
     * Places every block of the {@code size} structure of {@code kind} whose controller stands at
     * the test-relative {@code controller} and extends toward {@code back}.
     */
    public static void build(GameTestHelper h, Blueprints.Kind kind, BlockPos controller, Direction back, int size) {
        Blueprints.layout(kind, h.absolutePos(controller), back, size)
                .forEach((pos, state) -> h.getLevel().setBlock(pos, state, Block.UPDATE_ALL));
    }

    /**
     * Puts a multiblock port in the cell {@code (dx, dy, dz)} of that structure's blueprint and
     * returns its absolute position.
     */
    public static BlockPos port(GameTestHelper h, Blueprints.Kind kind, BlockPos controller, Direction back, int size,
            int dx, int dy, int dz) {
        BlockPos pos = kind.spec(size).pos(h.absolutePos(controller), back, dx, dy, dz);
        h.getLevel().setBlock(pos, SinguloBlocks.MULTIBLOCK_PORT.get().defaultBlockState(), Block.UPDATE_ALL);
        return pos;
    }
}
