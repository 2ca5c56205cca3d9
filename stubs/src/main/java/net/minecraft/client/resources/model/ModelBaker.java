// Stand-in for Minecraft's ModelBaker; the real interface ships with the game.
package net.minecraft.client.resources.model;

import net.minecraft.client.resources.model.geometry.BakedQuad;

import org.joml.Vector3fc;

/** Bakes models; its interner shares equal vectors and materials between quads. */
public interface ModelBaker {
    /** Returns a shared instance equal to each value given. */
    interface Interner {
        Vector3fc vector(Vector3fc value);

        BakedQuad.MaterialInfo materialInfo(BakedQuad.MaterialInfo info);
    }
}
