/*
 * Checks `SideConfig` on its own, with no world. The tests cover how world directions map to faces
 * relative to the block, how a config survives its packed form, and which settings a new config
 * starts with.
 */
package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.core.Direction;

import org.junit.jupiter.api.Test;

/** The side rules that auto-eject and the side payload rest on. */
class SideConfigTest {
    @Test
    void facesTurnWithTheBlock() {
        // For each horizontal facing, every one of the six directions converts to a face and back
        // to itself, so the mapping is one-to-one.
        for (Direction facing : new Direction[] {Direction.NORTH, Direction.EAST, Direction.SOUTH, Direction.WEST}) {
            for (Direction side : Direction.values()) {
                assertEquals(side, SideConfig.directionOf(facing, SideConfig.faceOf(facing, side)));
            }
        }
        // A block facing east has its front to the east, and up stays its top.
        assertEquals(SideConfig.Face.FRONT, SideConfig.faceOf(Direction.EAST, Direction.EAST));
        assertEquals(SideConfig.Face.TOP, SideConfig.faceOf(Direction.EAST, Direction.UP));
    }

    @Test
    void packedFormKeepsModesEjectAndMaster() {
        SideConfig sides = new SideConfig();
        // Mode 1 on `LEFT` is checked below to allow insert but not extract. Mode 0 on `BOTTOM` is
        // checked to refuse insert.
        sides.set(SideConfig.Face.LEFT, 1, true);
        sides.set(SideConfig.Face.BOTTOM, 0, false);
        sides.setEjectEnabled(true);
        SideConfig copy = new SideConfig();
        // A copy built from the packed value must pack back to the same value and keep every mode,
        // eject flag and master switch.
        copy.setPacked(sides.packed());
        assertEquals(sides.packed(), copy.packed());
        assertTrue(copy.ejectEnabled());
        // The static `eject` reads a face's flag straight from the packed value, without an
        // instance.
        assertTrue(SideConfig.eject(copy.packed(), SideConfig.Face.LEFT));
        assertTrue(copy.canInsert(SideConfig.Face.LEFT));
        assertFalse(copy.canExtract(SideConfig.Face.LEFT));
        assertFalse(copy.canInsert(SideConfig.Face.BOTTOM));
    }

    @Test
    void newConfigIsOpenBothWaysWithEjectOff() {
        // A new config allows insert and extract on every face, with per-face eject and the master
        // switch off.
        SideConfig sides = new SideConfig();
        for (SideConfig.Face face : SideConfig.Face.values()) {
            assertTrue(sides.canInsert(face) && sides.canExtract(face));
            assertFalse(sides.eject(face));
        }
        assertFalse(sides.ejectEnabled());
    }
}
