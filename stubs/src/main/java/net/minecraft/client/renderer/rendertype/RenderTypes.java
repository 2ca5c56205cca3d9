// Stand-in for Minecraft's RenderTypes; the real class ships with the game.
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** The game's render types, one instance per kind and texture so they can key maps. */
public final class RenderTypes {
    private static final Map<String, RenderType> CACHE = new ConcurrentHashMap<>();
    private static final RenderPipeline ENTITY =
            RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/entity")).build();
    private static final RenderPipeline LIGHTNING =
            RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/lightning")).build();

    private RenderTypes() {
    }

    private static RenderType textured(String kind, Identifier texture, boolean withOutline) {
        // The outline type is made first: the cache map may not be changed inside its own update.
        Optional<RenderType> outline = withOutline ? Optional.of(outline(texture)) : Optional.empty();
        return CACHE.computeIfAbsent(kind + ":" + texture, key -> {
            // Every textured kind shares the one entity pipeline here, while the game gives each
            // kind (solid, cutout, translucent, eyes) its own pipeline.
            RenderSetup setup = RenderSetup.builder(ENTITY).withTexture("Sampler0", texture)
                    .createRenderSetup();
            return new RenderType(key, setup, false, outline);
        });
    }

    private static RenderType plain(String kind, RenderPipeline pipeline) {
        return CACHE.computeIfAbsent(kind, key -> RenderType.create(key, RenderSetup.builder(pipeline).createRenderSetup()));
    }

    public static RenderType entitySolid(Identifier texture) {
        return textured("entity_solid", texture, true);
    }

    public static RenderType entityCutout(Identifier texture) {
        return textured("entity_cutout", texture, true);
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return textured("entity_translucent", texture, true);
    }

    public static RenderType entityTranslucentCullItemTarget(Identifier texture) {
        return textured("entity_translucent_cull_item_target", texture, true);
    }

    public static RenderType entityTranslucentEmissive(Identifier texture) {
        return textured("entity_translucent_emissive", texture, true);
    }

    public static RenderType eyes(Identifier texture) {
        return textured("eyes", texture, false);
    }

    /** The outline-only type for a texture. */
    public static RenderType outline(Identifier texture) {
        // This type also uses the entity pipeline and the main target, whereas the game draws
        // outlines with an outline pipeline into the outline target.
        return CACHE.computeIfAbsent("outline:" + texture, key -> new RenderType(key,
                RenderSetup.builder(ENTITY).withTexture("Sampler0", texture).createRenderSetup(),
                true, Optional.empty()));
    }

    public static RenderType lightning() {
        return plain("lightning", LIGHTNING);
    }
}
