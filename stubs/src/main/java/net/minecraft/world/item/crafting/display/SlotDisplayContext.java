// Stand-in for Minecraft's SlotDisplayContext; the real class ships with the game.
package net.minecraft.world.item.crafting.display;

import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** What a slot display may read while it resolves: the level, if any. */
public record SlotDisplayContext(@Nullable Level level) {
    public static SlotDisplayContext fromLevel(@Nullable Level level) {
        return new SlotDisplayContext(level);
    }
}
