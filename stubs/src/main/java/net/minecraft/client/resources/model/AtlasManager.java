// Stand-in for Minecraft's AtlasManager; the real class ships with the game.
package net.minecraft.client.resources.model;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;

/**
 * Looks sprites up in the atlases. No textures are stitched here, so every sprite spans its whole
 * atlas; a sprite is made once per id and then shared.
 */
public class AtlasManager {
    private final Map<SpriteId, TextureAtlasSprite> sprites = new ConcurrentHashMap<>();

    public TextureAtlasSprite get(SpriteId id) {
        return sprites.computeIfAbsent(id, key ->
                new TextureAtlasSprite(key.atlasLocation(), key.texture(), 0.0F, 0.0F, 1.0F, 1.0F));
    }
}
