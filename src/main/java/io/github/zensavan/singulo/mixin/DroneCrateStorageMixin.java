package io.github.zensavan.singulo.mixin;

import io.github.zensavan.singulo.item.SinguloBlockItem;

import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.ShulkerBoxBlockEntity;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * Refuses stacks that may not nest into every slot of a Shulker Box.
 */
@Mixin(ShulkerBoxBlockEntity.class)
abstract class DroneCrateStorageMixin {

    /**
     * {@code canPlaceItemThroughFace(slot, stack, face)} is what the box answers when something
     * inserts an item through one of its faces.
     *
     * @param stack the candidate stack; refused when {@link SinguloBlockItem#mayNest} rejects it
     */
    @Inject(method = "canPlaceItemThroughFace", at = @At("HEAD"), cancellable = true)
    private void singulo$guard(int slot, ItemStack stack, Direction face,
                               CallbackInfoReturnable<Boolean> cir) {
        // False is forced only for rejected stacks, whatever the slot or face; every other stack
        // keeps the vanilla answer, including its own refusals.
        if (!SinguloBlockItem.mayNest(stack)) cir.setReturnValue(false);
    }
}
