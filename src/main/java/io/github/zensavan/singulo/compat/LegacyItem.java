/*
 * Adapts an item to older hook signatures: tooltip lines are gathered into a list and then passed
 * to the consumer, and inventory ticks are forwarded with a slot index and a selected flag.
 */
package io.github.zensavan.singulo.compat;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;

/** Routes current tooltip and tick callbacks to list- and slot-index-based hooks. */
public class LegacyItem extends Item {
    public LegacyItem(Properties properties) {
        super(properties);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display, Consumer<Component> output, TooltipFlag flag) {
        List<Component> lines = new ArrayList<>();
        // Lines reach the output in the order the hook added them.
        appendHoverText(stack, context, lines, flag);
        lines.forEach(output);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> lines, TooltipFlag flag) {
    }

    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, EquipmentSlot slot) {
        // The slot index passed here is always -1, and selected is true only when the entity is
        // living and its main-hand stack is this same instance, compared by reference.
        inventoryTick(
                stack,
                level,
                entity,
                -1,
                entity instanceof LivingEntity living && living.getMainHandItem() == stack
        );
    }

    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
    }
}
