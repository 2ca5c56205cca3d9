// Stand-in for Minecraft's DataLayer; the real class ships with the game.
package net.minecraft.world.level.chunk;

/** Sixteen cubed light values (0-15) of one section, two to a byte. */
public class DataLayer {
    private final byte[] data = new byte[2048];

    public int get(int x, int y, int z) {
        int index = y << 8 | z << 4 | x;
        return data[index >> 1] >> ((index & 1) << 2) & 15;
    }

    public void set(int x, int y, int z, int value) {
        int index = y << 8 | z << 4 | x;
        int shift = (index & 1) << 2;
        data[index >> 1] = (byte) (data[index >> 1] & ~(15 << shift) | (value & 15) << shift);
    }
}
