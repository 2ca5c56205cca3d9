// Stand-in for Minecraft's GameRule; the real class ships with the game.
package net.minecraft.world.level.gamerules;

/** A named game rule with its default value. */
public record GameRule<T>(String id, T defaultValue) {
}
