// Stand-in for Minecraft's TooltipDisplay component; the real class ships with the game.
package net.minecraft.world.item.component;

/** Which tooltip parts a stack shows; the stand-in shows everything. */
public record TooltipDisplay(boolean hideTooltip) {
    public static final TooltipDisplay DEFAULT = new TooltipDisplay(false);
}
