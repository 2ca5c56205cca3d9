package io.github.zensavan.singulo.item;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

/**
 * An item that is worn by use instead of eaten: an original, a tool part or a catalyst. Its
 * uses start at {@link #defaultMax()} (scaled by the server's uses multiplier), and a catalyst
 * has a tier above 0.
 */
public class UsesItem extends SinguloItem {
    private final int defaultMax;
    private final int tier;

    /** {@code tier} 0 makes a tool or original; above 0 a catalyst of that tier. */
    public UsesItem(Properties properties, int stage, int defaultMax, int tier) {
        super(properties, stage, false);
        this.defaultMax = defaultMax;
        this.tier = tier;
    }

    /** Uses of a fresh item before the server's multiplier. */
    public int defaultMax() {
        return defaultMax;
    }

    public int tier() {
        return tier;
    }

    public boolean isCatalyst() {
        return tier > 0;
    }

    /** Whether the stack is a catalyst (creative ones included). */
    public static boolean isCatalyst(ItemStack stack) {
        return CatalystHelper.tierOf(stack) > 0;
    }

    /** The uses as a player reads them, for tooltips and reasons. */
    public static Component lifetime(int uses) {
        return Component.translatable("tooltip.singulo.uses.lifetime", uses);
    }
}
