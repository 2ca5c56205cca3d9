package io.github.zensavan.singulo.api.item;

import io.github.zensavan.singulo.item.UsesItem;

import java.util.Objects;
import java.util.function.Supplier;

import net.minecraft.world.item.Item;

/**
 * A tiered catalyst item with a limited lifetime.
 */
public class CatalystItem extends UsesItem {
    private final Supplier<? extends Spent> spent;

    /**
     * Creates a catalyst item with a separate spent item.
     *
     * @param tier The catalyst tier from 2 to 5.
     * @param maxUses The catalyst lifetime; must be positive.
     * @param spent The spent item of this catalyst.
     */
    public CatalystItem(Properties properties, int tier, int maxUses, Supplier<? extends Spent> spent) {
        // Java requires super first, so an out-of-range tier or lifetime still reaches UsesItem's
        // constructor before being rejected.
        super(properties, tier, maxUses, tier);
        if (tier < 2 || tier > 5) {
            throw new IllegalArgumentException("Catalyst tier must be between 2 and 5");
        }
        if (maxUses <= 0) {
            throw new IllegalArgumentException("Catalyst lifetime must be positive");
        }
        this.spent = Objects.requireNonNull(spent);
    }

    public Spent spentItem() {
        // Resolved at each call, so the spent item need not exist when this catalyst is
        // constructed.
        return spent.get();
    }

    /** A spent catalyst carrying no behavior. */
    public static class Spent extends Item {
        public Spent(Properties properties) {
            super(properties);
        }
    }
}
