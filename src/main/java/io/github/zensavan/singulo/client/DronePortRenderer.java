package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.drone.DronePortBlockEntity;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;

/// Animates the drone port: two hatch leaves swing open and lift, a platform rises carrying the crate, and four corner beacons chase
/// round while an animation runs.
public class DronePortRenderer extends SnapshotBlockRenderer<DronePortBlockEntity> {
    private static final Identifier HATCH = Singulo.id("textures/block/drone_port_hatch.png");
    private static final Identifier PLATFORM = Singulo.id("textures/block/drone_port_platform.png");

    static final float HOLE0 = 2f;
    static final float HOLE1 = 14f;
    /// The platform's lowest height, in pixels.
    static final float FLOOR = 4f;
    /// The platform's height at full rise, in pixels.
    static final float TOP = 16f;
    static final float LEAF = 6f;
    /// How far the hatches lift, in pixels.
    static final float SINK = 7f;
    static final int RISEN = 50;

    private final ItemDraw items = ItemDraw.get();

    public DronePortRenderer(final BlockEntityRendererProvider.Context context) {
    }

    /// Smoothstep of a fraction clamped to `[0, 1]`.
    private static float ease(final float x) {
        final var t = Mth.clamp(x, 0f, 1f);
        return t * t * (3f - 2f * t);
    }

    /// Render distance in blocks.
    public int getViewDistance() {
        return 96;
    }

    @Override
    public void render(
            final DronePortBlockEntity port,
            final float partialTick,
            final PoseStack pose,
            final MultiBufferSource buffers,
            final int light,
            final int overlay) {
        // Lit from the block above the port.
        final var aboveLight = port.getLevel() == null ? light : LevelRenderer.getLightCoords(port.getLevel(), port.getBlockPos().above());
        final var anim = port.anim();
        final var age = anim == 0 ? 0f : port.animTime(partialTick);

        // `s` swings the hatches open over ticks 0-8 and `c` lifts them over 8-14; both run back after tick 44.
        final float s, c;
        if (anim == 0) {
            s = 0f;
            c = 0f;
        } else if (age < 44f) {
            s = ease(age / 8f);
            c = ease((age - 8f) / 6f);
        } else {
            // Closing runs in reverse: the hatches lower over ticks 44–50, then swing shut over
            // ticks 50–58.
            c = 1f - ease((age - 44f) / 6f);
            s = 1f - ease((age - 50f) / 8f);
        }

        // `g` raises the platform from tick 14 and lowers it again from tick 36.
        final var g = anim == 0 ? 0f : age < 36f ? ease((age - 14f) / 14f) : 1f - ease((age - 36f) / 8f);

        // The hatches follow the block's facing.
        pose.pushPose();

        final var state = port.getBlockState();
        if (state.hasProperty(AbstractMachineBlock.FACING)) {
            // Rotates about the block centre, so the translations on either side keep the pivot at
            // the middle.
            final var yaw = 180f - state.getValue(AbstractMachineBlock.FACING).toYRot();
            pose.translate(0.5, 0, 0.5);
            pose.mulPose(Axis.YP.rotationDegrees(yaw));
            pose.translate(-0.5, 0, -0.5);
        }

        drawDoors(pose, buffers, s, c, aboveLight);

        pose.popPose();

        final var top = FLOOR + (TOP - FLOOR) * g;
        // The platform is drawn only while the hatches are at least partly open. With them shut it
        // stays hidden.
        if (s > 0) drawPlatform(pose, buffers, top, aboveLight);

        // The crate sits on the platform for the first part of animation 1 and the last part of animation 2.
        if (anim == 1 ? age < 36f : anim == 2 && age >= 36f) {
            // An empty crate falls back to the tier's default crate. Even that can be empty, in
            // which case nothing is drawn.
            final var crate = port.animCrate().isEmpty() ? CargoDroneRenderer.crate(port.animTier()) : port.animCrate();
            if (!crate.isEmpty()) {
                pose.pushPose();
                // Sets the item 5/16 of a block above the platform's top.
                pose.translate(0.5, top / 16f + 0.3125f, 0.5);
                items.renderStatic(
                        crate,
                        ItemDisplayContext.NONE,
                        aboveLight,
                        OverlayTexture.NO_OVERLAY,
                        pose,
                        buffers,
                        port.getLevel(),
                        0);
                pose.popPose();
            }
        }

        if (anim != 0) drawBeacons(pose, buffers, age);
    }

