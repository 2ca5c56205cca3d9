package io.github.zensavan.singulo.item;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.equipment.Equippable;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Gravity boots: worn on the feet, they hold their wearer's local gravity steady, so a fall never
 * hurts.
 */
public class GravityBootsItem extends Item {
    public GravityBootsItem(Item.Properties properties) {
        super(properties
                .stacksTo(1)
                .component(DataComponents.EQUIPPABLE, Equippable.builder(EquipmentSlot.FEET).build()));
    }

    /** Game-bus listener: cancels fall damage while the boots are worn. */
    public static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.getItemBySlot(EquipmentSlot.FEET).getItem() instanceof GravityBootsItem) {
            event.setDistance(0);
            event.setCanceled(true);
        }
    }
}
