// Stand-in for Minecraft's BucketItem; the real class ships with the game.
package net.minecraft.world.item;

import net.minecraft.world.level.material.Fluid;

/** A bucket holding one fluid (the empty bucket holds the empty fluid). */
public class BucketItem extends Item {
    public final Fluid content;

    public BucketItem(Fluid content, Properties properties) {
        super(properties);
        this.content = content;
    }

    public Fluid getFluid() {
        return content;
    }
}
