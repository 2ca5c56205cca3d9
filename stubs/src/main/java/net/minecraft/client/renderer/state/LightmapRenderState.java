// Stand-in for Minecraft's LightmapRenderState; the real class ships with the game.
package net.minecraft.client.renderer.state;

import org.joml.Vector3f;

/** The inputs a lightmap is rendered from. */
public class LightmapRenderState {
    public boolean needsUpdate;
    public float blockFactor;
    public Vector3f blockLightTint = new Vector3f(1.0F);
    public float skyFactor;
    public Vector3f skyLightColor = new Vector3f(1.0F);
    public Vector3f ambientColor = new Vector3f();
    public float brightness;
    public float darknessEffectScale;
    public float nightVisionEffectIntensity;
    public Vector3f nightVisionColor = new Vector3f(1.0F);
    public float bossOverlayWorldDarkening;
}
