package io.github.zensavan.singulo.machine;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

/**
 * The fields that change how fast time runs in a level, each kept by the block at its owner
 * position: an accelerating field (a running Tipler cylinder) or a slowing one.
 */
public final class TimeFields {
    /** A sphere of {@code radius} blocks around {@code center}. */
    private record Field(BlockPos center, int radius, boolean accelerate) {
        boolean covers(BlockPos pos) {
            return center.distSqr(pos) <= (double) radius * radius;
        }
    }

    private static final Map<Level, Map<BlockPos, Field>> FIELDS = new HashMap<>();

    private TimeFields() {
    }

    /** Sets (or replaces) the field kept by {@code owner}. */
    public static void set(Level level, BlockPos owner, BlockPos center, int radius, boolean accelerate) {
        FIELDS.computeIfAbsent(level, l -> new LinkedHashMap<>())
                .put(owner.immutable(), new Field(center.immutable(), radius, accelerate));
    }

    /**
     * How time runs at {@code pos}: 1 inside an accelerating field, -1 inside only slowing ones,
     * 0 outside every field.
     */
    public static int state(Level level, BlockPos pos) {
        Map<BlockPos, Field> fields = FIELDS.get(level);
        if (fields == null) {
            return 0;
        }
        int state = 0;
        for (Field field : fields.values()) {
            if (field.covers(pos)) {
                if (field.accelerate()) {
                    return 1;
                }
                state = -1;
            }
        }
        return state;
    }

    /** Removes the field kept by {@code owner}. */
    public static void remove(Level level, BlockPos owner) {
        Map<BlockPos, Field> fields = FIELDS.get(level);
        if (fields != null && fields.remove(owner) != null && fields.isEmpty()) {
            FIELDS.remove(level);
        }
    }

    /** Drops the fields of a level that closes. */
    public static void forgetLevel(Level level) {
        FIELDS.remove(level);
    }
}
