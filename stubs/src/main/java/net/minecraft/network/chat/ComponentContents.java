// Stand-in for Minecraft's ComponentContents (the own text of a component); the real class ships with the game.
package net.minecraft.network.chat;

/** The own part of a component, before its siblings. */
public interface ComponentContents {
    /** The plain text this part shows. */
    String text();
}
