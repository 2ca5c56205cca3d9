// Stand-in for NeoForge's IClientFluidTypeExtensions; the real interface ships with NeoForge.
package net.neoforged.neoforge.client.extensions.common;

import net.minecraft.world.level.material.Fluid;

/** Client-side rendering hooks of a fluid type; none are overridden here. */
public interface IClientFluidTypeExtensions {
    IClientFluidTypeExtensions DEFAULT = new IClientFluidTypeExtensions() {
    };

    /** The extensions registered for the fluid's type; the defaults when none are. */
    static IClientFluidTypeExtensions of(Fluid fluid) {
        return DEFAULT;
    }
}
