package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.ruin.LastArchivist;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * The Last Archivist: a glowing core at the chest, a halo of rings whose raised members follow
 * the synced pattern, six wing blades turning with the complex, and the arena shield's dome while
 * it is up. Its blade and vertex helpers are shared by the other gold-and-light renderers (wings,
 * the leviathan's fins).
 */
public class LastArchivistRenderer extends SnapshotEntityRenderer<LastArchivist> {
    private static final int GOLD = 0xF0C060;
    private static final int PALE = 0xFFF0C8;
    /** The dome is drawn dim, as the glow adds it over everything behind. */
    private static final int DOME = 0x30260C;
    private static final int HALO_RINGS = 3;
    private static final int WING_BLADES = 6;

    public LastArchivistRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    protected void render(LastArchivist archivist, float yRot, float partialTick, PoseStack pose,
                          MultiBufferSource buffers, int packedLight) {
        float age = archivist.tickCount + partialTick;
        VertexConsumer glow = FxDraw.glow(buffers);
        Quaternionf camera = Minecraft.getInstance().getEntityRenderDispatcher().camera.rotation();
        // flashes brighten the core
        int flash = Math.min(255, 150 + archivist.flash() * 20);

        pose.pushPose();
        pose.translate(0, LastArchivist.CHEST_Y, 0);
        FxDraw.billboard(pose, glow, camera, 0.9f, GOLD, flash);
        FxDraw.billboard(pose, glow, camera, 0.35f, 0xFFFFFF, 255);
        // wings: six blades fanned around the chest, turning with the complex
        pose.mulPose(Axis.YP.rotation((float) archivist.wingAngle(age)));
        for (int i = 0; i < WING_BLADES; i++) {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(i * 360f / WING_BLADES));
            pose.mulPose(Axis.ZP.rotationDegrees(15f));
            blade(pose, glow, 1, 3.2f, 0.7f, GOLD, 190, PALE, 0);
            pose.popPose();
        }
        pose.popPose();

        // halo: raised rings sit higher and brighter
        pose.pushPose();
        pose.translate(0, LastArchivist.HALO_Y, 0);
        for (int ring = 0; ring < HALO_RINGS; ring++) {
            boolean high = archivist.haloHigh(ring);
            float r = 0.45f + ring * 0.22f;
            pose.pushPose();
            pose.translate(0, high ? 0.25f : 0f, 0);
            pose.mulPose(Axis.YP.rotationDegrees(age * (ring % 2 == 0 ? 2f : -2f)));
            FxDraw.ring(pose.last(), glow, r, r + 0.06f, high ? PALE : GOLD, high ? 230 : 140, high ? 120 : 60);
            pose.popPose();
        }
        pose.popPose();

        // the arena shield: a dome about the shield centre of the synced home, growing as it rises
        int shield = archivist.shieldTicks();
        archivist.arenaHome().filter(home -> shield > 0).ifPresent(home -> {
            Vec3 centre = LastArchivist.shieldCenter(home).subtract(archivist.getPosition(partialTick));
            float radius = (float) LastArchivist.SHIELD_RADIUS
                    * Math.min(1f, shield / (float) LastArchivist.SHIELD_RISE);
            pose.pushPose();
            pose.translate(centre.x, centre.y, centre.z);
            FxDraw.sphere(pose.last(), glow, radius, DOME, 0xF000F0);
            pose.popPose();
        });
    }

    /**
     * A feather blade in the XZ plane, reaching {@code length} along X toward {@code side} (+1 or
     * -1) and {@code width} back along -Z at its widest, a third of the way out. The leading edge
     * takes {@code edgeRgb}, the body {@code rgb}.
     */
    public static void blade(PoseStack pose, VertexConsumer vc, int side, float length, float width, int rgb,
                             int alpha, int edgeRgb, int light) {
        PoseStack.Pose p = pose.last();
        float mid = side * length * 0.35f;
        float tip = side * length;
        float back = -width;
        // root to the widest point, then the widest point to the tip
        vertex(vc, p, 0, 0, 0, edgeRgb, alpha, light, 0, 1, 0);
        vertex(vc, p, 0, 0, back * 0.4f, rgb, alpha, light, 0, 1, 0);
        vertex(vc, p, mid, 0, back, rgb, alpha, light, 0, 1, 0);
        vertex(vc, p, mid, 0, 0, edgeRgb, alpha, light, 0, 1, 0);

        vertex(vc, p, mid, 0, 0, edgeRgb, alpha, light, 0, 1, 0);
        vertex(vc, p, mid, 0, back, rgb, alpha, light, 0, 1, 0);
        vertex(vc, p, tip, 0, 0, edgeRgb, Mth.clamp(alpha / 2, 0, 255), light, 0, 1, 0);
        vertex(vc, p, tip, 0, 0, edgeRgb, Mth.clamp(alpha / 2, 0, 255), light, 0, 1, 0);
    }

    /** One entity-format vertex: position, colour with alpha, light and normal. */
    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, int rgb, int alpha,
                              int light, float nx, float ny, float nz) {
        FxDraw.vertex(vc, pose, x, y, z, rgb, alpha, light, nx, ny, nz);
    }
}
