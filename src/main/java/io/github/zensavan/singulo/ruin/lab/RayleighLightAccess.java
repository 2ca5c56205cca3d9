package io.github.zensavan.singulo.ruin.lab;

import net.minecraft.world.level.Level;

/**
 * Exposes the level an implementing object belongs to.
 */
public interface RayleighLightAccess {
    /**
     * Must return the level the implementing object belongs to.
     */
    Level singulo$level();
}
