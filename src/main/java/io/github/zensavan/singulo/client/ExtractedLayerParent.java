package io.github.zensavan.singulo.client;

import net.minecraft.world.entity.LivingEntity;

/** Read access to an entity model for render layers. */
interface ExtractedLayerParent<T extends LivingEntity, M extends ExtractedEntityModel<T>> {
    /**
     * The model the layers draw with.
     */
    M getModel();
}
