// Stand-in for NeoForge's FluidTintSource; the real interface ships with NeoForge.
package net.neoforged.neoforge.client.fluid;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.neoforged.neoforge.fluids.FluidStack;

/** The packed ARGB tint of a fluid, in the world or as a stack. */
public interface FluidTintSource {
    int colorInWorld(FluidState fluidState, BlockState blockState, BlockAndTintGetter level, BlockPos pos);

    int colorAsStack(FluidStack stack);
}
