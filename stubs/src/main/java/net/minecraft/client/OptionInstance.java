// Stand-in for Minecraft's OptionInstance; the real class ships with the game.
package net.minecraft.client;

/** One client option holding a value. */
public class OptionInstance<T> {
    private T value;

    public OptionInstance(T value) {
        this.value = value;
    }

    public T get() {
        return value;
    }

    public void set(T value) {
        this.value = value;
    }
}
