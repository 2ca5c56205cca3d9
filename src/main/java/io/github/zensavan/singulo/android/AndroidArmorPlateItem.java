package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.component.ItemAttributeModifiers;

/**
 * Armour plate for an android's body slot (inventory slot 1). The android mirrors that slot into
 * its chest equipment slot, so the plate's armour counts while it is fitted.
 */
public class AndroidArmorPlateItem extends Item {
    /** Armour points of a fitted plate, those of an iron chestplate. */
    private static final double ARMOR = 6.0;
    /** Enchanting-table value, that of iron armour. */
    private static final int ENCHANTABILITY = 9;

    public AndroidArmorPlateItem(Item.Properties properties) {
        super(properties.stacksTo(1).enchantable(ENCHANTABILITY).attributes(ItemAttributeModifiers.builder()
                .add(Attributes.ARMOR, new AttributeModifier(Singulo.id("android_armor_plate"), ARMOR,
                        AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.CHEST)
                .build()));
    }
}
