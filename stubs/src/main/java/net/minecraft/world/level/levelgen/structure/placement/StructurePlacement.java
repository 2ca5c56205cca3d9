// Stand-in for Minecraft's StructurePlacement; the real class ships with the game.
package net.minecraft.world.level.levelgen.structure.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;

import net.minecraft.resources.Identifier;

/** Where in the world the structures of a set may start. */
public abstract class StructurePlacement {
    private static final Identifier RANDOM_SPREAD = Identifier.withDefaultNamespace("random_spread");

    /** A placement dispatched on its {@code "type"}; random spread is the only kind here. */
    public static final Codec<StructurePlacement> CODEC = Identifier.CODEC
            .validate(type -> type.equals(RANDOM_SPREAD) ? DataResult.success(type)
                    : DataResult.error(() -> "Unknown structure placement type: " + type))
            .dispatch(placement -> RANDOM_SPREAD, type -> RandomSpreadStructurePlacement.CODEC);

    /** Further filters (such as exclusion zones) on a candidate chunk; none here. */
    public boolean applyAdditionalChunkRestrictions(int chunkX, int chunkZ, long seed) {
        return true;
    }
}
