package io.github.zensavan.singulo.client;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

/**
 * The frame's gravitational lensing sources: the renderers register each
 * lens, distortion and black hole here while they extract, and the list
 * lives for one level frame. It also answers whether a shader pack owns the
 * frame, in which case every deferred pass falls back to plain drawing.
 *
 * <p>Black holes are drawn by their renderers' own fallback geometry:
 * {@link #addBlackHole} records the hole and answers false, since no
 * screen-space pass takes it over.
 */
public final class GravitationalLensing {

    /** One lensing source, in world coordinates. */
    record Source(Vec3 pos, float radius, float strength, float region) {}

    private static final List<Source> SOURCES = new ArrayList<>();

    private GravitationalLensing() {}

    /** Whether a shader pack loader runs; its pipeline replaces the deferred glow and lensing passes. */
    public static boolean shaderPackInUse() {
        return ModList.get().isLoaded("iris") || ModList.get().isLoaded("oculus");
    }

    /** Whether any source was added this frame, so the depth for the pass is worth capturing. */
    public static boolean hasSources() {
        return !SOURCES.isEmpty();
    }

    /** A lens whose bending reaches twice its radius. */
    public static void add(Vec3 pos, float radius, float strength) {
        add(pos, radius, strength, radius * 2f);
    }

    /** A lens bending space around {@code pos} within {@code region}. */
    public static void add(Vec3 pos, float radius, float strength, float region) {
        if (radius > 0f && strength != 0f) {
            SOURCES.add(new Source(pos, radius, strength, region));
        }
    }

    /** A heat-haze style distortion: a lens with no dark core. */
    public static void addDistortion(Vec3 pos, float radius, float strength, float region) {
        add(pos, radius, strength, region);
    }

    /**
     * Records a black hole with its accretion disk; true would mean the lensing pass draws the
     * hole itself. The disk and swirl only matter to that pass, so the hole is kept as a lens
     * and the caller draws its own sphere and disk.
     */
    public static boolean addBlackHole(Vec3 pos, float radius, float strength, float region, Vec3 axis,
                                       float diskInner, float diskOuter, float diskTilt, float density, float swirl) {
        add(pos, radius, strength, region);
        return false;
    }

    /**
     * Ends the frame after the translucent features (and after {@link GlowDepth}'s own flush):
     * the deferred jets are drawn and the frame's sources and jet state are reset, since the
     * renderers add them afresh at the next extraction.
     */
    static void onRenderStage(RenderLevelStageEvent event) {
        if (event instanceof RenderLevelStageEvent.AfterTranslucentFeatures) {
            GlowDepth.finishJets(event);
            SOURCES.clear();
        }
    }
}
