// Stand-in for Minecraft's ShortTag (an NBT short); the real class ships with the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record ShortTag(short value) implements Tag {
    /**
     * Always builds a new tag, where the game hands out cached instances for small values.
     */
    public static ShortTag valueOf(short value) {
        return new ShortTag(value);
    }

    @Override
    public byte getId() {
        return TAG_SHORT;
    }

    @Override
    public ShortTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeShort(value);
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value) + "s";
    }
}
