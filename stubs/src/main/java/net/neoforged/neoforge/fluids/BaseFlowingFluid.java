// Stand-in for NeoForge's BaseFlowingFluid; the real class ships with NeoForge.
package net.neoforged.neoforge.fluids;

import java.util.function.Supplier;

import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.Fluid;

/** A flowing fluid made from its properties; without a block set, its source places none. */
public abstract class BaseFlowingFluid extends FlowingFluid {
    protected BaseFlowingFluid(Properties properties) {
        super(properties.fluidType.get(), () -> Blocks.AIR);
    }

    /** The still (source) form. */
    public static class Source extends BaseFlowingFluid {
        public Source(Properties properties) {
            super(properties);
        }
    }

    /** The fluid's type and its still and flowing forms. */
    public static class Properties {
        private final Supplier<? extends FluidType> fluidType;

        public Properties(Supplier<? extends FluidType> fluidType, Supplier<? extends Fluid> still,
                          Supplier<? extends Fluid> flowing) {
            this.fluidType = fluidType;
        }
    }
}
