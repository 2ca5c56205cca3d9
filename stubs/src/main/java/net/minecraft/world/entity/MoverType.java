// Stand-in for Minecraft's MoverType; the real enum ships with the game.
package net.minecraft.world.entity;

/** Who caused an entity's move. */
public enum MoverType {
    SELF,
    PLAYER,
    PISTON,
    SHULKER_BOX,
    SHULKER
}
