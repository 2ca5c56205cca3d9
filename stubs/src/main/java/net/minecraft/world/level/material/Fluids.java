// Stand-in for Minecraft's Fluids; the real class ships with the game.
package net.minecraft.world.level.material;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.fluids.FluidType;

/** The vanilla fluids, registered under {@code minecraft:}. */
public final class Fluids {
    public static final Fluid EMPTY = Registry.register(BuiltInRegistries.FLUID, "empty", new EmptyFluid());
    /**
     * One fluid here covers still and flowing water; Minecraft registers flowing water as a
     * separate fluid.
     */
    public static final FlowingFluid WATER = Registry.register(BuiltInRegistries.FLUID, "water", new FlowingFluid(
            new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.water")), () -> Blocks.WATER));
    public static final FlowingFluid LAVA = Registry.register(BuiltInRegistries.FLUID, "lava", new FlowingFluid(
            new FluidType(FluidType.Properties.create().descriptionId("block.minecraft.lava").lightLevel(15)
                    .density(3000).viscosity(6000).temperature(1300)), () -> Blocks.LAVA));

    private Fluids() {
    }
}
