// Stand-in for Minecraft's StructurePieceSerializationContext; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.pieces;

import net.minecraft.core.RegistryAccess;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** What saving and loading structure pieces may look up. */
public record StructurePieceSerializationContext(RegistryAccess registryAccess,
        StructureTemplateManager structureTemplateManager) {
}
