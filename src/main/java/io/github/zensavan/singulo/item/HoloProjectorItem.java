package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.multiblock.ShapeSpec;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/**
 * The holo projector: it shows a multiblock's blueprint around its controller and counts what
 * the build still needs. The counting is shared with the machine report, which names the
 * materials an unformed structure lacks.
 */
public class HoloProjectorItem extends SinguloItem {
    public HoloProjectorItem(Properties properties, int stage) {
        super(properties.stacksTo(1), stage, false);
    }

    /** The side a controller's structure extends to, as the blueprint reads it. */
    public static Direction backOf(BlockState controller) {
        return Blueprints.backOf(controller);
    }

    /**
     * What a structure of {@code size} at {@code controller} still lacks: for each block of the
     * blueprint, {@code [needed, missing]}, plus the count of foreign blocks standing where the
     * blueprint wants a block or air. The controller itself is not counted.
     */
    public static Shortfall shortfall(Level level, Blueprints.Kind kind, BlockPos controller, Direction back, int size) {
        Map<ItemLike, int[]> counts = new LinkedHashMap<>();
        int blocking = 0;
        for (Map.Entry<BlockPos, BlockState> entry : Blueprints.layout(kind, controller, back, size).entrySet()) {
            if (entry.getKey().equals(controller)) {
                continue;
            }
            BlockState wanted = entry.getValue();
            BlockState present = level.getBlockState(entry.getKey());
            if (wanted.isAir()) {
                if (!present.isAir()) {
                    blocking++;
                }
                continue;
            }
            int[] count = counts.computeIfAbsent(wanted.getBlock(), ignored -> new int[2]);
            count[0]++;
            // A multiblock port may stand in a hull part's place, as ShapeSpec.Slot.fits accepts it.
            if (present.is(wanted.getBlock()) || ShapeSpec.isPort(present)) {
                continue;
            }
            count[1]++;
            if (!present.isAir()) {
                blocking++;
            }
        }
        return new Shortfall(counts, blocking);
    }

    /** A build's missing materials and blocking blocks. */
    public record Shortfall(Map<ItemLike, int[]> counts, int blocking) {
    }
}
