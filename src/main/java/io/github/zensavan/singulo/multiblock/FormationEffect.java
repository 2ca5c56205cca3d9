package io.github.zensavan.singulo.multiblock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * The sparkle that runs over a structure when it forms: a wave that reaches the cells nearest
 * the controller first. Pending waves are queued and advanced once per server tick.
 */
public final class FormationEffect {
    /** Ticks a wave takes to cross its cells. */
    private static final int DURATION = 20;

    /** A running wave: its cells, nearest first, and the ticks it has run. */
    private static final class Pending {
        final ServerLevel level;
        final List<BlockPos> cells;
        int age;

        Pending(ServerLevel level, List<BlockPos> cells) {
            this.level = level;
            this.cells = cells;
        }
    }

    private static final List<Pending> QUEUE = new ArrayList<>();

    private FormationEffect() {
    }

    /** Plays the wave over {@code cells}, given nearest first. */
    public static void play(ServerLevel level, BlockPos controller, List<BlockPos> cells) {
        QUEUE.add(new Pending(level, List.copyOf(cells)));
    }

    /**
     * Plays the wave over a box of {@code width} by {@code height} by {@code depth} cells around
     * the controller, nearest first.
     */
    public static void play(ServerLevel level, BlockPos controller, int width, int height, int depth) {
        List<BlockPos> cells = new ArrayList<>();
        for (int x = -width / 2; x <= width / 2; x++) {
            for (int y = 0; y <= Math.max(0, height - 1); y++) {
                for (int z = -depth / 2; z <= depth / 2; z++) {
                    cells.add(controller.offset(x, y, z));
                }
            }
        }
        cells.sort(java.util.Comparator.comparingDouble(pos -> pos.distSqr(controller)));
        play(level, controller, cells);
    }

    /**
     * Called on every formation check: the wave plays only when the structure turns from
     * unformed to formed, and not when {@code silent} (the first check after loading).
     */
    public static void onChange(ServerLevel level, BlockPos controller, boolean was, boolean now, boolean silent,
                                int width, int height, int depth) {
        if (!was && now && !silent) play(level, controller, width, height, depth);
    }

    /** Drops only the waves of a level that is closing; other levels' waves keep running. */
    public static void forgetLevel(Level level) {
        QUEUE.removeIf(pending -> pending.level == level);
    }

    /** Advances every wave one tick, sending the particles of the cells it reaches now. */
    public static void onServerTick(ServerTickEvent.Post event) {
        var iterator = QUEUE.iterator();
        while (iterator.hasNext()) {
            Pending pending = iterator.next();
            if (pending.level.getServer() != event.getServer()) continue;
            int size = pending.cells.size();
            int from = size * pending.age / DURATION;
            int to = size * (pending.age + 1) / DURATION;
            for (int i = from; i < to; i++) {
                BlockPos pos = pending.cells.get(i);
                pending.level.sendParticles(ParticleTypes.END_ROD, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        2, 0.3, 0.3, 0.3, 0.01);
            }
            if (++pending.age >= DURATION) iterator.remove();
        }
    }
}
