// Stand-in for Minecraft's AttachFace; the real enum ships with the game.
package net.minecraft.world.level.block.state.properties;

import net.minecraft.util.StringRepresentable;

/** The face of its support that a lever hangs on: the floor below, a wall beside, or the ceiling above. */
public enum AttachFace implements StringRepresentable {
    FLOOR("floor"),
    WALL("wall"),
    CEILING("ceiling");

    private final String name;

    AttachFace(String name) {
        this.name = name;
    }

    @Override
    public String getSerializedName() {
        return name;
    }

    @Override
    public String toString() {
        return name;
    }
}
