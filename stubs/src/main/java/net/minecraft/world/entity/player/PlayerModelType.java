// Stand-in for Minecraft's PlayerModelType; the real class ships with the game.
package net.minecraft.world.entity.player;

/** The two player skin models: wide arms and slim arms; the client has a player renderer for each. */
public enum PlayerModelType {
    WIDE,
    SLIM
}