    /// Two hatch leaves hinged at the opening's edges, swung open by `s` and lifted by `c`.
    private static void drawDoors(
            final PoseStack pose,
            final MultiBufferSource buffers,
            final float s,
            final float c,
            final int light) {
        final var hatchBuffer = buffers.getBuffer(RenderTypes.entityCutout(HATCH));
        // c × 7/16 lifts the hatches by the full SINK of 7 px.
        final var lift = c * SINK / 16f;
        for (var side = -1; side <= 1; side += 2) {
            pose.pushPose();
            // Hinges sit at 2.05 and 13.95 px. Each leaf is 5.95 px wide, so the two meet at 8 px
            // when shut. The sign of side makes them swing in opposite directions.
            pose.translate((side < 0 ? 2.05f : 13.95f) / 16f, 1f - lift, 0);
            pose.mulPose(Axis.ZP.rotationDegrees(-side * 90f * s));

            FxDraw.pixelBox(
                    pose,
                    hatchBuffer,
                    side < 0 ? 0f : -0.371875f,
                    -1f / 16f,
                    0.125f,
                    side < 0 ? 0.371875f : 0f,
                    0f,
                    1f - 1f / 8f,
                    side < 0 ? HOLE0 : 8f,
                    16f - 1f,
                    2f,
                    side < 0 ? 8f : HOLE1,
                    16f,
                    16f - 2f,
                    light,
                    0xFF_FF_FF);

            pose.popPose();
        }
    }

    /// The platform with its top at `top` pixels, and a grey post under it once it stands high enough to need one.
    private static void drawPlatform(
            final PoseStack pose,
            final MultiBufferSource buffers,
            final float top,
            final int light) {
        final var buffer = buffers.getBuffer(RenderTypes.entityCutout(PLATFORM));
        final var lo = 3.2f;
        final var hi = 12.8f;

        FxDraw.pixelBox(pose, buffer, lo / 16f, (top - 1f) / 16f, lo / 16f, hi / 16f, top / 16f, hi / 16f, lo, 16f - 1f, lo, hi, 16f, hi, light, 0xFF_FF_FF);

        // The post runs from 3 px up to the platform's underside. At the resting FLOOR of 4 its
        // height would be zero, so it is skipped.
        if (top - 1f > 3f)
            FxDraw.pixelBox(pose, buffer, 6.5f / 16f, 3f / 16f, 6.5f / 16f, 9.5f / 16f, (top - 1f) / 16f, 9.5f / 16f, 6.5f, 3f, 6.5f, 9.5f, top - 1f, 9.5f, light, 0xB0B0B0);
    }

    /// Four corner lights on the port's top, two lit at a time, stepping round every three ticks.
    private static void drawBeacons(final PoseStack pose, final MultiBufferSource buffers, final float age) {
        final var mark = GlowDepth.of(buffers, FxDraw.WHITE);

        final var spots = new float[][] {{0.5f, 0.5f}, {14.5f, 0.5f}, {14.5f, 14.5f}, {0.5f, 14.5f}};
        for (var i = 0; i < 4; i++) {
            // At ages 0–2, corners 0 and 1 are lit (240) and 2 and 3 are dim (70). Each three
            // ticks the lit pair moves one corner round.
            final var lit = (((int) (age / 3f) + i) % 4 < 2) ? 240 : 70;
            final var x = spots[i][0] / 16f;
            final var z = spots[i][1] / 16f;

            // Sits just above the block's top face.
            FxDraw.box(pose, mark, x, 1.000625f, z, x + 0.0625f, 1.025f, z + 0.0625f, 15728880, 0xF0A040, lit);
        }
    }
}
