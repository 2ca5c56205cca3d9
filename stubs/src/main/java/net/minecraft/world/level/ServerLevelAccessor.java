// Stand-in for Minecraft's ServerLevelAccessor; the real interface ships with the game.
package net.minecraft.world.level;

import net.minecraft.server.level.ServerLevel;

/** A level accessor backed by a server level. */
public interface ServerLevelAccessor extends LevelAccessor {
    ServerLevel getLevel();
}
