/*
 * Entity version of the snapshot renderer, reusing SnapshotBlockRenderer's Capture, batches and
 * submitGeometry. extractRenderState records render output and model submissions inside the same
 * GlowDepth bracket, giving render the entity's yaw and packed light. submit runs the base entity
 * submit first, then replays the recorded geometry with the state's outline color, then the
 * models.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;

import java.util.List;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.entity.Entity;

/**
 * Entity counterpart of {@link SnapshotBlockRenderer}: records the entity's drawing during the
 * extract phase and replays it at submit through the caller's pose, with the entity's outline
 * color.
 */
abstract class SnapshotEntityRenderer<T extends Entity> extends EntityRenderer<T, SnapshotEntityRenderer.State> {

    /** Geometry and model submissions recorded during the extract. */
    static final class State extends EntityRenderState {
        List<SnapshotBlockRenderer.Batch> geometry = List.of();
        List<ModelSubmissions.Draw> models = List.of();
    }

    protected SnapshotEntityRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public final State createRenderState() {
        return new State();
    }

    @Override
    public final void extractRenderState(T entity, State state, float partialTick) {
        // Fills the base state first, including the outlineColor that submit reads.
        super.extractRenderState(entity, state, partialTick);
        SnapshotBlockRenderer.Capture geometry = new SnapshotBlockRenderer.Capture();
        // Closed in finally, so a failing render still ends the GlowDepth bracket.
        GlowDepth.beginExtract();
        try {
            state.models = ModelSubmissions.capture(() -> render(entity, entity.getYRot(), partialTick, new PoseStack(), geometry, getPackedLightCoords(entity, partialTick)));
        } finally {
            GlowDepth.endExtract();
        }
        state.geometry = geometry.finish();
    }

    /** Emits the entity itself; invoked at extract time. */
    protected abstract void render(T entity, float yRot, float partialTick, PoseStack pose, MultiBufferSource bufferSource, int packedLight);

    @Override
    public final void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        super.submit(state, pose, collector, camera);
        // A nonzero outlineColor adds the outline pass for outline-capable batches; 0 skips it.
        SnapshotBlockRenderer.submitGeometry(state.geometry, pose, collector, state.outlineColor);
        ModelSubmissions.submit(state.models, pose, collector);
    }
}
