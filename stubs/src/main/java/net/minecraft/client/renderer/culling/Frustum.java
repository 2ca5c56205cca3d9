// Stand-in for Minecraft's Frustum; the real class ships with the game.
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** The visible volume; with no view set up here, every box counts as visible. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
