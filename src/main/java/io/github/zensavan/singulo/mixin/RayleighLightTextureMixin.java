package io.github.zensavan.singulo.mixin;

import com.mojang.blaze3d.textures.GpuTexture;
import com.mojang.blaze3d.textures.GpuTextureView;

import io.github.zensavan.singulo.client.PreviewLighting;
import io.github.zensavan.singulo.client.RayleighLightmapAccess;
import io.github.zensavan.singulo.client.RayleighLightmapBanks;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.Lightmap;
import net.minecraft.client.renderer.state.LightmapRenderState;

import org.jspecify.annotations.Nullable;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Gives the level lightmap its Rayleigh banks: after each render of the natural lightmap the
 * banks combine it with a noon render, and the level then samples the combined 16×512 texture.
 * Previews ({@link PreviewLighting}) still get the natural lightmap. {@link RayleighMixinPlugin}
 * keeps Alex's Caves' light-texture handler out of the noon render through
 * {@link #singulo$isNoonPass}.
 */
@Mixin(Lightmap.class)
public abstract class RayleighLightTextureMixin implements RayleighLightmapAccess {
    /** Made on the level lightmap's first render; the noon lightmap inside the banks never gets one. */
    @Unique
    private @Nullable RayleighLightmapBanks singulo$banks;

    @Override
    public boolean singulo$isNoonPass() {
        return RayleighLightmapBanks.isNoonPass();
    }

    @Inject(method = "render", at = @At("RETURN"))
    private void singulo$renderBanks(LightmapRenderState state, CallbackInfo ci) {
        // Only the game's level lightmap has banks, and the noon render must not start another.
        if (RayleighLightmapBanks.isNoonPass() || (Object) this != Minecraft.getInstance().gameRenderer.levelLightmap()) return;
        if (singulo$banks == null) singulo$banks = new RayleighLightmapBanks();
        RayleighLightmapBanks banks = singulo$banks;
        // Read in preview mode, the view is this lightmap's own natural one.
        GpuTextureView[] natural = new GpuTextureView[1];
        PreviewLighting.render(() -> natural[0] = ((Lightmap) (Object) this).getTextureView());
        banks.update(natural[0], state);
    }

    @Inject(method = "getTextureView", at = @At("HEAD"), cancellable = true)
    private void singulo$banksView(CallbackInfoReturnable<GpuTextureView> cir) {
        if (singulo$banks != null && !PreviewLighting.active()) cir.setReturnValue(singulo$banks.view());
    }

    @Inject(method = "texture", at = @At("HEAD"), cancellable = true)
    private void singulo$banksTexture(CallbackInfoReturnable<GpuTexture> cir) {
        if (singulo$banks != null && !PreviewLighting.active()) cir.setReturnValue(singulo$banks.view().texture());
    }

    @Inject(method = "close", at = @At("RETURN"))
    private void singulo$closeBanks(CallbackInfo ci) {
        if (singulo$banks != null) {
            singulo$banks.close();
            singulo$banks = null;
        }
    }
}
