// Stand-in for Minecraft's ResolvedModel; the real interface ships with the game.
package net.minecraft.client.resources.model;

import net.minecraft.client.renderer.block.dispatch.ModelState;
import net.minecraft.client.resources.model.cuboid.ItemTransforms;
import net.minecraft.client.resources.model.geometry.QuadCollection;

/** A model file with its parents resolved: textures, transforms and geometry of the top model. */
public interface ResolvedModel {
    TextureSlots getTopTextureSlots();

    ItemTransforms getTopTransforms();

    QuadCollection bakeTopGeometry(TextureSlots textures, ModelBaker baker, ModelState state);
}
