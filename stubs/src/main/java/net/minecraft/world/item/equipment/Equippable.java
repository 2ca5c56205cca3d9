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

    /**
     * A right click with the item puts it on: it takes its slot, and what was worn there comes to
     * the hand; the same item already worn fails.
     */
    public net.minecraft.world.InteractionResult swapWithEquipmentSlot(net.minecraft.world.item.ItemStack inHand,
            net.minecraft.world.entity.player.Player player) {
        net.minecraft.world.item.ItemStack worn = player.getItemBySlot(slot);
        if (net.minecraft.world.item.ItemStack.isSameItemSameComponents(inHand, worn)) return net.minecraft.world.InteractionResult.FAIL;
        if (inHand.getCount() <= 1) {
            net.minecraft.world.item.ItemStack swapped = worn.isEmpty() ? inHand : worn.copyAndClear();
            net.minecraft.world.item.ItemStack toWear = player.isCreative() ? inHand.copy() : inHand.copyAndClear();
            player.setItemSlot(slot, toWear);
            return net.minecraft.world.InteractionResult.SUCCESS.heldItemTransformedTo(swapped);
        }
        net.minecraft.world.item.ItemStack leftOver = worn.copyAndClear();
        player.setItemSlot(slot, player.isCreative() ? inHand.copyWithCount(1) : inHand.split(1));
        if (!player.getInventory().add(leftOver)) player.drop(leftOver, false);
        return net.minecraft.world.InteractionResult.SUCCESS.heldItemTransformedTo(inHand);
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
