/*
 * Redraws fluid inside GlassJoin.Shaped blocks. The head injection calls tesselate again with an
 * output whose every builder request returns one GlassStairsWater.Capture, so the vanilla fluid
 * geometry is collected rather than emitted. It then passes those faces to GlassStairsWater.finish
 * along with the real builder for the fluid model's layer, the light coordinates and the model.
 * Finally it cancels the original call. A thread-local flag lets the nested call run plain
 * vanilla.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.block.GlassJoin;
import io.github.zensavan.singulo.client.GlassStairsWater;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.block.FluidRenderer;
import net.minecraft.client.renderer.block.FluidStateModelSet;
import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(FluidRenderer.class)
public abstract class GlassStairsWaterMixin {
    /**
     * Per-thread, so one thread's capture never makes tesselate on another thread skip the
     * redirect; true only during the nested call.
     */
    @Unique
    private static final ThreadLocal<Boolean> singulo$capturing = ThreadLocal.withInitial(() -> false);

    @Shadow
    @Final
    private FluidStateModelSet fluidModels;

    @Shadow
    public abstract void tesselate(
            BlockAndTintGetter level,
            BlockPos pos,
            FluidRenderer.Output output,
            BlockState state,
            FluidState fluidState
    );

    @Shadow
    private int getLightCoords(BlockAndTintGetter level, BlockPos pos) {
        throw new AssertionError();
    }

    @Inject(method = "tesselate", at = @At("HEAD"), cancellable = true)
    private void singulo$glassStairsWater(
            BlockAndTintGetter level,
            BlockPos pos,
            FluidRenderer.Output defaultOutput,
            BlockState state,
            FluidState fluidState,
            CallbackInfo ci
    ) {
        // Re-entry check: without it, the nested tesselate would capture again and recurse without
        // end.
        if (!(state.getBlock() instanceof GlassJoin.Shaped) || singulo$capturing.get()) {
            return;
        }
        GlassStairsWater.Capture faces = new GlassStairsWater.Capture();
        singulo$capturing.set(true);
        try {
            tesselate(level, pos, material -> faces, state, fluidState);
        } finally {
            singulo$capturing.set(false);
        }
        FluidModel model = fluidModels.get(fluidState);
        GlassStairsWater.finish(
                level,
                pos,
                defaultOutput.getBuilder(model.layer()),
                state,
                fluidState,
                faces,
                getLightCoords(level, pos),
                model
        );
        ci.cancel();
    }
}
