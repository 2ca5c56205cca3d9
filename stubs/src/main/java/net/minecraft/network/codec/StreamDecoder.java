// Stand-in for Minecraft's StreamDecoder; the real interface ships with the game.
package net.minecraft.network.codec;

/** Reads a value from a buffer. */
@FunctionalInterface
public interface StreamDecoder<I, T> {
    T decode(I buffer);
}
