/*
 * Changes how Sodium's maxBrightness merges two packed light values that carry data in their top
 * byte: each field is maximized on its own rather than the whole value.
 */
package io.github.zensavan.singulo.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** 光の合成では各チャンネル（ブロック/空/上位拡張）を混ぜずに個別に max する。 */
@Pseudo
@Mixin(targets = "net.caffeinemc.mods.sodium.client.render.helper.ColorHelper", remap = false)
public abstract class SodiumRayleighColorMixin {

    @Inject(method = "maxBrightness", at = @At("HEAD"), cancellable = true)
    private static void singulo$independentSky(int a, int b, CallbackInfoReturnable<Integer> cir) {
        // 上位8ビットを含む場合のみ介入し、通常の光値には触れない。
        if (((a | b) & 0xFF_00_00_00) == 0) return;
        int block = Math.max(a & 0xFF_FF, b & 0xFF_FF);
        int sky = Math.max((a >>> 16) & 0xFF, (b >>> 16) & 0xFF);
        // The unsigned shift keeps the top byte in 0 to 255.
        int ext = Math.max(a >>> 24, b >>> 24);
        // Example: a = 0x01050030 and b = 0x000A00F0 give block 0xF0, sky 0x0A and ext 0x01, so
        // the result is 0x010A00F0.
        cir.setReturnValue(block | (sky << 16) | (ext << 24));
    }
}
