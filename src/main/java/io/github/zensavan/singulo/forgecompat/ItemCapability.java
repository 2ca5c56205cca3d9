package io.github.zensavan.singulo.forgecompat;

import net.minecraftforge.common.capabilities.Capability;

/** Item capability handle wrapping a Forge {@link Capability}. */
public final class ItemCapability<T, C> {

    /**
     * C is only a compile-time tag that ties providers to a context type.
     */
    private final Capability<T> forge;

    ItemCapability(Capability<T> forge) {
        this.forge = forge;
    }

    public Capability<T> forge() {
        return forge;
    }
}
