// Stand-in for Minecraft's TriState (true, false or default); the real class ships with the game.
package net.minecraft.util;

public enum TriState {
    TRUE,
    DEFAULT,
    FALSE;

    public boolean isFalse() {
        return this == FALSE;
    }
}
