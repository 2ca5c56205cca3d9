/*
 * Forge capability tagged with a compile-time context type C; only this package can create
 * instances.
 */
package io.github.zensavan.singulo.forgecompat;

import net.minecraftforge.common.capabilities.Capability;

public final class BlockCapability<T, C> {
    private final Capability<T> forge;

    BlockCapability(Capability<T> forge) {
        this.forge = forge;
    }

    public Capability<T> forge() {
        return forge;
    }
}
