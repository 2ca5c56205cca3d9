/*
 * Block item for the cover frame. Its tooltip adds three translated hint lines after the
 * superclass's lines, two in gray and the last in dark gray.
 */
package io.github.zensavan.singulo.cable;

import io.github.zensavan.singulo.item.SinguloBlockItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.level.block.Block;

/** The cover frame's item, with usage hints in its tooltip. */
public class CoverFrameItem extends SinguloBlockItem {
    /**
     * The amount is handed unchanged to SinguloBlockItem.
     */
    public CoverFrameItem(Block block, Properties properties, int amount) {
        super(block, properties, amount);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> text, TooltipFlag flag) {
        // Calling the superclass first keeps the frame hints below its lines.
        super.appendHoverText(stack, context, text, flag);

        text.add(Component.translatable("tooltip.singulo.cover_frame.fit").withStyle(ChatFormatting.GRAY));
        text.add(Component.translatable("tooltip.singulo.cover_frame.inlay").withStyle(ChatFormatting.GRAY));
        // Dark gray sets the removal hint apart from the two gray placement hints.
        text.add(Component.translatable("tooltip.singulo.cover_frame.remove").withStyle(ChatFormatting.DARK_GRAY));
    }
}
