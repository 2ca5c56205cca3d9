// Stand-in for Minecraft's EquipmentAsset; the real interface ships with the game.
package net.minecraft.world.item.equipment;

/** Marker of the equipment-asset registry: worn-armour models are keyed by it. */
public interface EquipmentAsset {
}
