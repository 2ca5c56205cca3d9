package io.github.zensavan.singulo.android;

import net.minecraft.world.item.Item;

/**
 * Tool upgrade that lets an android fish; its enchantments go onto the fishing rod the android
 * casts. The android tells its upgrades apart by this class
 * ({@link RuinAndroid#isFishingUpgrade}).
 */
public class AndroidFishingUpgradeItem extends Item {
    /** Enchanting-table value: that of a diamond tool. */
    private static final int ENCHANTABILITY = 10;

    public AndroidFishingUpgradeItem(Item.Properties properties) {
        // Enchantable like a tool, since the enchantments are copied onto the tool it works with;
        // one upgrade per slot, so the stack is limited to one.
        super(properties.enchantable(ENCHANTABILITY).stacksTo(1));
    }
}
