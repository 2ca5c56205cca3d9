package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import net.minecraft.client.renderer.MultiBufferSource;

/**
 * Clipping generic buffer geometry at a world height. Each vertex's height is pinned to the
 * plane rather than the vertex being culled.
 */
final class ClipBuffers {

    private ClipBuffers() {
    }

    /** Everything going into these buffers is kept at or below {@code planeY}. */
    static MultiBufferSource below(MultiBufferSource source, float planeY) {
        // Each getBuffer call wraps that render type's buffer in its own clipping consumer.
        return type -> new Clip(source.getBuffer(type), planeY, true);
    }

    /** A lone vertex consumer kept at or above {@code planeY}. */
    static VertexConsumer above(VertexConsumer to, float planeY) {
        return new Clip(to, planeY, false);
    }

    /** Pins every vertex's height to the plane from one side and forwards the rest verbatim. */
    private static final class Clip implements VertexConsumer {

        private final VertexConsumer to;
        private final float planeY;
        /**
         * True keeps heights at or below the plane, false at or above it.
         */
        private final boolean below;

        Clip(VertexConsumer to, float planeY, boolean below) {
            this.to = to;
            this.planeY = planeY;
            this.below = below;
        }

        @Override
        public VertexConsumer addVertex(float x, float y, float z) {
            // Clamping instead of skipping keeps the vertex count intact, so primitives stay
            // complete and the overhanging part is flattened onto the plane. With planeY 64 and
            // below set, y 70 becomes 64 and y 60 stays 60.
            to.addVertex(x, below ? Math.min(y, planeY) : Math.max(y, planeY), z);
            // Returning this rather than the wrapped consumer's result keeps chained calls passing
            // through the clip.
            return this;
        }

        @Override
        public VertexConsumer setColor(int red, int green, int blue, int alpha) {
            to.setColor(red, green, blue, alpha);
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            to.setColor(argb);
            return this;
        }

        @Override
        public VertexConsumer setLineWidth(float lineWidth) {
            to.setLineWidth(lineWidth);
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            to.setUv(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv1(int u, int v) {
            to.setUv1(u, v);
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            to.setUv2(u, v);
            return this;
        }

        @Override
        public VertexConsumer setNormal(float x, float y, float z) {
            to.setNormal(x, y, z);
            return this;
        }
    }
}
