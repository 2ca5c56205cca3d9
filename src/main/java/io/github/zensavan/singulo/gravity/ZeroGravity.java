package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.Singulo;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.entity.living.LivingFallEvent;

/**
 * Server-side registry of zero-gravity columns.
 *
 * <p>Zones are indexed per level by packed (x, z) block column. Living entities inside a zone get a
 * transient {@code GRAVITY} attribute modifier that cancels gravity, which is removed again when
 * they leave the volume.</p>
 */
public final class ZeroGravity {

    /** Default cube height. */
    public static final int DEFAULT_HEIGHT = 5;

    /** Cost at {@link #DEFAULT_HEIGHT}. */
    public static final long BASE_COST = 30L;

    /** Per-step growth factor. */
    public static final double GROWTH = 1.4;

    static final Identifier ID = Singulo.id("zero_gravity");

    private ZeroGravity() {}

    /** Cost for an emitter at the given height, growing geometrically from {@link #BASE_COST}. */
    public static long costPerBlock(int height) {
        // Grows by 1.4x per block of height from 30 at height 5. Height 7 gives 30 * 1.96 = 58.8,
        // which rounds to 59. Height 3 gives about 15.3, which rounds to 15.
        double raw = BASE_COST * Math.pow(GROWTH, height - DEFAULT_HEIGHT);
        // Very large heights push the power past the long range, so the cost saturates instead.
        if (raw >= Long.MAX_VALUE) return Long.MAX_VALUE;
        // The floor of 1 keeps small or negative heights from costing zero. Height -10 gives about
        // 0.19, which would round to 0.
        return Math.max(1L, Math.round(raw));
    }

    /** Adds two values, returning {@link Long#MAX_VALUE} on overflow. */
    public static long saturatedAdd(long a, long b) {
        long r = a + b;
        // The sum has overflowed only when its sign differs from the signs of both operands.
        return ((a ^ r) & (b ^ r)) < 0 ? Long.MAX_VALUE : r;
    }

    // Packed (x, z) block-column key.
    private static long column(int x, int z) {
        // The mask stops a negative z from sign-extending over x's high bits. For z = -1 only the
        // low word becomes 0xffffffff.
        return (long) x << 32 | (long) z & 0xffffffffL;
    }

    /** Entry = (blockY in high 32 bits, height in low 32 bits). */
    private static long entry(int y, int height) {
        // Height is masked the same way. Y is read back with an arithmetic >> 32, so negative base
        // Y values survive.
        return (long) y << 32 | (long) height & 0xffffffffL;
    }

    /**
     * Weak keys let an unloaded Level be collected. Each per-level map is guarded by locking on
     * the map itself.
     */
    private static final Map<Level, Long2ObjectOpenHashMap<LongArrayList>> ZONES =
            Collections.synchronizedMap(new WeakHashMap<>());

    /** Registers (or re-registers) the zone based at {@code base} with the given cube height. */
    static void put(Level level, BlockPos base, int height) {
        // Only the server tracks zones, and inZone on a client level always finds nothing.
        if (level.isClientSide()) return;
        var byCol = ZONES.computeIfAbsent(level, ignored -> new Long2ObjectOpenHashMap<>());
        synchronized (byCol) {
            LongArrayList entries = byCol.computeIfAbsent(
                    column(base.getX(), base.getZ()), ignored -> new LongArrayList(1));
            // A column keeps at most one entry per base Y. Re-registering replaces the height
            // rather than stacking a second zone.
            for (int i = 0; i < entries.size(); i++) {
                if ((int) (entries.getLong(i) >> 32) == base.getY()) {
                    entries.set(i, entry(base.getY(), height));
                    return;
                }
            }
            entries.add(entry(base.getY(), height));
        }
    }

    /** Removes the registration for the zone based at {@code base}, if any. */
    static void remove(Level level, BlockPos base) {
        var byCol = ZONES.get(level);
        if (byCol == null) return;
        synchronized (byCol) {
            long col = column(base.getX(), base.getZ());
            LongArrayList entries = byCol.get(col);
            if (entries == null) return;
            entries.removeIf(e -> (int) (e >> 32) == base.getY());
            // Empty lists are dropped so a column with no zones has no key at all.
            if (entries.isEmpty()) byCol.remove(col);
        }
    }

    /** @return true if a zero-gravity volume covers the given position */
    public static boolean inZone(Level level, double x, double y, double z) {
        var byCol = ZONES.get(level);
        if (byCol == null || byCol.isEmpty()) return false;
        int bx = (int) Math.floor(x);
        int bz = (int) Math.floor(z);
        synchronized (byCol) {
            LongArrayList entries = byCol.get(column(bx, bz));
            if (entries == null) return false;
            for (int i = 0; i < entries.size(); i++) {
                long e = entries.getLong(i);
                // The volume starts one block above the base. Base Y 64 with height 5 covers 64.99
                // <= y < 70, and the 0.01 slack admits feet resting just under the floor.
                int floorY = (int) (e >> 32) + 1;
                int height = (int) e;
                if (y >= floorY - 0.01 && y < (double) floorY + height) return true;
            }
            return false;
        }
    }

    /**
     * Adds or removes the transient no-gravity modifier on a single entity, depending on whether it
     * is currently inside a zone.
     */
    static void update(LivingEntity entity) {
        if (entity.level().isClientSide()) return;
        var gravity = entity.getAttribute(Attributes.GRAVITY);
        if (gravity == null) return;
        // Self-propelled entities are never made weightless by a zone.
        boolean inZone = !GravityEffects.selfPropelled(entity)
                && inZone(entity.level(), entity.getX(), entity.getY(), entity.getZ());
        // The modifier is only added when absent, since vanilla rejects adding a modifier whose id
        // is already applied.
        boolean applied = gravity.hasModifier(ID);
        if (inZone && !applied) {
            // ADD_MULTIPLIED_TOTAL with -1 scales the final gravity by (1 - 1) = 0.
            gravity.addTransientModifier(new AttributeModifier(
                    ID, -1.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL));
        } else if (!inZone && applied) {
            gravity.removeModifier(ID);
        }
        // While floating in the volume neutralise any accumulated fall distance.
        if (inZone) entity.resetFallDistance();
    }

    /** Cancels fall damage while a living entity floats inside a zero-gravity volume. */
    public static void onFall(LivingFallEvent event) {
        LivingEntity entity = event.getEntity();
        if (entity.level().isClientSide()) return;
        // This checks position only, so fall damage is cancelled here even for self-propelled
        // entities.
        if (inZone(entity.level(), entity.getX(), entity.getY(), entity.getZ())) {
            event.setCanceled(true);
            entity.resetFallDistance();
        }
    }

    /** Drops every registration belonging to an unloading level. */
    public static void forgetLevel(Level level) {
        ZONES.remove(level);
    }

    /** Drops registrations whose column is inside a chunk that is unloading. */
    public static void forgetChunk(Level level, ChunkPos pos) {
        var byCol = ZONES.get(level);
        if (byCol == null) return;
        synchronized (byCol) {
            // This removes all 256 columns of the 16x16 chunk, including every base Y stacked in
            // them.
            for (int x = pos.getMinBlockX(); x <= pos.getMaxBlockX(); x++) {
                for (int z = pos.getMinBlockZ(); z <= pos.getMaxBlockZ(); z++) {
                    byCol.remove(column(x, z));
                }
            }
        }
    }

    /** @return true if the entity currently carries the zero-gravity modifier */
    public static boolean weightless(LivingEntity entity) {
        var gravity = entity.getAttribute(Attributes.GRAVITY);
        return gravity != null && gravity.hasModifier(ID);
    }
}
