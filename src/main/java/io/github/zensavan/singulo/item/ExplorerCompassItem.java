package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.List;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

import org.jspecify.annotations.Nullable;

/**
 * The explorer compass: it points at the nearest ruin facility of its level. Each upgrade tunes
 * it to the facilities of the next stage of the ruins, and the first facility of a stage is the
 * one it seeks. The target it found is kept as a lodestone tracker, which the other compasses
 * read through {@link #pointing}.
 */
public class ExplorerCompassItem extends SinguloItem {
    /** The facilities each compass level can seek; the first of each is the one it points to. */
    private static final List<List<String>> LEVELS = List.of(
            List.of("research_building"),
            List.of("culture_facility"),
            List.of("culture_facility", "android_lab"),
            List.of("sunken_reactor", "final_lab"));

    public ExplorerCompassItem(Properties properties, int stage) {
        super(properties.stacksTo(1), stage, false);
    }

    /** The position a compass stack tracks, or null while it tracks nothing. */
    public static @Nullable GlobalPos pointing(ItemStack stack) {
        LodestoneTracker tracker = stack.get(DataComponents.LODESTONE_TRACKER);
        return tracker == null ? null : tracker.target().orElse(null);
    }

    /** Raises the compass one level, up to the last; the old target is dropped. */
    public static void upgrade(ItemStack stack) {
        stack.set(SinguloComponents.COMPASS_LEVEL.get(), Math.min(LEVELS.size() - 1, level(stack) + 1));
        stack.remove(DataComponents.LODESTONE_TRACKER);
    }

    /** The facility ids the compass can seek at its level. */
    public static List<String> targets(ItemStack stack) {
        return LEVELS.get(level(stack));
    }

    /** The facility id the compass seeks. */
    public static String targetId(ItemStack stack) {
        return targets(stack).getFirst();
    }

    private static int level(ItemStack stack) {
        return Math.clamp(stack.getOrDefault(SinguloComponents.COMPASS_LEVEL.get(), 0), 0, LEVELS.size() - 1);
    }

    /** Seeks the nearest facility of the target kind and tracks it. */
    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!(level instanceof ServerLevel server)) {
            return Interactions.success(stack);
        }
        player.getCooldowns().addCooldown(stack, 60);
        BlockPos found = nearest(server, targetId(stack), player.blockPosition());
        if (found == null) {
            stack.remove(DataComponents.LODESTONE_TRACKER);
            player.sendOverlayMessage(Component.translatable("compass.singulo.explorer.not_found"));
            return Interactions.fail(stack);
        }
        stack.set(DataComponents.LODESTONE_TRACKER,
                new LodestoneTracker(Optional.of(GlobalPos.of(level.dimension(), found)), false));
        player.sendOverlayMessage(Component.translatable("compass.singulo.explorer.found",
                Component.translatable("ruin.singulo." + targetId(stack))));
        return Interactions.success(stack);
    }

    /** The centre of the nearest start of the facility's structure, searched like the meteor compass. */
    private static @Nullable BlockPos nearest(ServerLevel server, String id, BlockPos from) {
        var holder = server.registryAccess().lookupOrThrow(Registries.STRUCTURE)
                .get(ResourceKey.create(Registries.STRUCTURE, Singulo.id(id)));
        if (holder.isEmpty()) {
            return null;
        }
        Structure structure = holder.get().value();
        ChunkGeneratorStructureState state = server.getChunkSource().getGeneratorState();
        BlockPos best = null;
        for (StructurePlacement raw : state.getPlacementsForStructure(holder.get())) {
            if (!(raw instanceof RandomSpreadStructurePlacement placement)) {
                continue;
            }
            BlockPos found = MeteorCompassItem.nearestInCells(from, placement.spacing(), MeteorCompassItem.SEARCH_CELLS,
                    (x, z) -> start(server, placement.getPotentialStructureChunk(state.getLevelSeed(),
                            x * placement.spacing(), z * placement.spacing()), structure, placement));
            if (found != null && (best == null || from.distSqr(found) < from.distSqr(best))) {
                best = found;
            }
        }
        return best;
    }

    private static @Nullable BlockPos start(ServerLevel server, ChunkPos chunk, Structure structure, StructurePlacement placement) {
        if (server.structureManager().checkStructurePresence(chunk, structure, placement, false)
                == StructureCheckResult.START_NOT_PRESENT) {
            return null;
        }
        var start = server.getChunk(chunk.x(), chunk.z(), ChunkStatus.STRUCTURE_STARTS).getStartForStructure(structure);
        return start == null || !start.isValid() ? null : start.getBoundingBox().getCenter();
    }
}
