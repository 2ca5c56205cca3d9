// Stand-in for Minecraft's DyedItemColor component; the real class ships with the game.
package net.minecraft.world.item.component;

import com.mojang.serialization.Codec;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;

/** A dyed colour (0xRRGGBB) on a stack. */
public record DyedItemColor(int rgb, boolean showInTooltip) {
    public static final Codec<DyedItemColor> CODEC = Codec.INT.xmap(DyedItemColor::new, DyedItemColor::rgb);

    public DyedItemColor(int rgb) {
        this(rgb, true);
    }

    /** The stack's dye colour, or the fallback when undyed. */
    public static int getOrDefault(ItemStack stack, int fallback) {
        DyedItemColor color = stack.get(DataComponents.DYED_COLOR);
        return color != null ? color.rgb() : fallback;
    }
}
