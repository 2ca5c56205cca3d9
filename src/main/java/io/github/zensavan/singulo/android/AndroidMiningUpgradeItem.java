package io.github.zensavan.singulo.android;

import net.minecraft.world.item.Item;

/**
 * Tool upgrade that lets an android mine blocks (slot 4 or 34); its enchantments go onto the
 * diamond pickaxe the android mines with. The android tells its upgrades apart by this class
 * ({@link RuinAndroid#isMiningUpgrade}).
 */
public class AndroidMiningUpgradeItem extends Item {
    /** Enchanting-table value: that of a diamond tool. */
    private static final int ENCHANTABILITY = 10;

    public AndroidMiningUpgradeItem(Item.Properties properties) {
        // Enchantable like a tool, since the enchantments are copied onto the tool it works with;
        // one upgrade per slot, so the stack is limited to one.
        super(properties.enchantable(ENCHANTABILITY).stacksTo(1));
    }
}
