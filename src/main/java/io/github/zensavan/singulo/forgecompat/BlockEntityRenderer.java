/*
 * Vanilla block-entity renderer interface with an added bounding-box hook, whose default returns
 * null unless an implementation overrides it.
 */
package io.github.zensavan.singulo.forgecompat;

import javax.annotation.Nullable;

import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;

public interface BlockEntityRenderer<T extends BlockEntity>
        extends net.minecraft.client.renderer.blockentity.BlockEntityRenderer<T> {
    @Nullable
    default AABB getRenderBoundingBox(T be) {
        return null;
    }
}
