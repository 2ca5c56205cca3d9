/*
 * Declares a single callback through which an implementer adds lines to the tooltip list shown for
 * an item stack.
 */
package io.github.zensavan.singulo.compat;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Block のツールチップ拡張口。
 */
public interface BlockTooltip {
    void appendHoverText(ItemStack stack, Item.TooltipContext context,
                         List<Component> tooltip, TooltipFlag flag);
}
