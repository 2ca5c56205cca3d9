// Stand-in for Minecraft's CameraRenderState; the real class ships with the game.
package net.minecraft.client.renderer.state.level;

import net.minecraft.world.phys.Vec3;

/** The camera as captured for a frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
}
