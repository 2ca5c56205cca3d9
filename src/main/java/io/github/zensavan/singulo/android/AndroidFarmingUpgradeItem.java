package io.github.zensavan.singulo.android;

import net.minecraft.world.item.Item;

/**
 * Tool upgrade that lets an android plant seeds (slot 4 or 34). The android tells its upgrades
 * apart by this class ({@link RuinAndroid#isFarmingUpgrade}).
 */
public class AndroidFarmingUpgradeItem extends Item {
    public AndroidFarmingUpgradeItem(Item.Properties properties) {
        // One upgrade per slot, so the stack is limited to one.
        super(properties.stacksTo(1));
    }
}
