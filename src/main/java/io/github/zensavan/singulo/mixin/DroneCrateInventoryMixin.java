package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.item.SinguloBlockItem;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;
import net.neoforged.neoforge.items.wrapper.InvWrapper;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Keeps stacks that may not nest out of a Shulker Box reached through NeoForge's {@link InvWrapper}.
 * Both the validity check and the insert path are fenced.
 */
@Mixin(value = InvWrapper.class, remap = false)
abstract class DroneCrateInventoryMixin {

    /** Only wrappers around a Shulker Box are narrowed; every other inventory passes through. */
    private boolean singulo$blocked(ItemStack stack) {
        // The cast through Object is needed because this mixin class is not an InvWrapper at
        // compile time; at runtime the instance is the wrapper.
        return ((InvWrapper) (Object) this).getInv() instanceof ShulkerBoxBlockEntity
                && !SinguloBlockItem.mayNest(stack);
    }

    @Inject(method = "isItemValid", at = @At("HEAD"), cancellable = true)
    private void singulo$valid(int slot, ItemStack stack, CallbackInfoReturnable<Boolean> cir) {
        if (singulo$blocked(stack)) cir.setReturnValue(false);
    }

    @Inject(method = "insertItem", at = @At("HEAD"), cancellable = true)
    private void singulo$insert(int slot, ItemStack stack, boolean simulate,
                                CallbackInfoReturnable<ItemStack> cir) {
        // Handing back the whole input stack means nothing was inserted, for simulated and real
        // inserts alike, so the caller keeps the stack.
        if (singulo$blocked(stack)) cir.setReturnValue(stack);
    }
}
