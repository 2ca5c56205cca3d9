// Stand-in for Minecraft's StructureSet; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure;

import java.util.List;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** Structures that share one placement, with their weights. */
public record StructureSet(List<StructureSelectionEntry> structures, StructurePlacement placement) {
    /**
     * Structure sets come from data packs that the stand-in does not generate worlds from; the
     * codec reads none.
     */
    public static final Codec<StructureSet> DIRECT_CODEC = Codec.STRING.flatXmap(
            name -> DataResult.<StructureSet>error(() -> "Structure sets are not read here: " + name),
            set -> DataResult.<String>error(() -> "Structure sets are not written here"));

    /** One structure of the set. */
    public record StructureSelectionEntry(Holder<Structure> structure, int weight) {
    }
}
