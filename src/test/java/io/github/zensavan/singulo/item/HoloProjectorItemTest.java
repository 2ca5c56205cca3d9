/*
 * Builds part of a cooling tower layout and checks the projector's shortfall: how many of a block
 * the structure wants and how many are missing, and how many positions hold something where air is
 * required.
 */
package io.github.zensavan.singulo.item;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.multiblock.Blueprints;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The projector counts what a structure lacks: each block wanted and missing, and what stands in the way. */
class HoloProjectorItemTest {
    @Test
    void shortfallCountsMissingAndBlockingBlocks() {
        ServerLevel level = Launcher.startForTests();
        Blueprints.Kind kind = Blueprints.Kind.COOLING_TOWER;
        BlockPos controller = new BlockPos(-1200, 70, -1200);
        Map<BlockPos, BlockState> layout = Blueprints.layout(kind, controller, Direction.NORTH, 5);
        // The loop keeps the last air position and the last non-air part it sees, skipping the
        // controller.
        BlockPos part = null;
        BlockPos hollow = null;
        BlockState casing = null;
        for (Map.Entry<BlockPos, BlockState> entry : layout.entrySet()) {
            if (entry.getKey().equals(controller)) continue;
            if (entry.getValue().isAir()) {
                hollow = entry.getKey();
            } else {
                part = entry.getKey();
                casing = entry.getValue();
            }
        }
        // The expected wanted count is every non-air part except the controller, so the assertion
        // below holds only if all of them are casing's block; with 40 parts and one placed, it
        // expects {40, 39}.
        int parts = (int) layout.entrySet().stream()
                .filter(entry -> !entry.getKey().equals(controller) && !entry.getValue().isAir()).count();

        // One part in place, and stone where the shaft must stay open.
        level.setBlockAndUpdate(part, casing);
        // Stone fills one position the layout needs to be air, which is counted as the single
        // blocking block.
        level.setBlockAndUpdate(hollow, Blocks.STONE.defaultBlockState());
        HoloProjectorItem.Shortfall shortfall = HoloProjectorItem.shortfall(level, kind, controller, Direction.NORTH, 5);

        assertArrayEquals(new int[] {parts, parts - 1}, shortfall.counts().get(casing.getBlock()));
        assertEquals(1, shortfall.blocking());
    }
}
