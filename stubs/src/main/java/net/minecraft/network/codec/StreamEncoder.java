// Stand-in for Minecraft's StreamEncoder; the real interface ships with the game.
package net.minecraft.network.codec;

/** Writes a value to a buffer. */
@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
