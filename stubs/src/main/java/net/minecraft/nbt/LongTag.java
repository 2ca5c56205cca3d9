// Stand-in for Minecraft's LongTag (an NBT long); the real class ships with the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.Optional;

public record LongTag(long value) implements Tag {
    public static LongTag valueOf(long value) {
        // A new tag is made on each call here, while Minecraft reuses cached tags for small
        // values.
        return new LongTag(value);
    }

    @Override
    public byte getId() {
        return TAG_LONG;
    }

    @Override
    public LongTag copy() {
        return this;
    }

    @Override
    public void write(DataOutput out) throws IOException {
        out.writeLong(value);
    }

    @Override
    public Optional<Number> asNumber() {
        return Optional.of(value);
    }

    @Override
    public String toString() {
        return String.valueOf(value) + "L";
    }
}
