package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.world.entity.Entity;

/**
 * The plain look of the entities the tree has no renderer of their own for (the ruin bosses
 * without a model, their singularity and bolts, thrown debris and bombs): a soft glowing box the
 * size of the entity, so that the game can draw it and a player can see where it is.
 */
public class PlaceholderRenderer<T extends Entity> extends SnapshotEntityRenderer<T> {
    /** Colour of the box. */
    private static final int COLOR = 0xFFFFFF;
    /** Alpha of the box: see-through, so it hides nothing behind it. */
    private static final int ALPHA = 120;

    public PlaceholderRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void render(T entity, float yRot, float partialTick, PoseStack pose, MultiBufferSource buffers, int packedLight) {
        float half = entity.getBbWidth() / 2;
        FxDraw.box(pose, FxDraw.glow(buffers), -half, 0, -half, half, entity.getBbHeight(), half, packedLight, COLOR, ALPHA);
    }
}
