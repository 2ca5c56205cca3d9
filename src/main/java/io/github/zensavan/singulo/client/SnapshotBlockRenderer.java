/*
 * Lets subclasses draw through an ordinary MultiBufferSource while the frame is actually rendered
 * through submit nodes. extractRenderState runs the subclass render into a Capture, inside a
 * GlowDepth begin/end bracket and a ModelSubmissions capture. RecordingConsumer turns the vertex
 * calls into immutable Vertex records grouped by RenderType. submit replays the geometry and then
 * the models through the pose it is given. Capture and submitGeometry are package-visible, so
 * other renderers can use the same recording and replay.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.OutlineBufferSource;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Block entity renderer that draws through a plain {@link MultiBufferSource} during the extract
 * phase, records the vertices, and replays them at submit time through the supplied pose.
 */
abstract class SnapshotBlockRenderer<T extends BlockEntity> implements BlockEntityRenderer<T, SnapshotBlockRenderer.State> {

    /** Geometry and model submissions recorded during the extract. */
    static final class State extends BlockEntityRenderState {
        /**
         * Empty defaults mean a state that was never extracted submits nothing.
         */
        List<Batch> geometry = List.of();
        List<ModelSubmissions.Draw> models = List.of();
    }

    record Vertex(float x, float y, float z, int color, float u, float v, int overlay, int light, float nx, float ny, float nz, float width) {
    }

    /**
     * Vertices for one render type, kept in the order they were emitted.
     */
    record Batch(RenderType type, List<Vertex> vertices) {
    }

    @Override
    public final State createRenderState() {
        return new State();
    }

    @Override
    public final void extractRenderState(T blockEntity, State state, float partialTick, Vec3 cameraPosition, ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        // Runs first because it fills the base state fields, including the lightCoords passed to
        // render below.
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);

        Capture geometry = new Capture();
        // endExtract sits in finally, so the bracket is closed even if render throws.
        GlowDepth.beginExtract();
        try {
            // render gets a fresh identity PoseStack, so the recorded coordinates are block-local
            // and the real pose is applied only at submit.
            state.models = ModelSubmissions.capture(() -> render(blockEntity, partialTick, new PoseStack(), geometry, state.lightCoords, OverlayTexture.NO_OVERLAY));
        } finally {
            GlowDepth.endExtract();
        }
        state.geometry = geometry.finish();
    }

    /** Emits the block itself; the captured buffer is replayed at submit through the supplied pose. */
    protected abstract void render(T blockEntity, float partialTick, PoseStack pose, MultiBufferSource bufferSource, int packedLight, int packedOverlay);

    @Override
    public final void submit(State state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
        // Block entities pass outline color 0, so their geometry never gets the outline pass.
        submitGeometry(state.geometry, pose, collector);
        ModelSubmissions.submit(state.models, pose, collector);
    }

    static void submitGeometry(List<Batch> batches, PoseStack pose, SubmitNodeCollector collector) {
        submitGeometry(batches, pose, collector, 0);
    }

    /** {@code outlineColor} 0 skips the outline pass. */
    static void submitGeometry(List<Batch> batches, PoseStack pose, SubmitNodeCollector collector, int outlineColor) {
        for (Batch batch : batches) {
            // When GlowDepth accepts the batch it takes over that batch's drawing, and the normal
            // submission is skipped.
            if (GlowDepth.submitDeferred(batch, pose)) {
                continue;
            }
            collector.submitCustomGeometry(pose, batch.type(), (entry, consumer) -> {
                // Outline-type batches are not drawn in the normal pass; they only appear in the
                // outline pass below.
                if (!batch.type().isOutline()) {
                    emitBatch(batch, entry, consumer);
                }
                // Outline geometry goes through the outline buffer source with the requested color.
                if (outlineColor != 0 && (batch.type().isOutline() || batch.type().outline().isPresent())) {
                    OutlineBufferSource outline = Minecraft.getInstance().renderBuffers().outlineBufferSource();
                    outline.setColor(outlineColor);
                    emitBatch(batch, entry, outline.getBuffer(batch.type()));
                }
            });
        }
    }

    /**
     * The submit entry transforms both position and normal, which puts the block-local data into
     * the caller's space.
     */
    private static void emitBatch(Batch batch, PoseStack.Pose entry, VertexConsumer consumer) {
        for (Vertex vertex : batch.vertices()) {
            consumer.addVertex(entry, vertex.x(), vertex.y(), vertex.z())
                    .setColor(vertex.color())
                    .setUv(vertex.u(), vertex.v())
                    .setOverlay(vertex.overlay())
                    .setLight(vertex.light())
                    .setNormal(entry, vertex.nx(), vertex.ny(), vertex.nz())
                    .setLineWidth(vertex.width());
        }
    }

    /**
     * LinkedHashMap keeps render types in the order they were first requested, and batches replay
     * in that order. Repeated getBuffer calls for one type return the same consumer, so its
     * vertices accumulate.
     */
    static final class Capture implements MultiBufferSource {
        private final Map<RenderType, RecordingConsumer> buffers = new LinkedHashMap<>();

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return buffers.computeIfAbsent(type, ignored -> new RecordingConsumer());
        }

        /**
         * Each consumer's pending vertex is committed first; without that step the last vertex of
         * every type would be lost.
         */
        List<Batch> finish() {
            List<Batch> batches = new ArrayList<>();
            buffers.forEach((type, consumer) -> {
                consumer.finishVertex();
                batches.add(new Batch(type, List.copyOf(consumer.vertices)));
            });
            return List.copyOf(batches);
        }
    }

    /**
     * A vertex is built in steps. addVertex opens a pending vertex, the setters overwrite fields,
     * and the next addVertex or finishVertex commits it. Fields are never reset, so an attribute
     * left unset carries over from the previous vertex.
     */
    private static final class RecordingConsumer implements VertexConsumer {
        private final List<Vertex> vertices = new ArrayList<>();
        private boolean pending;
        private float x, y, z, u, v, nx, ny, nz;
        /**
         * Starting values for attributes a caller never sets: width 1, opaque white, no overlay
         * and light 0.
         */
        private float width = 1;
        private int color = 0xFFFFFFFF;
        private int overlay = OverlayTexture.NO_OVERLAY;
        private int light;

        void finishVertex() {
            if (pending) {
                vertices.add(new Vertex(x, y, z, color, u, v, overlay, light, nx, ny, nz, width));
                pending = false;
            }
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            finishVertex();
            this.x = x;
            this.y = y;
            this.z = z;
            this.pending = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            // Packs ARGB. Example: red 255, green 128, blue 0, alpha 255 gives 0xFFFF8000.
            color = alpha << 24 | red << 16 | green << 8 | blue;
            return this;
        }

        @Override
        public VertexConsumer setColor(int packedColor) {
            color = packedColor;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            // Packs U into the low 16 bits and V into the high 16 bits, the same layout as a
            // packed overlay value.
            overlay = v << 16 | u & 0xFFFF;
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            // Same packing for light. Example: 240 and 240 give 0x00F000F0.
            light = v << 16 | u & 0xFFFF;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float width) {
            this.width = width;
            return this;
        }
    }
}
