// Stand-in for Minecraft's StructureProcessor; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.templatesystem;

import org.jspecify.annotations.Nullable;

/** Changes or drops template blocks as they are placed. */
public abstract class StructureProcessor {
    /** The block to place instead, or null to skip it. */
    public abstract StructureTemplate.@Nullable StructureBlockInfo process(StructureTemplate.StructureBlockInfo info);
}
