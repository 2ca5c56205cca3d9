// Stand-in for Minecraft's EntityRenderDispatcher; the real class ships with the game.
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;

/** Finds the renderer for an entity; holds the camera entity renderers face. */
public class EntityRenderDispatcher {
    public Camera camera;

    public EntityRenderDispatcher(Camera camera) {
        this.camera = camera;
    }
}
