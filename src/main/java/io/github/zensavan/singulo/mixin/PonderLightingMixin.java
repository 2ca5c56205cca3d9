/*
 * Wraps Ponder's scene rendering so the original call, with its arguments unchanged, runs inside
 * PreviewLighting.render. The target is pseudo, so the mixin does not fail when that class is
 * absent.
 */
package io.github.zensavan.singulo.mixin;

import com.llamalad7.mixinextras.injector.wrapmethod.WrapMethod;
import com.llamalad7.mixinextras.injector.wrapoperation.Operation;

import io.github.zensavan.singulo.client.PreviewLighting;

import net.minecraft.client.gui.GuiGraphicsExtractor;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Pseudo;

@Pseudo
@Mixin(targets = "net.createmod.ponder.foundation.ui.PonderUI", remap = false)
public abstract class PonderLightingMixin {
    @WrapMethod(method = "renderScene")
    private void singulo$preview(GuiGraphicsExtractor graphics, int mouseX, int mouseY, int height, float partialTick, Operation<Void> original) {
        PreviewLighting.render(() -> original.call(graphics, mouseX, mouseY, height, partialTick));
    }
}
