// Stand-in for Minecraft's RenderSetup; the real class ships with the game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;

/** The settings of a render type: its pipeline, bound textures and output target. */
public final class RenderSetup {
    private final RenderPipeline pipeline;
    private final Map<String, Identifier> textures;
    private final OutputTarget outputTarget;

    private RenderSetup(RenderPipeline pipeline, Map<String, Identifier> textures, OutputTarget outputTarget) {
        this.pipeline = pipeline;
        this.textures = Map.copyOf(textures);
        this.outputTarget = outputTarget;
    }

    public static RenderSetupBuilder builder(RenderPipeline pipeline) {
        return new RenderSetupBuilder(pipeline);
    }

    public RenderPipeline pipeline() {
        return pipeline;
    }

    public Map<String, Identifier> textures() {
        return textures;
    }

    /** Collects the settings; the ones that only matter to a GPU are accepted and dropped. */
    public static final class RenderSetupBuilder {
        private final RenderPipeline pipeline;
        private final Map<String, Identifier> textures = new LinkedHashMap<>();
        private OutputTarget outputTarget = OutputTarget.MAIN_TARGET;

        private RenderSetupBuilder(RenderPipeline pipeline) {
            this.pipeline = pipeline;
        }

        public RenderSetupBuilder withTexture(String sampler, Identifier texture) {
            textures.put(sampler, texture);
            return this;
        }

        public RenderSetupBuilder setOutputTarget(OutputTarget target) {
            this.outputTarget = target;
            return this;
        }

        /**
         * The size is ignored and nothing is stored, unlike the game's builder, which keeps it as
         * the render type's buffer size; the four flag setters below likewise change nothing here.
         */
        public RenderSetupBuilder bufferSize(int size) {
            return this;
        }

        public RenderSetupBuilder sortOnUpload() {
            return this;
        }

        public RenderSetupBuilder useLightmap() {
            return this;
        }

        public RenderSetupBuilder useOverlay() {
            return this;
        }

        public RenderSetupBuilder affectsCrumbling() {
            return this;
        }

        public RenderSetup createRenderSetup() {
            return new RenderSetup(pipeline, textures, outputTarget);
        }
    }
}
