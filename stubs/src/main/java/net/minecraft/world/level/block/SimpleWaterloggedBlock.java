// Stand-in for Minecraft's SimpleWaterloggedBlock; the real interface ships with the game.
package net.minecraft.world.level.block;

/** A block that can hold a water source in its WATERLOGGED property. */
public interface SimpleWaterloggedBlock {
}
