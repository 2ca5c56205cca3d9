// Stand-in for Minecraft's ContainerData; the real interface ships with the game.
package net.minecraft.world.inventory;

/** A row of ints a menu keeps in step with the client. */
public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
