// Stand-in for Minecraft's SkyRenderState; the real class ships with the game.
package net.minecraft.client.renderer.state;

/** The sky as captured for one frame: how bright the stars are and how far they turned (radians). */
public class SkyRenderState {
    public float starBrightness;
    public float starAngle;
}
