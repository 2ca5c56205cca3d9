/*
 * Splits custom world rendering into two phases. During state extraction, four renderers write
 * into a shared geometry capture while model draws are gathered, and the result is stored as a
 * Frame under KEY in the level render state. During submission, that Frame is read back and its
 * geometry and then its models are handed to the submit collector.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import io.github.zensavan.singulo.Singulo;

import java.util.List;

import net.minecraft.util.context.ContextKey;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

final class WorldGeometry {
    private record Frame(
        List<SnapshotBlockRenderer.Batch> geometry,
        List<ModelSubmissions.Draw> models
    ) {
    }

    private static final ContextKey<Frame> KEY =
        new ContextKey<>(Singulo.id("world_geometry"));

    static void extract(ExtractLevelRenderStateEvent event) {
        var geometry = new SnapshotBlockRenderer.Capture();
        var models = ModelSubmissions.capture(() -> {
            GlowDepth.beginExtract();
            try {
                HologramRenderer.extract(event, new PoseStack(), geometry);
                NeutrinoOverlay.extract(event, new PoseStack(), geometry);
                PipeSurveyRenderer.extract(event, new PoseStack(), geometry);
                SurveyRenderer.extract(event, new PoseStack(), geometry);
            } finally {
                GlowDepth.endExtract();
            }
        });
        event.getRenderState().setRenderData(KEY, new Frame(geometry.finish(), models));
    }

    static void submit(SubmitCustomGeometryEvent event) {
        Frame frame = event.getLevelRenderState().getRenderData(KEY);
        // A missing Frame means extract did not store one for this render state, so there is
        // nothing to submit.
        if (frame == null) return;
        SnapshotBlockRenderer.submitGeometry(frame.geometry(), event.getPoseStack(), event.getSubmitNodeCollector());
        ModelSubmissions.submit(frame.models(), event.getPoseStack(), event.getSubmitNodeCollector());
    }
}
