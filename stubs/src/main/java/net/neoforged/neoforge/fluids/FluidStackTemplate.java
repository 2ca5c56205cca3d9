// Stand-in for NeoForge's FluidStackTemplate; the real record ships with NeoForge.
package net.neoforged.neoforge.fluids;

import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.level.material.Fluid;

/** An immutable description of a fluid stack: fluid, amount, component changes. */
public record FluidStackTemplate(Holder<Fluid> fluid, int amount, DataComponentPatch components) {
    public FluidStack create() {
        return new FluidStack(fluid, amount);
    }
}
