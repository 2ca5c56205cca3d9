// Stand-in for Minecraft's Material; the real record ships with the game.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.Identifier;

/** A texture a model refers to; {@link Baked} is the same with its atlas sprite resolved. */
public record Material(Identifier sprite) {
    /** The resolved form: the sprite to draw with. */
    public record Baked(TextureAtlasSprite sprite) {
    }
}
