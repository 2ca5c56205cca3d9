// Stand-in for Minecraft's LodestoneTracker component; the real record ships with the game.
package net.minecraft.world.item.component;

import java.util.Optional;

import net.minecraft.core.GlobalPos;

/** Where a compass points, and whether it follows a lodestone. */
public record LodestoneTracker(Optional<GlobalPos> target, boolean tracked) {
}
