// Stand-in for Minecraft's TextureSlots; the real class ships with the game.
package net.minecraft.client.resources.model;

import java.util.Map;

import net.minecraft.client.resources.model.sprite.Material;

/** A model's textures by slot name ({@code #layer0}, {@code #side}...). */
public record TextureSlots(Map<String, Material> slots) {
    public static final TextureSlots EMPTY = new TextureSlots(Map.of());
}
