// Stand-in for Minecraft's ItemTransforms; the real record ships with the game.
package net.minecraft.client.resources.model.cuboid;

import java.util.Map;

import net.minecraft.world.item.ItemDisplayContext;

/** A model's item transforms by display context; contexts not given have none. */
public record ItemTransforms(Map<ItemDisplayContext, ItemTransform> transforms) {
    public ItemTransform getTransform(ItemDisplayContext context) {
        return transforms.getOrDefault(context, ItemTransform.NO_TRANSFORM);
    }
}
