/*
 * Two client passes share one static pipe cache while survey glasses are worn: extract rebuilds
 * the cache when the level changes or at least 10 game ticks have passed, then draws chevrons or
 * blocked rings for the cached pipes in world space. clear empties that cache when its level
 * unloads. hud works on its own, reading the block entity under the crosshair each frame rather
 * than the cache.
 */
package io.github.zensavan.singulo.client;

import com.mojang.math.Axis;

import net.minecraft.util.Mth;

/** Worn survey glasses reveal the fluid pipe network: chevrons along the directions each
 *  flowing pipe carries, a pulsing ring around blocked pipes, and a read-out of the pipe under
 *  the crosshair. Pipes near the player come from a cached list refreshed every 10 ticks. */
final class PipeSurveyRenderer {
    private PipeSurveyRenderer() {}

    /** Colour of the blocked-pipe ring. */
    private static final int BLOCKED = 0xFFB450;
    /**
     * Kept between frames and replaced only inside extract, so up to 9 frames in a row reuse the
     * same pipe list.
     */
    private static java.util.List<io.github.zensavan.singulo.pipe.FluidPipeBlockEntity> cached = java.util.List.of();
    /**
     * Long.MIN_VALUE marks "never refreshed"; it is tested explicitly because now - Long.MIN_VALUE
     * overflows to a negative number and would never reach 10.
     */
    private static long refreshed = Long.MIN_VALUE;
    /**
     * Compared by identity with the current client level, so switching levels forces a rebuild.
     */
    private static Object world;

    static void clear(final net.neoforged.neoforge.event.level.LevelEvent.Unload event) {
        // Unloading any other level leaves the cache untouched.
        if (event.getLevel() == world) {
            cached = java.util.List.of();
            world = null;
            refreshed = Long.MIN_VALUE;
        }
    }

    static void extract(final net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent event,
                        final com.mojang.blaze3d.vertex.PoseStack poseStack, final net.minecraft.client.renderer.MultiBufferSource bufferSource) {
        final net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.level == null || minecraft.player == null
            || !io.github.zensavan.singulo.android.work.SurveyGlassesItem.wearing(minecraft.player)) {
            return;
        }
        final long now = minecraft.level.getGameTime();
        // With refreshed = 100, frames at game time 100 to 109 reuse the list and the frame at 110
        // rebuilds it.
        if (world != minecraft.level || refreshed == Long.MIN_VALUE || now - refreshed >= 10) {
            world = minecraft.level;
            refreshed = now;
            // Keeps pipes in this level that are not removed and lie within 24 blocks (squared
            // distance 576), nearest first, capped at 128.
            cached = io.github.zensavan.singulo.pipe.FluidPipeBlockEntity.clientPipes().stream()
                .filter(p -> p.getLevel() == minecraft.level && !p.isRemoved())
                .filter(p -> p.getBlockPos().distToCenterSqr(minecraft.player.position()) <= 24.0 * 24.0)
                .sorted(java.util.Comparator.comparingDouble(p -> p.getBlockPos().distToCenterSqr(minecraft.player.position())))
                .limit(128)
                .toList();
        }
        // Animation time in seconds; wrapping game time at 24000 ticks keeps the float small, e.g.
        // now 24010 with partial tick 0.5 gives 10.5 / 20 = 0.525.
        final float age = (now % 24000L + event.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20.0f;
        final net.minecraft.world.phys.Vec3 root = event.getCamera().position();
        poseStack.pushPose();
        // Shifting by the negative camera position lets the drawing helpers take plain world
        // coordinates.
        poseStack.translate(-root.x, -root.y, -root.z);
        final com.mojang.blaze3d.vertex.VertexConsumer consumer = bufferSource.getBuffer(
            net.minecraft.client.renderer.rendertype.RenderTypes.entityTranslucentEmissive(FxDraw.WHITE));
        for (final io.github.zensavan.singulo.pipe.FluidPipeBlockEntity pipe : cached) {
            // Pipes whose fresh() is false are skipped here, just as the HUD shows them as stale.
            if (pipe.isRemoved() || !pipe.fresh()) {
                continue;
            }
            final net.minecraft.world.phys.Vec3 center = net.minecraft.world.phys.Vec3.atCenterOf(pipe.getBlockPos());
            if (pipe.visualState() == 2) {
                blocked(poseStack, consumer, center, age);
                continue;
            }
            if (pipe.visualState() != 1) {
                continue;
            }
            // Mixed or empty pipes use a fixed cyan; otherwise the fluid's own tint is used.
            final int color = pipe.mixed() || pipe.visualFluid().isEmpty() ? 0x78E6FF : tint(pipe);
            for (final net.minecraft.core.Direction face : net.minecraft.core.Direction.values()) {
                // Each direction owns bit get3DDataValue() in both masks; outgoing bits draw
                // chevrons moving outward, incoming bits draw reversed ones.
                if ((pipe.outMask() & (1 << face.get3DDataValue())) != 0) {
                    chevrons(poseStack, consumer, center, face, false, age, color, root);
                }
                if ((pipe.inMask() & (1 << face.get3DDataValue())) != 0) {
                    chevrons(poseStack, consumer, center, face, true, age, color, root);
                }
            }
        }
        poseStack.popPose();
    }

