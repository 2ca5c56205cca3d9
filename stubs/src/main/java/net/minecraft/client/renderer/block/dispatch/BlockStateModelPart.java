// Stand-in for Minecraft's BlockStateModelPart; the real interface ships with the game.
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.client.resources.model.sprite.Material;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

/** One part of a block model: its quads per face (null for the unculled ones). */
public interface BlockStateModelPart {
    List<BakedQuad> getQuads(@Nullable Direction side);

    boolean useAmbientOcclusion();

    Material.Baked particleMaterial();

    int materialFlags();
}
