package io.github.zensavan.singulo.item;

import net.minecraft.world.item.Item;

/**
 * The inertial control gauntlet, and the base of the graviton manipulator: a held gravity tool
 * that runs on its own energy buffer, exposed as the item's energy capability with
 * {@link #capacity()}.
 */
public class GravityGauntletItem extends Item {
    private final int capacity;

    public GravityGauntletItem(Item.Properties properties, int capacity) {
        super(properties.stacksTo(1));
        this.capacity = capacity;
    }

    /** The most energy (FE) one gauntlet holds. */
    public int capacity() {
        return capacity;
    }
}
