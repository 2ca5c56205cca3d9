// Stand-in for Mojang's RenderPipeline; the real class ships with the game.
package com.mojang.blaze3d.pipeline;

import com.mojang.blaze3d.vertex.VertexFormat;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/** A described GPU pipeline; here only its description is kept, nothing is compiled. */
public class RenderPipeline {
    private final @Nullable Identifier location;
    private final List<String> samplers;

    private RenderPipeline(@Nullable Identifier location, List<String> samplers) {
        this.location = location;
        this.samplers = List.copyOf(samplers);
    }

    /**
     * Only each snippet's samplers carry over in this stub; the game's builder copies every
     * setting a snippet holds.
     */
    public static Builder builder(Snippet... snippets) {
        Builder builder = new Builder();
        for (Snippet snippet : snippets) {
            builder.samplers.addAll(snippet.samplers());
        }
        return builder;
    }

    @Override
    public String toString() {
        return "RenderPipeline[" + location + "]";
    }

    /** A reusable part of a pipeline description. */
    public record Snippet(List<String> samplers) {
    }

    /** Collects the description; every setting is accepted and the ones nothing reads are dropped. */
    public static class Builder {
        private @Nullable Identifier location;
        private final List<String> samplers = new ArrayList<>();

        public Builder withLocation(Identifier location) {
            this.location = location;
            return this;
        }

        /**
         * The shader, define, vertex format, colour, depth and cull setters ignore their arguments
         * in this stub, while the game's builder records them in the pipeline it builds.
         */
        public Builder withVertexShader(String shader) {
            return this;
        }

        public Builder withVertexShader(Identifier shader) {
            return this;
        }

        public Builder withFragmentShader(String shader) {
            return this;
        }

        public Builder withFragmentShader(Identifier shader) {
            return this;
        }

        public Builder withSampler(String sampler) {
            samplers.add(sampler);
            return this;
        }

        public Builder withShaderDefine(String define) {
            return this;
        }

        public Builder withShaderDefine(String define, float value) {
            return this;
        }

        public Builder withVertexFormat(VertexFormat format, VertexFormat.Mode mode) {
            return this;
        }

        public Builder withColorTargetState(ColorTargetState state) {
            return this;
        }

        public Builder withDepthStencilState(DepthStencilState state) {
            return this;
        }

        public Builder withDepthStencilState(java.util.Optional<DepthStencilState> state) {
            return this;
        }

        public Builder withCull(boolean cull) {
            return this;
        }

        public RenderPipeline build() {
            return new RenderPipeline(location, samplers);
        }

        public Snippet buildSnippet() {
            return new Snippet(samplers);
        }
    }
}