    private static int tint(final io.github.zensavan.singulo.pipe.FluidPipeBlockEntity pipe) {
        // The alpha byte is masked off and the colour is moved a quarter of the way to white.
        final int rgb = FluidDraw.tint(pipe.visualFluid().getFluid()) & 0xFFFFFF;
        return FxDraw.lerpRgb(rgb, 0xFFFFFF, 0.25f);
    }

    /** Directional chevrons drawn as thin beams in both perpendicular planes, each on the side
     *  facing the camera. */
    private static void chevrons(final com.mojang.blaze3d.vertex.PoseStack poseStack,
                                 final com.mojang.blaze3d.vertex.VertexConsumer consumer,
                                 final net.minecraft.world.phys.Vec3 center, final net.minecraft.core.Direction face,
                                 final boolean reverse, final float age, final int color, final net.minecraft.world.phys.Vec3 camera) {
        final net.minecraft.world.phys.Vec3 normal = net.minecraft.world.phys.Vec3.atLowerCornerOf(face.getUnitVec3i());
        final net.minecraft.world.phys.Vec3 direction = reverse ? normal.scale(-1.0) : normal;
        // For vertical faces X is used as the reference axis, because crossing a vertical
        // direction with Y would give a zero vector that cannot be normalized.
        final net.minecraft.world.phys.Vec3 up = face.getAxis() == net.minecraft.core.Direction.Axis.Y
            ? new net.minecraft.world.phys.Vec3(1.0, 0.0, 0.0) : new net.minecraft.world.phys.Vec3(0.0, 1.0, 0.0);
        final net.minecraft.world.phys.Vec3 side = direction.cross(up).normalize();
        for (int index = 0; index < 2; index++) {
            // Two chevrons half a cycle apart, each travelling 1.4 cycles per second; at age 1.0
            // their travel values are 0.4 and 0.9.
            final float travel = (age * 1.4f + index * 0.5f) % 1.0f;
            // Outgoing chevrons move from the centre out to the face (offset 0 to 0.5); reversed
            // ones move from the face back in.
            final float offset = reverse ? 0.5f - travel * 0.5f : travel * 0.5f;
            // Fades in and out along the path: 0 at both ends, 235 halfway.
            final int alpha = (int) (235.0f * net.minecraft.util.Mth.sin(travel * Mth.PI));
            for (final net.minecraft.world.phys.Vec3 plane : new net.minecraft.world.phys.Vec3[]{up, side}) {
                final net.minecraft.world.phys.Vec3 other = plane == up ? side : up;
                // Pushes each chevron 0.215 toward whichever side of its plane the camera is on.
                final double facing = camera.subtract(center).dot(plane) >= 0.0 ? 0.215 : -0.215;
                final net.minecraft.world.phys.Vec3 tip = center.add(normal.scale(offset)).add(plane.scale(facing));
                final net.minecraft.world.phys.Vec3 wing = direction.scale(0.11);
                final net.minecraft.world.phys.Vec3 spread = other.scale(0.11);
                // Each wing runs from 0.11 behind the tip and 0.11 to one side up to the tip; the
                // two wings form the V.
                FxDraw.beam(poseStack.last(), consumer, tip.subtract(wing).add(spread), tip, 0.035f, color, alpha);
                FxDraw.beam(poseStack.last(), consumer, tip.subtract(wing).subtract(spread), tip, 0.035f, color, alpha);
            }
        }
    }

