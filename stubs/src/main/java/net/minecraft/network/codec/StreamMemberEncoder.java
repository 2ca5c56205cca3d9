// Stand-in for Minecraft's StreamMemberEncoder; the real interface ships with the game.
package net.minecraft.network.codec;

/** Writes a value to a buffer, as a method of the value. */
@FunctionalInterface
public interface StreamMemberEncoder<O, T> {
    void encode(T value, O buffer);
}
