// Stand-in for Minecraft's KeyEvent; the real record ships with the game.
package net.minecraft.client.input;

/** A key pressed: GLFW key code, scan code and modifier bits. */
public record KeyEvent(int key, int scancode, int modifiers) {
}
