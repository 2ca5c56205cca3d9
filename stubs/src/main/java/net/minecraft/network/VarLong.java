// Stand-in for Minecraft's VarLong; the real class ships with the game.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Longs written in 7-bit groups, low first; the top bit of each byte says another follows. */
public final class VarLong {
    private static final int MAX_BYTES = 10;

    private VarLong() {
    }

    public static long read(final ByteBuf buffer) {
        long value = 0L;
        int size = 0;
        byte b;
        do {
            b = buffer.readByte();
            value |= (long) (b & 0x7F) << (size++ * 7);
            if (size > MAX_BYTES) {
                throw new RuntimeException("VarLong too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(final ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0L) {
            buffer.writeByte((int) (value & 0x7FL) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte((int) value);
        return buffer;
    }
}
