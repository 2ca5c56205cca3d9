package io.github.zensavan.singulo.multiblock;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

class ShapeSpecTest {
    /** Two 5-wide towers five blocks apart: their facing side walls must share a face. */
    @Test
    void sideWallsOfNeighbouringTowersTouch() {
        ShapeSpec spec = new ShapeSpec(new String[][] {{"HHCHH", "HHHHH", "HHHHH"}}, Map.of());
        BlockPos a = new BlockPos(2, 1, 1);
        BlockPos left = spec.pos(a, Direction.SOUTH, 0, 0, 2);
        BlockPos right = spec.pos(a.east(5), Direction.SOUTH, 4, 0, 2);
        assertEquals(1, left.distManhattan(right));
        // The structure extends toward its back, and the controller cell maps to itself.
        assertEquals(a.south(2), spec.pos(a, Direction.SOUTH, 2, 0, 2));
        assertEquals(a, spec.pos(a, Direction.SOUTH, 2, 0, 0));
    }
}
