/*
 * Brackets GameRenderer.renderItemInHand with StaffTipTracker calls. beginHands receives the HUD
 * projection matrix at the start and endHands runs when the method returns, so the per-item
 * renderItem hooks fire inside that span.
 */
package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.client.StaffTipTracker;

import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.Projection;
import net.minecraft.client.renderer.state.level.CameraRenderState;

import org.joml.Matrix4f;
import org.joml.Matrix4fc;
import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(GameRenderer.class)
abstract class StaffHandProjectionMixin {
    @Shadow @Final private Projection hudProjection;

    @Inject(method = "renderItemInHand", at = @At("HEAD"))
    private void singulo$beginHands(CameraRenderState cameraState, float partialTick, Matrix4fc modelView, CallbackInfo ci) {
        // Read at HEAD, so the matrix reflects hudProjection as it stands before hand rendering
        // starts.
        StaffTipTracker.beginHands(this.hudProjection.getMatrix(new Matrix4f()));
    }

    @Inject(method = "renderItemInHand", at = @At("RETURN"))
    private void singulo$endHands(CameraRenderState cameraState, float partialTick, Matrix4fc modelView, CallbackInfo ci) {
        StaffTipTracker.endHands();
    }
}
