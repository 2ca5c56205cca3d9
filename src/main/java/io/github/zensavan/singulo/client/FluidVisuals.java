package io.github.zensavan.singulo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.neoforged.neoforge.client.fluid.FluidTintSource;
import net.neoforged.neoforge.fluids.FluidStack;

/**
 * The sprite and tint of a fluid, read from the model the game renders its default state with.
 */
final class FluidVisuals {
    private FluidVisuals() {}

    /** The model the game renders this fluid's default state with. */
    static FluidModel model(FluidStack stack) {
        // Keyed on the default state, so the stack's amount and the fluid's level or flowing form
        // never change the result.
        return Minecraft.getInstance().getModelManager().getFluidStateModelSet()
                .get(stack.getFluid().defaultFluidState());
    }

    static TextureAtlasSprite sprite(FluidStack stack) {
        // Always the still texture, never the flowing one.
        return model(stack).stillMaterial().sprite();
    }

    /** Packed {@code 0xAARRGGBB}; white when the model has no tint source. */
    static int tint(FluidStack stack) {
        FluidTintSource source = model(stack).fluidTintSource();
        // -1 is 0xFFFFFFFF, opaque white.
        return source == null ? -1 : source.colorAsStack(stack);
    }
}
