// Stand-in for Minecraft's KeyMapping; the real class ships with the game.
package net.minecraft.client;

/** A named key binding and whether its key is held. */
public class KeyMapping {
    private final String name;
    private boolean down;

    public KeyMapping(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDown() {
        return down;
    }

    /** Sets whether the key is held, as the input of a run says. */
    public void setDown(boolean down) {
        this.down = down;
    }
}
