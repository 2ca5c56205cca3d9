// Stand-in for Minecraft's HoverEvent (what hovering text shows); the real class ships with the game.
package net.minecraft.network.chat;

public interface HoverEvent {
    /** Shows a text tooltip. */
    record ShowText(Component value) implements HoverEvent {
    }
}
