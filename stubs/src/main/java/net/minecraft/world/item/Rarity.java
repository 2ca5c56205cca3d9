// Stand-in for Minecraft's Rarity; the real enum ships with the game.
package net.minecraft.world.item;

import net.minecraft.ChatFormatting;

/** How rare an item is; it colours the item's name. */
public enum Rarity {
    COMMON(ChatFormatting.WHITE),
    UNCOMMON(ChatFormatting.YELLOW),
    RARE(ChatFormatting.AQUA),
    EPIC(ChatFormatting.LIGHT_PURPLE);

    private final ChatFormatting color;

    Rarity(ChatFormatting color) {
        this.color = color;
    }

    public ChatFormatting color() {
        return color;
    }
}
