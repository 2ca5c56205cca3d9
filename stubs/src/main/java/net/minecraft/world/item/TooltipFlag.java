// Stand-in for Minecraft's TooltipFlag; the real interface ships with the game.
package net.minecraft.world.item;

/** Whether a tooltip is built in advanced (F3+H) mode. */
public interface TooltipFlag {
    TooltipFlag NORMAL = () -> false;
    TooltipFlag ADVANCED = () -> true;

    boolean isAdvanced();
}
