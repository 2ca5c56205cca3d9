// Stand-in for Minecraft's ArmorType; the real enum ships with the game.
package net.minecraft.world.item.equipment;

import net.minecraft.world.entity.EquipmentSlot;

/** The four armour pieces (and body armour), each with its slot. */
public enum ArmorType {
    HELMET(EquipmentSlot.HEAD, "helmet"),
    CHESTPLATE(EquipmentSlot.CHEST, "chestplate"),
    LEGGINGS(EquipmentSlot.LEGS, "leggings"),
    BOOTS(EquipmentSlot.FEET, "boots"),
    BODY(EquipmentSlot.BODY, "body");

    private final EquipmentSlot slot;
    private final String name;

    ArmorType(EquipmentSlot slot, String name) {
        this.slot = slot;
        this.name = name;
    }

    public EquipmentSlot getSlot() {
        return slot;
    }

    public String getName() {
        return name;
    }
}
