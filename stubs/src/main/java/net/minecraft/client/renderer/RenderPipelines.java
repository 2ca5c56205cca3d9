// Stand-in for Minecraft's RenderPipelines; the real class ships with the game.
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

/** The game's own pipelines and the snippets mods build theirs from. */
public final class RenderPipelines {
    public static final RenderPipeline.Snippet MATRICES_PROJECTION_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet MATRICES_FOG_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet GLOBALS_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet LINES_SNIPPET = RenderPipeline.builder().buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_SNIPPET =
            RenderPipeline.builder().withSampler("Sampler0").withSampler("Sampler2").buildSnippet();
    public static final RenderPipeline.Snippet ENTITY_EMISSIVE_SNIPPET =
            RenderPipeline.builder().withSampler("Sampler0").buildSnippet();
    public static final RenderPipeline GUI = pipeline("gui");
    public static final RenderPipeline GUI_TEXTURED = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/gui_textured")).withSampler("Sampler0").build();
    public static final RenderPipeline TRACY_BLIT = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/tracy_blit")).withSampler("InSampler").build();

    private RenderPipelines() {
    }

    private static RenderPipeline pipeline(String name) {
        return RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/" + name)).build();
    }
}