    private static void blocked(final com.mojang.blaze3d.vertex.PoseStack poseStack,
                                final com.mojang.blaze3d.vertex.VertexConsumer consumer,
                                final net.minecraft.world.phys.Vec3 center, final float age) {
        poseStack.pushPose();
        poseStack.translate(center.x, center.y, center.z);
        // pulse swings from 0 to 1, so the ring radius ranges over 0.34 to 0.39 and alpha over 120
        // to 240.
        final float pulse = 0.5f + 0.5f * net.minecraft.util.Mth.sin(age * 4.0f);
        final float major = 0.34f + pulse * 0.05f;
        final float minor = major + 0.05f;
        final int alpha = (int) (120.0f + pulse * 120.0f);
        final int limit = 40;
        FxDraw.ring(poseStack.last(), consumer, major, minor, BLOCKED, alpha, limit);
        // The second ring is turned 90 degrees about X, giving two crossed rings around the pipe.
        poseStack.mulPose(Axis.XP.rotationDegrees(90.0f));
        FxDraw.ring(poseStack.last(), consumer, major, minor, BLOCKED, alpha, limit);
        poseStack.popPose();
    }

    static void hud(final net.neoforged.neoforge.client.event.RenderGuiEvent.Post event) {
        final net.minecraft.client.Minecraft minecraft = net.minecraft.client.Minecraft.getInstance();
        if (minecraft.screen != null || minecraft.player == null || minecraft.level == null
            || !io.github.zensavan.singulo.android.work.SurveyGlassesItem.wearing(minecraft.player)
            || !(minecraft.hitResult instanceof final net.minecraft.world.phys.BlockHitResult hit)
            || !(minecraft.level.getBlockEntity(hit.getBlockPos()) instanceof final io.github.zensavan.singulo.pipe.FluidPipeBlockEntity pipe)) {
            return;
        }
        final boolean flowing = pipe.fresh() && pipe.visualState() == 1;
        final boolean blocked = pipe.fresh() && pipe.visualState() == 2;
        // Stale wins over everything; a fresh pipe shows its flow rate when flowing, otherwise
        // blocked or idle.
        final net.minecraft.network.chat.MutableComponent text = !pipe.fresh()
            ? net.minecraft.network.chat.Component.translatable("gui.singulo.pipe.stale")
            : flowing ? net.minecraft.network.chat.Component.translatable("gui.singulo.pipe.flow", pipe.flowRate())
                : net.minecraft.network.chat.Component.translatable(blocked ? "gui.singulo.pipe.blocked" : "gui.singulo.pipe.idle");
        // A fluid line appears only for flowing pipes: a mixed label, or the fluid's name.
        final net.minecraft.network.chat.Component fluid = flowing ? pipe.mixed()
            ? net.minecraft.network.chat.Component.translatable("gui.singulo.pipe.mixed")
            : pipe.visualFluid().getHoverName() : null;
        final net.minecraft.client.gui.GuiGraphicsExtractor graphics = event.getGuiGraphics();
        final net.minecraft.client.gui.Font font = minecraft.font;
        final int left = minecraft.getWindow().getGuiScaledWidth() / 2 + 14;
        final int baseY = minecraft.getWindow().getGuiScaledHeight() / 2 + 10;
        // 16 pixels are reserved for the 12-pixel fluid swatch plus a gap, only when a single
        // fluid is drawn.
        final int icon = flowing && !pipe.mixed() && !pipe.visualFluid().isEmpty() ? 16 : 0;
        final int textX = left + icon;
        // Clamped to 40 to 220; at a scaled width of 480 with an icon, textX is 270 and the width
        // is 480 - 270 - 10 = 200.
        final int lineWidth = Math.max(40, Math.min(220, minecraft.getWindow().getGuiScaledWidth() - textX - 10));
        final int first = font.split(text, lineWidth).size() * font.lineHeight;
        final int second = fluid == null ? 0 : font.split(fluid, lineWidth).size() * font.lineHeight + 2;
        // Flowing panels are at least 13 pixels tall so the 12-pixel swatch fits.
        final int height = Math.max(first + second, flowing ? 13 : 0);
        final int width = Math.min(lineWidth, Math.max(font.width(text), fluid == null ? 0 : font.width(fluid)));
        final GuiSkin skin = GuiSkin.COSMIC;
        Panel.sheet(graphics, skin, left - 4, baseY - 4, icon + width + 8, height + 8);
        // A 2-pixel accent strip along the left edge, orange for blocked pipes.
        graphics.fill(left - 4, baseY - 4, left - 2, baseY + height + 4,
            blocked ? 0xFFFFB450 : skin.glow());
        if (flowing && !pipe.mixed() && !pipe.visualFluid().isEmpty()) {
            FluidDraw.fill(graphics, pipe.visualFluid().getFluid(), left, baseY, 12, 12);
        }
        graphics.textWithWordWrap(font, text, textX, baseY, lineWidth, skin.text());
        if (fluid != null) {
            // Drawn below the wrapped first block plus the same 2-pixel gap counted in second.
            graphics.textWithWordWrap(font, fluid, textX, baseY + first + 2, lineWidth, skin.dim());
        }
    }
}
