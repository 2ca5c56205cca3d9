// Stand-in for Minecraft's EnvironmentAttribute; the real class ships with the game.
package net.minecraft.world.attribute;

/** A named value of the environment at a position (sun angle, ...). */
public final class EnvironmentAttribute<T> {
    private final String name;
    private final T defaultValue;

    EnvironmentAttribute(String name, T defaultValue) {
        this.name = name;
        this.defaultValue = defaultValue;
    }

    public T defaultValue() {
        return defaultValue;
    }

    @Override
    public String toString() {
        return name;
    }
}
