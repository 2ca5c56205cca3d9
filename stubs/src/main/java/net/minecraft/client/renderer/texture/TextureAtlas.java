// Stand-in for Minecraft's TextureAtlas; the real class ships with the game.
package net.minecraft.client.renderer.texture;

import net.minecraft.resources.Identifier;

/** A stitched texture sheet; here only the well-known atlas names. */
public class TextureAtlas {
    public static final Identifier LOCATION_BLOCKS = Identifier.withDefaultNamespace("textures/atlas/blocks.png");
}
