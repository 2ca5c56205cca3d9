// Stand-in for Minecraft's ModelLayerLocation; the real record ships with the game.
package net.minecraft.client.model.geom;

import net.minecraft.resources.Identifier;

/** Names one layer of an entity model, e.g. {@code singulo:cargo_drone#main}. */
public record ModelLayerLocation(Identifier model, String layer) {
    @Override
    public String toString() {
        return model + "#" + layer;
    }
}
