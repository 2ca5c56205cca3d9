// Stand-in for Minecraft's MouseButtonEvent; the real record ships with the game.
package net.minecraft.client.input;

/** A mouse button pressed or released at a GUI position. */
public record MouseButtonEvent(double x, double y, int button) {
}
