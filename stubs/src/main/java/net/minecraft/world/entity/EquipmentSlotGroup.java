// Stand-in for Minecraft's EquipmentSlotGroup; the real enum ships with the game.
package net.minecraft.world.entity;

/** The slots in which an item's attribute modifiers apply. */
public enum EquipmentSlotGroup {
    CHEST(EquipmentSlot.CHEST);

    private final EquipmentSlot slot;

    EquipmentSlotGroup(EquipmentSlot slot) {
        this.slot = slot;
    }

    /** Whether a modifier of this group applies in {@code other}. */
    public boolean test(EquipmentSlot other) {
        return slot == other;
    }
}
