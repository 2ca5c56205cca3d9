package io.github.zensavan.singulo.item;

import net.minecraft.world.item.ItemStack;

/** Catalyst tiers and what a higher tier saves. */
public final class CatalystHelper {
    private CatalystHelper() {
    }

    /** The stack's catalyst tier; 0 for anything that is not a catalyst. */
    public static int tierOf(ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        if (stack.getItem() instanceof CreativeCatalystItem) {
            return CreativeCatalystItem.TIER;
        }
        return stack.getItem() instanceof UsesItem item ? item.tier() : 0;
    }

    /** Uses a run costs with a catalyst {@code steps} tiers above the one asked: halved a tier, at least 1. */
    public static int higherUses(int uses, int steps) {
        if (steps <= 0 || uses <= 0) {
            return uses;
        }
        return Math.max(1, uses >> Math.min(30, steps));
    }
}
