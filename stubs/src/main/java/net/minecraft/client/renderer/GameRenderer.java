// Stand-in for Minecraft's GameRenderer; the real class ships with the game.
package net.minecraft.client.renderer;

import net.minecraft.client.Camera;

/** Renders frames; here it holds the level lightmap and the camera. */
public class GameRenderer {
    private final Lightmap levelLightmap = new Lightmap();
    private final Camera mainCamera = new Camera();

    public Camera getMainCamera() {
        return mainCamera;
    }

    public Lightmap levelLightmap() {
        return levelLightmap;
    }
}
