// Stand-in for Minecraft's SpriteId; the real record ships with the game.
package net.minecraft.client.resources.model.sprite;

import net.minecraft.resources.Identifier;

/** A texture named within an atlas. */
public record SpriteId(Identifier atlasLocation, Identifier texture) {
}
