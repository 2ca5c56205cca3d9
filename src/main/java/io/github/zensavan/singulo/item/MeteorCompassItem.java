/*
 * Points a lodestone-style tracker at the nearest unmined meteor crater core. On the server, use
 * runs nearestCore, which walks each random-spread placement of the crater structure cell by cell
 * through nearestInCells and resolves every cell to a core through its structure start. The result
 * is stored in the LODESTONE_TRACKER component. Once a second, inventoryTick clears that component
 * if the targeted core has since been mined.
 */
package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.nature.MeteorCores;
import io.github.zensavan.singulo.nature.MeteorCraterPiece;

import java.util.List;
import java.util.Optional;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.LodestoneTracker;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;
import net.minecraft.world.level.chunk.status.ChunkStatus;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureCheckResult;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.placement.RandomSpreadStructurePlacement;
import net.minecraft.world.level.levelgen.structure.placement.StructurePlacement;

/** 隕石のコンパス: 一番近い未採掘の隕石核を指し、採掘された核は追わない。 */
public class MeteorCompassItem extends SinguloItem {
    /**
     * Largest ring searched, covering up to 9 by 9 placement cells around the player's own cell.
     */
    public static final int SEARCH_CELLS = 4;

    public MeteorCompassItem(Properties props, int stage) {
        super(props.stacksTo(1), stage, false);
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (level.isClientSide()) return Interactions.success(stack);
        ServerLevel server = (ServerLevel) level;
        // The 60-tick (3 second) cooldown is set before the search, so failed searches are
        // throttled too.
        player.getCooldowns().addCooldown(stack, 60);
        BlockPos seek = nearestCore(server, player.blockPosition());
        if (seek == null) {
            // Drops any old target so the compass stops pointing at a stale core.
            stack.remove(DataComponents.LODESTONE_TRACKER);
            player.sendOverlayMessage(Component.translatable("compass.singulo.meteor.not_found"));
            return Interactions.fail(stack);
        }
        // Tracked is false, so the vanilla tracker does not require a lodestone block at the
        // position.
        stack.set(DataComponents.LODESTONE_TRACKER, new LodestoneTracker(
                Optional.of(GlobalPos.of(level.dimension(), seek)), false));
        // Uses the player's own Y for the target, so the distance is horizontal: 30 blocks east
        // and 40 south reads 50.
        int distance = (int) Math.sqrt(player.blockPosition().distSqr(new BlockPos(seek.getX(), player.getBlockY(), seek.getZ())));
        player.sendOverlayMessage(Component.translatable("compass.singulo.meteor.found", distance));
        level.playSound(null, player.blockPosition(), SoundEvents.LODESTONE_COMPASS_LOCK, SoundSource.PLAYERS, 1f, 1.2f);
        return Interactions.success(stack);
    }

    @Override
    public void inventoryTick(ItemStack stack, Level level, Entity entity, int slot, boolean selected) {
        // Only on the server, and only on every 20th tick of the holder's tick counter.
        if (!(level instanceof ServerLevel server) || entity.tickCount % 20 != 0) return;
        GlobalPos pointing = ExplorerCompassItem.pointing(stack);
        // Targets in another dimension are left alone.
        if (pointing == null || !pointing.dimension().equals(level.dimension())) return;
        if (!MeteorCores.mined(server, pointing.pos())) return;
        stack.remove(DataComponents.LODESTONE_TRACKER);
        if (entity instanceof Player player && selected) {
            player.sendOverlayMessage(Component.translatable("compass.singulo.meteor.mined"));
        }
    }

