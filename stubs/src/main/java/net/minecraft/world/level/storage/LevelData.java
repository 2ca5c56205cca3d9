// Stand-in for Minecraft's LevelData; the real interface ships with the game.
package net.minecraft.world.level.storage;

/** A level's saved time and weather. */
public interface LevelData {
    long getGameTime();

    long getDayTime();

    boolean isRaining();

    boolean isThundering();

    void setRaining(boolean raining);
}
