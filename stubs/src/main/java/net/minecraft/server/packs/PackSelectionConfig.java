// Stand-in for Minecraft's PackSelectionConfig; the real record ships with the game.
package net.minecraft.server.packs;

import net.minecraft.server.packs.repository.Pack;

/** How a pack is selected: whether it must stay on, where it goes, and whether it may move. */
public record PackSelectionConfig(boolean required, Pack.Position defaultPosition, boolean fixedPosition) {
}
