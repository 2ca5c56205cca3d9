package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.item.SinguloBlockItem;

import net.minecraft.world.inventory.ShulkerBoxSlot;
import net.minecraft.world.item.ItemStack;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses stacks that may not nest in a Shulker Box menu <b>slot</b>.
 */
@Mixin(ShulkerBoxSlot.class)
abstract class DroneCrateSlotMixin {

    /**
     * @param stack the candidate stack; refused when {@link SinguloBlockItem#mayNest} rejects it
     */
    @Inject(method = "mayPlace", at = @At("HEAD"), cancellable = true)
    private void singulo$guard(ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        // Only a rejection is forced; accepted stacks still reach the vanilla check, so this can
        // narrow what the slot takes but never widen it.
        if (!SinguloBlockItem.mayNest(stack)) cir.setReturnValue(false);
    }
}
