// Stand-in for Minecraft's Stat; the real class ships with the game.
package net.minecraft.stats;

/** One statistic: a type and a value. */
public class Stat<T> {
    private final StatType<T> type;
    private final T value;

    Stat(StatType<T> type, T value) {
        this.type = type;
        this.value = value;
    }

    public T getValue() {
        return value;
    }
}
