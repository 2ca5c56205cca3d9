// Stand-in for Minecraft's ItemFeatureRenderer; the real class ships with the game.
package net.minecraft.client.renderer.feature;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Draws submitted items. */
public class ItemFeatureRenderer {
    /** The glint type drawn over a layer of the given type; the stand-in draws the glint with the same type. */
    public static RenderType getFoilRenderType(RenderType baseType, boolean sheeted) {
        return baseType;
    }
}
