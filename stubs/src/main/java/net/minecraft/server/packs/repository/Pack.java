// Stand-in for Minecraft's Pack; the real class ships with the game.
package net.minecraft.server.packs.repository;

/** A data or resource pack found by a repository source. */
public class Pack {
    /** Where a pack goes in the load order when it is added. */
    public enum Position {
        TOP,
        BOTTOM
    }
}
