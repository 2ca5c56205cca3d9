/*
 * Collects Draw objects in a per-thread list while a runnable runs, and replays them later against
 * a caller's pose and collector. capture saves and restores any outer list, so captures can nest;
 * add throws if called outside a capture.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;

/**
 * Captures an item model's deferred nodes so an entity can place them in its
 * own batch.
 */
final class ModelSubmissions {
    private static final ThreadLocal<List<Draw>> ACTIVE = new ThreadLocal<>();

    static List<Draw> capture(Runnable submission) {
        List<Draw> previous = ACTIVE.get();
        List<Draw> draws = new ArrayList<>();
        ACTIVE.set(draws);
        try {
            submission.run();
            // The immutable copy is made before the finally block swaps the list out.
            return List.copyOf(draws);
        } finally {
            // With no outer capture, the thread-local is removed entirely.
            if (previous == null) {
                ACTIVE.remove();
            } else {
                ACTIVE.set(previous);
            }
        }
    }

    static void add(Draw draw) {
        List<Draw> draws = ACTIVE.get();
        if (draws == null) {
            throw new IllegalStateException("Item model submitted outside Singulo extraction");
        }
        draws.add(draw);
    }

    /**
     * Replays the draws in the order they were added, all against the same pose and collector.
     */
    static void submit(List<Draw> draws, PoseStack pose, SubmitNodeCollector collector) {
        for (Draw draw : draws) {
            draw.submit(pose, collector);
        }
    }

    interface Draw {
        void submit(PoseStack pose, SubmitNodeCollector collector);
    }
}
