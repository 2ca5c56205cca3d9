package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.android.AndroidLaser;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

public class AndroidLaserRenderer extends SnapshotEntityRenderer<AndroidLaser> {
    public AndroidLaserRenderer(EntityRendererProvider.Context context) {
        super(context);
    }

    @Override
    public void render(AndroidLaser laser, float yaw, float partialTick, PoseStack ps, MultiBufferSource buffers, int packedLight) {
        float age = laser.tickCount + partialTick;
        int color = laser.color();
        final float R = 0.9f; // radius of the target area on the ground
        // all rings and beams go through the glow-depth buffer
        VertexConsumer glow = GlowDepth.of(buffers, FxDraw.WHITE);

        ps.pushPose();
        ps.translate(0, 0.03, 0); // just above the ground
        // The first 22 ticks are the warning charge, and firing starts after that.
        if (age < 22f) {
            // CHARGE: a ring closing in on the target radius as a ground warning
            float p = age / 22f;
            // The ring shrinks from 2.4R to R, from 2.16 down to 0.9 blocks.
            float rr = Mth.lerp(p, 2.4f, 1.0f) * R;
            FxDraw.ring(ps.last(), glow, rr - 0.06f, rr, color, 210, 120);       // timing ring that closes in
            // The plate grows to R while its alpha rises from 60 to 120.
            FxDraw.ring(ps.last(), glow, 0, R * p, color, 60 + (int) (60 * p), 60 + (int) (60 * p)); // plate filling in
            FxDraw.ring(ps.last(), glow, R - 0.05f, R, 0xFFFFFF, 160, 160);      // outer rim
            // rotating spokes between 75% and 100% of the radius
            ps.mulPose(Axis.YP.rotationDegrees(age * 9f));
            for (int i = 0; i < 8; i++) {
                float a = Mth.TWO_PI * i / 8;
                Vec3 o = new Vec3(Mth.cos(a) * R * 0.75, 0, Mth.sin(a) * R * 0.75);
                Vec3 t = new Vec3(Mth.cos(a) * R, 0, Mth.sin(a) * R);
                FxDraw.beam(ps.last(), glow, o, t, 0.04f, color, 200);
            }
            // Toggles every half tick.
            if (p > 0.75f && ((int) (age * 2)) % 2 == 0) { // blinking white flash in the last quarter of the charge
                FxDraw.ring(ps.last(), glow, 0, R, 0xFFFFFF, 90, 90);
            }
        } else {
            // FIRE: a pillar rises and widens, then fades, with a spreading ground ring
            float f = age - 22f;
            // The pillar stands fully after 2 ticks. It fades from f = 9 until f = 15.
            float stand = Mth.clamp(f / 2f, 0f, 1f);
            float fade = 1f - Mth.clamp((f - 9f) / 6f, 0f, 1f);
            // Full width is 2R = 1.8, narrowing to 60% of that as it fades.
            float rr = R * 2 * stand * (0.6f + 0.4f * fade);
            // Height rises from 2.4 to 4.0 blocks as it stands.
            Vec3 top = new Vec3(0, 4.0 * (0.6 + 0.4 * stand), 0);
            FxDraw.beam(ps.last(), glow, Vec3.ZERO, top, rr, color, (int) (130 * fade));      // pillar
            FxDraw.beam(ps.last(), glow, Vec3.ZERO, top, rr * 0.35f, 0xFFFFFF, (int) (240 * fade)); // white-hot core
            // The scatter ring grows by a quarter of R each tick, and its outer edge has alpha 0.
            float sr = R * (1 + f * 0.25f);                                                // thin spreading scatter
            FxDraw.ring(ps.last(), glow, sr * 0.8f, sr, color, (int) (200 * fade), 0);
        }
        ps.popPose();
    }
}
