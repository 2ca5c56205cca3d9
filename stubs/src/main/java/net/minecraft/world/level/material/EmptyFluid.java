// Stand-in for Minecraft's EmptyFluid; the real class ships with the game.
package net.minecraft.world.level.material;

import net.neoforged.neoforge.fluids.FluidType;

/** No fluid at all. */
public class EmptyFluid extends Fluid {
    private static final FluidType TYPE = new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.air"));

    @Override
    public FluidType getFluidType() {
        return TYPE;
    }

    @Override
    protected boolean isEmpty() {
        return true;
    }
}
