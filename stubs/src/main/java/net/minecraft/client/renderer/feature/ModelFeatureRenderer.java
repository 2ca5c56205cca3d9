// Stand-in for Minecraft's ModelFeatureRenderer; the real class ships with the game.
package net.minecraft.client.renderer.feature;

/** Draws submitted models. */
public class ModelFeatureRenderer {
    /** The block-breaking overlay drawn over a block entity: its stage and pose. */
    public record CrumblingOverlay(int progress, com.mojang.blaze3d.vertex.PoseStack.Pose cameraPose) {
    }
}
