package io.github.zensavan.singulo.machine;

import java.util.function.IntUnaryOperator;

import net.minecraft.world.inventory.ContainerData;

/**
 * The ints a menu syncs to its screen. The server side reads each value live from its block
 * entity; the client side only stores what arrives. Doubles travel as two ints (their float
 * bits would lose precision, so the long bits of the double are split into two words).
 */
public final class SyncedInts implements ContainerData {
    private final int[] values;
    private final IntUnaryOperator source;

    private SyncedInts(int count, IntUnaryOperator source) {
        this.values = new int[count];
        this.source = source;
    }

    /** Server side: every read asks the source for the index's current value. */
    public static SyncedInts server(int count, IntUnaryOperator source) {
        return new SyncedInts(count, source);
    }

    /** Client side: holds the values the server sent. */
    public static SyncedInts client(int count) {
        return new SyncedInts(count, null);
    }

    /** Word 0 (low) or 1 (high) of the double's bits, for two consecutive indices. */
    public static int doubleWord(double value, int word) {
        long bits = Double.doubleToRawLongBits(value);
        return word == 0 ? (int) bits : (int) (bits >>> 32);
    }

    @Override
    public int get(int index) {
        return source != null ? source.applyAsInt(index) : values[index];
    }

    @Override
    public void set(int index, int value) {
        values[index] = value;
    }

    @Override
    public int getCount() {
        return values.length;
    }

    public int getInt(int index) {
        return get(index);
    }

    /** The double written with {@link #doubleWord} at {@code index} and {@code index + 1}. */
    public double getDouble(int index) {
        long low = get(index) & 0xFFFFFFFFL;
        long high = (long) get(index + 1) << 32;
        return Double.longBitsToDouble(high | low);
    }
}
