// Stand-in for Minecraft's GameTestAssertException; the real class ships with the game.
package net.minecraft.gametest.framework;

/** A failed game-test check. */
public class GameTestAssertException extends RuntimeException {
    public GameTestAssertException(String message) {
        super(message);
    }
}
