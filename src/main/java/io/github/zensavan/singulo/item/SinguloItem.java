package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.compat.LegacyItem;

import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

/**
 * Base of the mod's plain items: each carries its progression stage, which the tooltip shows, so
 * that a player can tell how far into the mod an item belongs.
 */
public class SinguloItem extends LegacyItem {
    private final int stage;
    private final boolean foil;

    public SinguloItem(Properties properties, int stage, boolean foil) {
        super(properties);
        this.stage = stage;
        this.foil = foil;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        return this.foil || super.isFoil(stack);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        addStageLine(tooltip, this.stage);
    }

    /** Adds the "Stage N" line; stage 0 and below mark items outside the progression, which show none. */
    public static void addStageLine(List<Component> tooltip, int stage) {
        if (stage > 0) {
            tooltip.add(Component.translatable("tooltip.singulo.stage", stage).withStyle(ChatFormatting.DARK_GRAY));
        }
    }
}
