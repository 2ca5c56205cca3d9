package io.github.zensavan.singulo.forgecompat;

import javax.annotation.Nullable;

import net.minecraft.client.Minecraft;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

/**
 * Looks up a block entity's render bounding box from its renderer, when the
 * renderer implements this package's {@link BlockEntityRenderer}.
 */
public final class RenderBounds {

    private RenderBounds() {}

    /**
     * The renderer's own bounding box for {@code be}, or {@code null} when not
     * on a client level or the renderer declares no bounds.
     */
    @Nullable
    public static AABB of(BlockEntity be) {
        // A null level or a server-side level returns null, because the render dispatcher exists
        // only on the client.
        if (be.getLevel() == null || !be.getLevel().isClientSide) {
            return null;
        }
        net.minecraft.client.renderer.blockentity.BlockEntityRenderer<BlockEntity> renderer =
                Minecraft.getInstance().getBlockEntityRenderDispatcher().getRenderer(be);
        // Renderers that do not implement this package's interface yield null, not a computed
        // default.
        return renderer instanceof BlockEntityRenderer bounded
                ? bounded.getRenderBoundingBox(be)
                : null;
    }
}
