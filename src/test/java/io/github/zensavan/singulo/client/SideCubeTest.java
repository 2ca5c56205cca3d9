/*
 * Checks SideCube's face picking and rotation without a world. visible gives the quads drawn for
 * the cube centred at (100, 100) with size 13, pick maps a pointer position to the face of the
 * quad under it, and rotate turns the cube, which changes the faces visible later.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import io.github.zensavan.singulo.machine.SideConfig;

import java.util.List;

import org.junit.jupiter.api.Test;

class SideCubeTest {
    /** A click picks the visible face under it; half a turn shows the back instead of the front. */
    @Test
    void picksTheFaceUnderThePointerAndTurnsWithDrags() {
        SideCube cube = new SideCube();
        // Both sides of the comparison are sorted, so the order visible returns the faces in does
        // not matter.
        List<SideCube.Quad> quads = cube.visible(100, 100, 13);
        assertEquals(List.of(SideConfig.Face.FRONT, SideConfig.Face.LEFT, SideConfig.Face.TOP).stream().sorted().toList(),
                quads.stream().map(SideCube.Quad::face).sorted().toList());
        SideCube.Quad front = quads.stream().filter(q -> q.face() == SideConfig.Face.FRONT).findFirst().orElseThrow();
        // The average of a quad's four corners lies inside that quad, so picking there returns
        // FRONT.
        assertEquals(SideConfig.Face.FRONT, cube.pick(quads, centre(front.xs()), centre(front.ys())));
        // No quad covers (0, 0), far from the cube at (100, 100), so pick returns null.
        assertNull(cube.pick(quads, 0, 0));

        // The first argument is π / 0.02, about 157.08, and the second is 0; after it BACK and
        // RIGHT take the places of FRONT and LEFT, while TOP stays.
        cube.rotate(Math.PI / 0.02, 0);
        assertEquals(List.of(SideConfig.Face.BACK, SideConfig.Face.RIGHT, SideConfig.Face.TOP).stream().sorted().toList(),
                cube.visible(100, 100, 13).stream().map(SideCube.Quad::face).sorted().toList());
    }

    /**
     * Averages the four corner coordinates of a quad along one axis.
     */
    private static double centre(float[] values) {
        return (values[0] + values[1] + values[2] + values[3]) / 4.0;
    }
}
