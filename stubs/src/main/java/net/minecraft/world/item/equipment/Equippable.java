// Stand-in for Minecraft's Equippable component; the real record ships with the game.
package net.minecraft.world.item.equipment;

import net.minecraft.core.Holder;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.world.entity.EquipmentSlot;
import org.jspecify.annotations.Nullable;

/** Which slot an item is worn in, and how. */
public record Equippable(EquipmentSlot slot, @Nullable Holder<SoundEvent> equipSound, boolean damageOnHurt) {
    public static Builder builder(EquipmentSlot slot) {
        return new Builder(slot);
    }

    /** Builder of an equippable component. */
    public static final class Builder {
        private final EquipmentSlot slot;
        private @Nullable Holder<SoundEvent> equipSound;
        private boolean damageOnHurt = true;

        private Builder(EquipmentSlot slot) {
            this.slot = slot;
        }

        public Builder setEquipSound(Holder<SoundEvent> sound) {
            this.equipSound = sound;
            return this;
        }

        public Builder setDamageOnHurt(boolean damageOnHurt) {
            this.damageOnHurt = damageOnHurt;
            return this;
        }

        public Equippable build() {
            return new Equippable(slot, equipSound, damageOnHurt);
        }
    }
}
