// Stand-in for Minecraft's Enemy marker; the real interface ships with the game.
package net.minecraft.world.entity.monster;

/** Marks hostile mobs. */
public interface Enemy {
}
