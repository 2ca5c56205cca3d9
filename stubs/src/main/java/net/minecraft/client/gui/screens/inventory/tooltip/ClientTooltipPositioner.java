// Stand-in for Minecraft's ClientTooltipPositioner; the real interface ships with the game.
package net.minecraft.client.gui.screens.inventory.tooltip;

import org.joml.Vector2ic;

/** Places a tooltip of the given size for the pointer position on a screen of the given size. */
@FunctionalInterface
public interface ClientTooltipPositioner {
    Vector2ic positionTooltip(int screenWidth, int screenHeight, int mouseX, int mouseY, int tooltipWidth,
            int tooltipHeight);
}
