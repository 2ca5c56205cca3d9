// Stand-in for Minecraft's Utf8String; the real class ships with the game.
package net.minecraft.network;

import io.netty.buffer.ByteBuf;

import java.nio.charset.StandardCharsets;

/** Strings as a var-int byte length, then UTF-8 bytes; at most the given number of chars. */
public final class Utf8String {
    private Utf8String() {
    }

    public static String read(final ByteBuf buffer, final int maxLength) {
        final int maxBytes = maxLength * 3;
        final int length = VarInt.read(buffer);
        if (length > maxBytes) {
            // A bad length throws IllegalArgumentException here, where the game throws netty's
            // DecoderException, and EncoderException on the writing side.
            throw new IllegalArgumentException("The received encoded string buffer length is longer than maximum allowed (" + length + " > " + maxBytes + ")");
        }
        if (length < 0) {
            throw new IllegalArgumentException("The received encoded string buffer length is less than zero! Weird string!");
        }
        final byte[] bytes = new byte[length];
        buffer.readBytes(bytes);
        final String text = new String(bytes, StandardCharsets.UTF_8);
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("The received string length is longer than maximum allowed (" + text.length() + " > " + maxLength + ")");
        }
        return text;
    }

    public static void write(final ByteBuf buffer, final CharSequence text, final int maxLength) {
        if (text.length() > maxLength) {
            throw new IllegalArgumentException("String too big (was " + text.length() + " characters, max " + maxLength + ")");
        }
        final byte[] bytes = text.toString().getBytes(StandardCharsets.UTF_8);
        if (bytes.length > maxLength * 3) {
            throw new IllegalArgumentException("String too big (was " + bytes.length + " bytes encoded, max " + maxLength * 3 + ")");
        }
        VarInt.write(buffer, bytes.length);
        buffer.writeBytes(bytes);
    }
}
