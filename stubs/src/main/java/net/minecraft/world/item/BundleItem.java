// Stand-in for Minecraft's BundleItem; the real class ships with the game.
package net.minecraft.world.item;

/** A bundle: holds a mix of stacks (a mixin target of the project; no contents here). */
public class BundleItem extends Item {
    public BundleItem(Properties properties) {
        super(properties);
    }
}
