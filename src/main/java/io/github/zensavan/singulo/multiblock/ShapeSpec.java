package io.github.zensavan.singulo.multiblock;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A multiblock's shape as a grid of cells around its controller, read relative to the side the
 * structure extends to (its back). x runs to the right of a viewer facing the front, y upward, z
 * toward the back. Checks can run over slices of the cells so a large hull is verified over
 * several ticks.
 */
public final class ShapeSpec {
    /** What a cell must hold. */
    public enum Kind {
        /** The controller block itself. */
        CONTROLLER,
        /** A hull part; a multiblock port may stand in its place. */
        PART,
        /** A panel or glass part; ports are not accepted here. */
        PANEL,
        /** Must be empty. */
        AIR,
        /** Not checked. */
        ANY
    }

    /** One cell's rule: its kind and, for PART and PANEL, the blocks that fit. */
    public record Slot(Kind kind, List<Supplier<? extends Block>> blocks) {
        /** Whether the state fits; ports fit PART cells too. */
        boolean fits(BlockState state, Block controller) {
            return switch (kind) {
                case CONTROLLER -> state.is(controller);
                case AIR -> state.isAir();
                case ANY -> true;
                case PART -> isPort(state) || listed(state);
                case PANEL -> listed(state);
            };
        }

        private boolean listed(BlockState state) {
            for (Supplier<? extends Block> block : blocks) {
                if (state.is(block.get())) return true;
            }
            return false;
        }
    }

    private static final Slot ANY = new Slot(Kind.ANY, List.of());

    private final int width;
    private final int height;
    private final int depth;
    private final Slot[] cells;
    private final int cx;
    private final int cy;
    private final int cz;

    /**
     * Builds a spec from layers bottom to top; each layer lists rows front (z = 0) to back, each
     * row one character per cell, left to right. Characters missing from the legend are
     * unchecked; 'C' marks the controller.
     */
    public ShapeSpec(String[][] layers, Map<Character, Slot> legend) {
        height = layers.length;
        depth = layers[0].length;
        width = layers[0][0].length();
        cells = new Slot[width * height * depth];
        int foundX = 0, foundY = 0, foundZ = 0;
        for (int y = 0; y < height; y++) {
            for (int z = 0; z < depth; z++) {
                for (int x = 0; x < width; x++) {
                    char c = layers[y][z].charAt(x);
                    Slot slot = c == 'C' ? new Slot(Kind.CONTROLLER, List.of()) : legend.getOrDefault(c, ANY);
                    if (c == 'C') {
                        foundX = x;
                        foundY = y;
                        foundZ = z;
                    }
                    cells[index(x, y, z)] = slot;
                }
            }
        }
        cx = foundX;
        cy = foundY;
        cz = foundZ;
    }

    /** Whether a block is a multiblock port, which links to the controller once formed. */
    public static boolean isPort(BlockState state) {
        return state.getBlock() instanceof MultiblockPart part && part.role() == MultiblockPart.Role.MULTIBLOCK_PORT;
    }

    private int index(int x, int y, int z) {
        return x + width * (z + depth * y);
    }

    public int width() {
        return width;
    }

    public int height() {
        return height;
    }

    public int depth() {
        return depth;
    }

    public int cellCount() {
        return cells.length;
    }

    public Slot slot(int x, int y, int z) {
        return cells[index(x, y, z)];
    }

    /** The world position of cell (x, y, z) for a controller at {@code origin}. */
    public BlockPos pos(BlockPos origin, Direction back, int x, int y, int z) {
        Direction right = back.getClockWise();
        return origin.relative(right, x - cx).above(y - cy).relative(back, z - cz);
    }

    private BlockPos posOf(BlockPos origin, Direction back, int index) {
        int x = index % width;
        int z = index / width % depth;
        int y = index / (width * depth);
        return pos(origin, back, x, y, z);
    }

    /**
     * Checks cells {@code from} (inclusive) to {@code to} (exclusive, clamped to the cell count)
     * and adds the ports met to {@code portsOut}. Null when a cell lies in an unloaded chunk, so
     * the caller can tell "unknown" from "broken".
     */
    public @Nullable Boolean matchesCells(Level level, BlockPos origin, Direction back, Block controller,
                                          int from, int to, List<BlockPos> portsOut) {
        int end = Math.min(to, cells.length);
        for (int i = Math.max(0, from); i < end; i++) {
            Slot slot = cells[i];
            if (slot.kind() == Kind.ANY) continue;
            BlockPos pos = posOf(origin, back, i);
            if (!level.isLoaded(pos)) return null;
            BlockState state = level.getBlockState(pos);
            if (!slot.fits(state, controller)) return false;
            if (slot.kind() == Kind.PART && isPort(state)) portsOut.add(pos);
        }
        return true;
    }

    /** The whole shape at once; unloaded cells count as a mismatch. */
    public boolean matches(Level level, BlockPos origin, Direction back, Block controller, List<BlockPos> portsOut) {
        return Boolean.TRUE.equals(matchesCells(level, origin, back, controller, 0, cells.length, portsOut));
    }

    /** Whether every chunk the shape touches is loaded. */
    public boolean chunksLoaded(ServerLevel level, BlockPos origin, Direction back) {
        Set<Long> chunks = new HashSet<>();
        for (int i = 0; i < cells.length; i++) {
            BlockPos pos = posOf(origin, back, i);
            if (chunks.add((pos.getX() >> 4) & 0xFFFFFFFFL | (long) (pos.getZ() >> 4) << 32) && !level.isLoaded(pos)) return false;
        }
        return true;
    }
}
