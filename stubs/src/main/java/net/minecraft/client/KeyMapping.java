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

    public void setDown(boolean down) {
        this.down = down;
    }

    /** Whether the pressed key is this binding's (default) key. */
    public boolean matches(net.minecraft.client.input.KeyEvent event) {
        return event.key() == DEFAULT_KEYS.getOrDefault(name, -1);
    }

    /** The default keys (GLFW codes) of the bindings the project reads. */
    private static final java.util.Map<String, Integer> DEFAULT_KEYS =
            java.util.Map.of("key.jump", 32, "key.sneak", 340, "key.inventory", 69);
}
