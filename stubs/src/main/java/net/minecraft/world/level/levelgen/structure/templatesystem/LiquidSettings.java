// Stand-in for Minecraft's LiquidSettings; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

/** Whether placed blocks take on the water already there. */
public enum LiquidSettings {
    IGNORE_WATERLOGGING,
    APPLY_WATERLOGGING
}
