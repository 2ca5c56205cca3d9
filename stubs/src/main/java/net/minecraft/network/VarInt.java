// Stand-in for Minecraft's VarInt; the real class ships with the game.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

/** Ints written in 7-bit groups, low first; the top bit of each byte says another follows. */
public final class VarInt {
    private static final int MAX_BYTES = 5;

    private VarInt() {
    }

    public static int read(final ByteBuf buffer) {
        int value = 0;
        int size = 0;
        byte b;
        do {
            b = buffer.readByte();
            value |= (b & 0x7F) << (size++ * 7);
            if (size > MAX_BYTES) {
                throw new RuntimeException("VarInt too big");
            }
        } while ((b & 0x80) != 0);
        return value;
    }

    public static ByteBuf write(final ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        buffer.writeByte(value);
        return buffer;
    }
}
