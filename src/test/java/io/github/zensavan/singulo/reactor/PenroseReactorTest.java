package io.github.zensavan.singulo.reactor;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** The reactor's physics: accretion efficiency by spin, and the pull towards the hole. */
class PenroseReactorTest {
    /** A still hole releases 1 - sqrt(8/9) of the mass-energy, a maximally spinning one 1 - sqrt(1/3). */
    @Test
    void efficiencyGrowsFromStillToMaximalSpin() {
        assertEquals(1 - Math.sqrt(8.0 / 9.0), PenroseReactorBlockEntity.efficiency(0.0), 1e-9);
        assertEquals(1 - Math.sqrt(1.0 / 3.0), PenroseReactorBlockEntity.efficiency(1.0), 1e-9);
        assertTrue(PenroseReactorBlockEntity.efficiency(0.5) > PenroseReactorBlockEntity.efficiency(0.0));
    }

    /** Inside the ring the pull is stronger than outside it, it points at the centre, and at the centre there is none. */
    @Test
    void pullPointsAtTheHoleAndIsStrongerInsideTheRing() {
        Vec3 center = new Vec3(0, 64, 0);
        Vec3 inside = PenroseReactorBlockEntity.pulledVelocity(Vec3.ZERO, new Vec3(2, 64, 0), center, 4.5, 1.0);
        Vec3 outside = PenroseReactorBlockEntity.pulledVelocity(Vec3.ZERO, new Vec3(9, 64, 0), center, 4.5, 1.0);

        assertTrue(inside.x < 0 && inside.y == 0 && inside.z == 0);
        assertTrue(-inside.x > -outside.x);
        assertNull(PenroseReactorBlockEntity.pulledVelocity(Vec3.ZERO, center, center, 4.5, 1.0));
    }
}
