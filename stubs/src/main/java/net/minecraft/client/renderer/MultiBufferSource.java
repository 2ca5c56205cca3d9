// Stand-in for Minecraft's MultiBufferSource; the real interface ships with the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.vertex.BufferBuilder;
import com.mojang.blaze3d.vertex.ByteBufferBuilder;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.HashMap;
import java.util.Map;
import java.util.SequencedMap;

import net.minecraft.client.renderer.rendertype.RenderType;

/** Hands out a vertex consumer per render type. */
@FunctionalInterface
public interface MultiBufferSource {
    VertexConsumer getBuffer(RenderType type);

    static BufferSource immediate(ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, new java.util.LinkedHashMap<>());
    }

    static BufferSource immediateWithBuffers(SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers,
            ByteBufferBuilder sharedBuffer) {
        return new BufferSource(sharedBuffer, fixedBuffers);
    }

    /** Buffers batched per render type and dropped when a batch ends: there is no GPU to draw to. */
    class BufferSource implements MultiBufferSource {
        /** Where ended batches go while the launcher draws a frame (the GPU's part): render type and buffer. */
        public static java.util.function.@org.jspecify.annotations.Nullable BiConsumer<RenderType, BufferBuilder> drawn;

        protected final ByteBufferBuilder sharedBuffer;
        protected final SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers;
        protected final Map<RenderType, BufferBuilder> startedBuilders = new HashMap<>();

        protected BufferSource(ByteBufferBuilder sharedBuffer, SequencedMap<RenderType, ByteBufferBuilder> fixedBuffers) {
            this.sharedBuffer = sharedBuffer;
            this.fixedBuffers = fixedBuffers;
        }

        @Override
        public VertexConsumer getBuffer(RenderType type) {
            return startedBuilders.computeIfAbsent(type, t -> new BufferBuilder());
        }

        public void endBatch() {
            if (drawn != null) startedBuilders.forEach(drawn);
            startedBuilders.clear();
        }

        public void endBatch(RenderType type) {
            BufferBuilder builder = startedBuilders.remove(type);
            if (drawn != null && builder != null) drawn.accept(type, builder);
        }
    }
}
