/*
 * Keeps two offscreen render targets, one for weapons and one for terrain, matched to the main
 * target, and blends them back onto it with a full-screen pass. A frame must call begin before
 * finish. begin creates or resizes the targets, clears their colour, seeds their depth from the
 * main target and runs the supplied renderer. finish then copies the terrain depth into the main
 * target and draws the composite. The targets are static and shared through weaponTarget and
 * terrainTarget, which return null before the first begin and after clear.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.pipeline.BlendFunction;
import com.mojang.blaze3d.pipeline.ColorTargetState;
import com.mojang.blaze3d.pipeline.RenderPipeline;
import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.textures.FilterMode;
import com.mojang.blaze3d.vertex.DefaultVertexFormat;
import com.mojang.blaze3d.vertex.VertexFormat;

import io.github.zensavan.singulo.Singulo;

import java.util.Optional;
import java.util.OptionalInt;

import net.neoforged.neoforge.client.event.RegisterRenderPipelinesEvent;

final class WeaponTransparency {
    /**
     * No vertex buffer is used (empty format) and there is no depth state, so the pass neither
     * tests nor writes depth. Premultiplied-alpha blending lays the result over the existing main
     * colour.
     */
    private static final RenderPipeline COMPOSITE = RenderPipeline.builder()
        .withLocation(Singulo.id("pipeline/weapon_transparency"))
        .withVertexShader(Singulo.id("core/weapon_transparency"))
        .withFragmentShader(Singulo.id("core/weapon_transparency"))
        .withVertexFormat(DefaultVertexFormat.EMPTY, VertexFormat.Mode.TRIANGLES)
        .withSampler("WeaponColor")
        .withSampler("WeaponDepth")
        .withSampler("TerrainColor")
        .withSampler("TerrainDepth")
        .withColorTargetState(new ColorTargetState(BlendFunction.TRANSLUCENT_PREMULTIPLIED_ALPHA))
        .withDepthStencilState(Optional.empty())
        .withCull(false)
        .build();

    private static TextureTarget weapons;
    private static TextureTarget terrain;

    private WeaponTransparency() {
    }

    static void registerShaders(RegisterRenderPipelinesEvent event) {
        event.registerPipeline(COMPOSITE);
    }

    /**
     * Frees the GPU buffers before dropping the references, so begin's rebuild releases the old
     * targets' buffers first.
     */
    static void clear() {
        if (weapons != null) weapons.destroyBuffers();
        if (terrain != null) terrain.destroyBuffers();
        weapons = null;
        terrain = null;
    }

    static RenderTarget weaponTarget() {
        return weapons;
    }

    static RenderTarget terrainTarget() {
        return terrain;
    }

    static void begin(RenderTarget main, Runnable levelRenderer) {
        // Rebuilds both targets whenever either is missing or the main target's size or stencil
        // flag has changed, for example after a resize from 1920x1080 to 1280x720.
        if (weapons == null || terrain == null || weapons.width != main.width
            || weapons.height != main.height || weapons.useStencil != main.useStencil) {
            clear();
            weapons = new TextureTarget("Singulo translucent weapons", main.width, main.height, true, main.useStencil);
            terrain = new TextureTarget("Singulo translucent terrain", main.width, main.height, true, main.useStencil);
        }

        var encoder = RenderSystem.getDevice().createCommandEncoder();
        encoder.clearColorTexture(weapons.getColorTexture(), 0);
        encoder.clearColorTexture(terrain.getColorTexture(), 0);
        // Copying the main depth lets draws into these targets be depth-tested against what the
        // main target already holds.
        weapons.copyDepthFrom(main);
        terrain.copyDepthFrom(main);
        levelRenderer.run();
    }

    static void finish(RenderTarget main) {
        // Terrain depth goes back first, so later draws into the main target test against the
        // terrain that was drawn offscreen.
        main.copyDepthFrom(terrain);
        var sampler = RenderSystem.getSamplerCache().getClampToEdge(FilterMode.NEAREST);
        try (var pass = RenderSystem.getDevice().createCommandEncoder()
            .createRenderPass(() -> "Singulo weapon and terrain composite", main.getColorTextureView(), OptionalInt.empty())) {
            pass.setPipeline(COMPOSITE);
            pass.bindTexture("WeaponColor", weapons.getColorTextureView(), sampler);
            pass.bindTexture("WeaponDepth", weapons.getDepthTextureView(), sampler);
            pass.bindTexture("TerrainColor", terrain.getColorTextureView(), sampler);
            pass.bindTexture("TerrainDepth", terrain.getDepthTextureView(), sampler);
            // Three vertices form one triangle. Its positions must come from the vertex shader,
            // since no vertex data is bound.
            pass.draw(0, 3);
        }
    }
}
