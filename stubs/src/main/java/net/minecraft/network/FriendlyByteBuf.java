// Stand-in for Minecraft's FriendlyByteBuf; the real class ships with the game.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.WrappedByteBuf;

import net.minecraft.core.BlockPos;

/** A netty buffer with the game's own value formats (var-ints, strings, positions, enums). */
public class FriendlyByteBuf extends WrappedByteBuf {
    public static final int MAX_STRING_LENGTH = 32767;

    public FriendlyByteBuf(final ByteBuf source) {
        super(source);
    }

    /** The wrapped buffer. */
    public ByteBuf source() {
        return buf;
    }

    public int readVarInt() {
        return VarInt.read(this);
    }

    public FriendlyByteBuf writeVarInt(final int value) {
        VarInt.write(this, value);
        return this;
    }

    public long readVarLong() {
        return VarLong.read(this);
    }

    public FriendlyByteBuf writeVarLong(final long value) {
        VarLong.write(this, value);
        return this;
    }

    public String readUtf() {
        return readUtf(MAX_STRING_LENGTH);
    }

    public String readUtf(final int maxLength) {
        return Utf8String.read(this, maxLength);
    }

    public FriendlyByteBuf writeUtf(final String text) {
        return writeUtf(text, MAX_STRING_LENGTH);
    }

    public FriendlyByteBuf writeUtf(final String text, final int maxLength) {
        Utf8String.write(this, text, maxLength);
        return this;
    }

    public BlockPos readBlockPos() {
        return readBlockPos(this);
    }

    public FriendlyByteBuf writeBlockPos(final BlockPos pos) {
        writeBlockPos(this, pos);
        return this;
    }

    /** A position as three var-ints, x, y then z. */
    public static BlockPos readBlockPos(final ByteBuf buffer) {
        // The game writes a position as one packed long. These three var-ints are another wire
        // format, so bytes from one cannot be read by the other.
        final int x = VarInt.read(buffer);
        final int y = VarInt.read(buffer);
        final int z = VarInt.read(buffer);
        return new BlockPos(x, y, z);
    }

    public static void writeBlockPos(final ByteBuf buffer, final BlockPos pos) {
        VarInt.write(buffer, pos.getX());
        VarInt.write(buffer, pos.getY());
        VarInt.write(buffer, pos.getZ());
    }

    public <T extends Enum<T>> T readEnum(final Class<T> type) {
        return type.getEnumConstants()[readVarInt()];
    }

    public FriendlyByteBuf writeEnum(final Enum<?> value) {
        return writeVarInt(value.ordinal());
    }
}
