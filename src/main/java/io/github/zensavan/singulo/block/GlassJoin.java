/*
 * Decides when faces of glass blocks and their stair and slab shapes are hidden against
 * neighbouring blocks. Each block class overrides skipRendering: matchingPart picks the part of
 * the neighbour that belongs to the same glass, then plain glass hides a face when that part's
 * opposite face is full, while stairs and slabs hide it when the part's shape occludes their own.
 * When nothing matches, the vanilla rule applies. Shapes are always taken at the origin in an
 * empty getter, so results depend only on the block state. PairSlab adds placement that stacks
 * panel slabs or merges two different glass slabs into a mixed glass slab.
 */
package io.github.zensavan.singulo.block;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;

import org.jspecify.annotations.Nullable;

/** Glass-family membership and face culling for glass blocks and their shaped parts. */
public final class GlassJoin {
    private GlassJoin() {
    }

    /** Whether the state's shape fully covers the given face. */
    public static boolean fullFace(BlockState state, Direction face) {
        // The shape is sampled at the origin in an empty getter, so shapes that depend on
        // surrounding blocks are not considered.
        return Block.isFaceFull(state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO), face);
    }

    /**
     * Keyed by block state and never cleared; a concurrent map lets several threads share one
     * cache through computeIfAbsent.
     */
    private static final Map<BlockState, Integer> OCTANTS = new ConcurrentHashMap<>();

    /**
     * Bit {@code (x | y<<1 | z<<2)} is set iff the shape contains the centre of that octant of
     * its own unit cube. Derived from the block's shape and cached per state.
     */
    public static int filledOctants(BlockState state) {
        return OCTANTS.computeIfAbsent(state, s -> {
            var boxes = s.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO).toAabbs();
            int mask = 0;
            for (int octant = 0; octant < 8; octant++) {
                // Each axis bit selects the 0.25 or 0.75 centre; octant 5 (binary 101) samples
                // (0.75, 0.25, 0.75). A bottom slab contains octants 0, 1, 4 and 5, giving mask
                // 51.
                double x = (octant & 1) * 0.5 + 0.25;
                double y = ((octant >> 1) & 1) * 0.5 + 0.25;
                double z = ((octant >> 2) & 1) * 0.5 + 0.25;
                for (AABB box : boxes) {
                    if (box.contains(x, y, z)) {
                        mask |= 1 << octant;
                        // One box containing the centre is enough; the remaining boxes are
                        // skipped.
                        break;
                    }
                }
            }
            return mask;
        });
    }

    /** A shaped block cut from a base block. */
    public interface Shaped {
        Block base();
    }

    public static boolean shapedOf(BlockState state, Block base) {
        // Compares the base block by identity, not by tag or family.
        return state.getBlock() instanceof Shaped shaped && shaped.base() == base;
    }

    public static boolean inFamily(BlockState state) {
        var block = state.getBlock();
        return block instanceof Glass
                || block instanceof MixedGlassSlab
                || block instanceof MixedPanelGlassSlab
                || block instanceof Shaped shaped && shaped.base() instanceof Glass;
    }

    /**
     * The part of {@code neighbor} that matches {@code glass}, or null if none; for a mixed glass
     * slab, the half shaped from {@code glass}.
     */
    public static @Nullable BlockState matchingPart(BlockState neighbor, Block glass) {
        if (neighbor.is(glass) || shapedOf(neighbor, glass)) {
            return neighbor;
        }
        // When the caller is a Glass block, any family member matches, including a different glass
        // or its shapes.
        if (glass instanceof Glass && inFamily(neighbor)) {
            return neighbor;
        }
        // For a mixed glass slab, the bottom half is tried before the top, and the first half
        // shaped from this glass is returned.
        if (neighbor.getBlock() instanceof MixedGlassSlab) {
            for (boolean top : new boolean[] { false, true }) {
                var part = MixedGlassSlab.half(neighbor, top);
                if (shapedOf(part, glass)) {
                    return part;
                }
            }
        }
        return null;
    }

    /**
     * Whether {@code neighbor}'s shape occludes {@code state}'s shape on the given face.
     */
    public static boolean covered(BlockState state, BlockState neighbor, Direction face) {
        return Shapes.blockOccludes(
                state.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO),
                neighbor.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO),
                face);
    }

    public static class Glass extends TransparentBlock {
        public Glass(Properties properties) {
            super(properties);
        }

        @Override
        protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
            // Hides the face only when the matching part fully covers the touching side; a top
            // slab above exposes no full bottom face, so this glass's top face stays drawn.
            var part = matchingPart(neighbor, this);
            return part != null
                    ? fullFace(part, direction.getOpposite())
                    : super.skipRendering(state, neighbor, direction);
        }
    }

    public static class Stairs extends StairBlock implements Shaped {
        private final Supplier<Block> base;

        public Stairs(Supplier<Block> base, Properties properties) {
            super(base.get().defaultBlockState(), properties);
            this.base = base;
        }

        @Override
        public Block base() {
            return base.get();
        }

        @Override
        protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
            var glass = base.get();
            // A full block of the same glass always hides the face, without any shape test.
            if (neighbor.is(glass)) {
                return true;
            }
            var part = matchingPart(neighbor, glass);
            // Stairs compare their own shape with the matching part, so partial shapes hide only
            // faces that are actually occluded.
            return part != null
                    ? covered(state, part, direction)
                    : super.skipRendering(state, neighbor, direction);
        }
    }

    public static class Slab extends SlabBlock implements Shaped {
        private final Supplier<Block> base;

        public Slab(Supplier<Block> base, Properties properties) {
            super(properties);
            this.base = base;
        }

        @Override
        public Block base() {
            return base.get();
        }

        @Override
        protected boolean skipRendering(BlockState state, BlockState neighbor, Direction direction) {
            var glass = base.get();
            // Same shortcut as for stairs: an adjacent full base block always hides the face.
            if (neighbor.is(glass)) {
                return true;
            }
            var part = matchingPart(neighbor, glass);
            return part != null
                    ? covered(state, part, direction)
                    : super.skipRendering(state, neighbor, direction);
        }
    }

    /**
     * A glass slab that stacks with other stackable panel slabs and combines with a slab of a
     * different glass into a mixed glass slab.
     */
    public static final class PairSlab extends Slab implements MixedPanelGlassSlab.Stackable {
        public PairSlab(Supplier<Block> base, Properties properties) {
            super(base, properties);
        }

        @Override
        public boolean fits(BlockState stack, BlockPlaceContext context) {
            // Uses SlabBlock's own replacement rule, so another stackable slab can ask whether
            // this slab would accept it.
            return super.canBeReplaced(stack, context);
        }

        @Override
        protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
            // Replacement is decided by the held item's block; any held item whose block is not
            // Stackable can never replace this slab.
            return Block.byItem(context.getItemInHand().getItem()) instanceof MixedPanelGlassSlab.Stackable other
                    && other.fits(state, context);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            var existing = context.getLevel().getBlockState(context.getClickedPos());
            // Stacking into a panel slab takes priority over merging two glasses.
            var stacked = MixedPanelGlassSlab.stack(existing, this);
            if (stacked != null) {
                return stacked;
            }
            // Merging needs a different PairSlab that is still a single slab, not a double.
            if (existing.getBlock() instanceof PairSlab pair
                    && pair != this
                    && existing.getValue(SlabBlock.TYPE) != SlabType.DOUBLE) {
                var a = MixedGlassSlab.Glass.of(base());
                var b = MixedGlassSlab.Glass.of(pair.base());
                // Both glasses must map to a mixed-slab glass and differ; otherwise placement
                // falls back to a normal slab.
                if (a != null && b != null && a != b) {
                    boolean top = existing.getValue(SlabBlock.TYPE) == SlabType.TOP;
                    // The bottom glass comes first: onto an existing top slab of glass b, the new
                    // slab a fills the bottom, giving (a, b); onto a bottom slab it gives (b, a).
                    return MixedGlassSlab.of(top ? a : b, top ? b : a);
                }
            }
            return super.getStateForPlacement(context);
        }
    }
}