    /**
     * Returns null when the meteor_crater structure is not registered or when no placement finds
     * an unmined core.
     */
    public static BlockPos nearestCore(ServerLevel server, BlockPos from) {
        var registry = server.registryAccess().lookupOrThrow(Registries.STRUCTURE);
        var key = ResourceKey.create(Registries.STRUCTURE, Singulo.id("meteor_crater"));
        var holder = registry.get(key);
        if (holder.isEmpty()) return null;
        Structure structure = holder.get().value();
        ChunkGeneratorStructureState state = server.getChunkSource().getGeneratorState();
        BlockPos best = null;
        for (StructurePlacement raw : state.getPlacementsForStructure(holder.get())) {
            if (!(raw instanceof RandomSpreadStructurePlacement placement)) continue;
            // Cell (x, z) maps to the region starting at chunk x * spacing, z * spacing, where the
            // placement picks its candidate chunk; mined cores count as no find.
            BlockPos found = nearestInCells(from, placement.spacing(), SEARCH_CELLS, (x, z) -> {
                BlockPos start = core(server, placement.getPotentialStructureChunk(
                        state.getLevelSeed(), x * placement.spacing(), z * placement.spacing()), structure, placement);
                return start != null && !MeteorCores.mined(server, start) ? start : null;
            });
            // Across placements, the horizontally closest result wins.
            if (found != null && (best == null || horizontal(from, found) < horizontal(from, best))) best = found;
        }
        return best;
    }

    public static BlockPos nearestInCells(BlockPos from, int spacing, int maxRing, CellLookup lookup) {
        // Cell index of the player's chunk. floorDiv keeps negatives right: block x -1 is chunk
        // -1, which with spacing 32 is cell -1, not 0.
        int centerX = Math.floorDiv(from.getX() >> 4, spacing);
        int centerZ = Math.floorDiv(from.getZ() >> 4, spacing);
        double ringSpacing = spacing * 16.0;
        BlockPos best = null;
        // Any cell on ring r lies at least (r - 1) cell widths from the player. With spacing 32
        // (512 blocks) and a best of 300, ring 2's bound is 1 * 512 - 2 = 510, so the search ends
        // after ring 1.
        double bestDistance = Double.MAX_VALUE;
        // 外側のリングがこれ以上近くならない距離まで来たら打ち切る。
        for (int ring = 0; ring <= maxRing && (best == null || (ring - 1) * ringSpacing - 2 < bestDistance); ring++) {
            for (int x = -ring; x <= ring; x++) for (int z = -ring; z <= ring; z++) {
                // Interior cells belong to earlier rings, so only the square border at Chebyshev
                // distance ring is looked up.
                if (Math.max(Math.abs(x), Math.abs(z)) != ring) continue;
                BlockPos found = lookup.at(centerX + x, centerZ + z);
                if (found == null) continue;
                double distance = horizontal(from, found);
                if (distance < bestDistance) {
                    best = found;
                    bestDistance = distance;
                }
            }
        }
        return best;
    }

    private static double horizontal(BlockPos a, BlockPos b) {
        return Math.hypot(a.getX() - b.getX(), a.getZ() - b.getZ());
    }

    private static BlockPos core(ServerLevel server, ChunkPos chunk, Structure structure, StructurePlacement placement) {
        // START_NOT_PRESENT rules the chunk out cheaply; any other result goes on to load the
        // chunk to the STRUCTURE_STARTS stage.
        if (server.structureManager().checkStructurePresence(chunk, structure, placement, false)
                == StructureCheckResult.START_NOT_PRESENT) return null;
        var start = server.getChunk(chunk.x(), chunk.z(), ChunkStatus.STRUCTURE_STARTS).getStartForStructure(structure);
        if (start == null || !start.isValid()) return null;
        for (StructurePiece piece : start.getPieces()) {
            // The first crater piece supplies the core; a start without one yields null.
            if (piece instanceof MeteorCraterPiece crater) return crater.corePos();
        }
        return null;
    }

    @Override
    public boolean isFoil(ItemStack stack) {
        // 追跡中でも輝かせない。
        return false;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        super.appendHoverText(stack, context, tooltip, flag);
        // Reads the same tracker component that use writes.
        if (ExplorerCompassItem.pointing(stack) == null) {
            tooltip.add(Component.translatable("compass.singulo.meteor.idle").withStyle(ChatFormatting.DARK_GRAY));
        }
    }

    @FunctionalInterface
    public interface CellLookup {
        /**
         * Receives placement cell indices, not chunk or block coordinates, and returns null when
         * the cell has no target.
         */
        BlockPos at(int x, int z);
    }
}
