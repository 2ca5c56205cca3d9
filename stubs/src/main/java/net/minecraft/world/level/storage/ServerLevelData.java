// Stand-in for Minecraft's ServerLevelData; the real interface ships with the game.
package net.minecraft.world.level.storage;

/** The writable level data a server keeps. */
public interface ServerLevelData extends LevelData {
    void setThundering(boolean thundering);

    void setGameTime(long time);

    void setDayTime(long time);
}
