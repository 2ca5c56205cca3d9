/*
 * Small helpers that build InteractionResult values, optionally recording the stack that the held
 * item becomes.
 */
package io.github.zensavan.singulo.compat;

import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;

/**
 * InteractionResult の互換 helper。ItemStack を取る版は success/consume で
 * held item 変換を添付し、fail/pass ではそれを無視する。
 */
public final class Interactions {
    private Interactions() {
    }

    /**
     * true maps to SUCCESS and false maps to CONSUME; both report the interaction as handled.
     */
    public static InteractionResult sidedSuccess(boolean success) {
        return success ? InteractionResult.SUCCESS : InteractionResult.CONSUME;
    }

    public static InteractionResult sidedSuccess(ItemStack held, boolean success) {
        // Uses the same mapping as the boolean overload, with held recorded as the held item's
        // replacement.
        return (success ? InteractionResult.SUCCESS : InteractionResult.CONSUME).heldItemTransformedTo(held);
    }

    public static InteractionResult success(ItemStack held) {
        return InteractionResult.SUCCESS.heldItemTransformedTo(held);
    }

    public static InteractionResult consume(ItemStack held) {
        return InteractionResult.CONSUME.heldItemTransformedTo(held);
    }

    public static InteractionResult fail(ItemStack held) {
        return InteractionResult.FAIL;
    }

    public static InteractionResult pass(ItemStack held) {
        return InteractionResult.PASS;
    }
}
