package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.item.SinguloBlockItem;

import net.minecraft.world.item.BundleItem;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps stacks that {@link SinguloBlockItem#mayNest} rejects out of a Bundle by making
 * {@link BundleItem}'s add report that nothing was added.
 */
@Mixin(BundleItem.class)
abstract class DroneCrateBundleMixin {

    @Inject(method = "add", at = @At("HEAD"), cancellable = true)
    private static void singulo$guard(ItemStack bundle, ItemStack selected,
                                      CallbackInfoReturnable<Integer> cir) {
        // Returning 0 at HEAD skips the vanilla add, so neither the bundle nor the selected stack
        // changes; stacks that mayNest accepts fall through to the normal add.
        if (!SinguloBlockItem.mayNest(selected)) cir.setReturnValue(0);
    }
}
