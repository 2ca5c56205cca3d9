/*
 * Builds galaxy sprites for the overworld sky while the level render state is extracted, then
 * draws them once the sky pass ends. extract always resets the KEY slot first. It returns early
 * outside the overworld, when no galaxy seeds are known, when sky strength is near zero, or when
 * the camera is inside a fluid. Otherwise it records every galaxy into one Capture in sky-rotated
 * space and stores the finished batches under KEY. onRenderStage reads those batches and replays
 * them through the frame's model-view matrix, so extract has to run earlier in the same frame.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.genesis.GalaxyTraits;

import java.util.List;
import java.util.Random;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.util.Mth;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.ExtractLevelRenderStateEvent;
import net.neoforged.neoforge.client.event.RenderLevelStageEvent;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Draws the client's known galaxies into the overworld sky. They turn with the stars and fade
 * with star brightness and rain.
 */
final class SkyGalaxyRenderer {
    private SkyGalaxyRenderer() {}

    /**
     * Slot in the level render state that carries the recorded batches from extract to
     * onRenderStage.
     */
    private static final ContextKey<List<SnapshotBlockRenderer.Batch>> KEY =
            new ContextKey<>(Singulo.id("sky_galaxies"));

    static void extract(ExtractLevelRenderStateEvent event) {
        // Stored before any early return, so each return below still leaves an empty list, which
        // onRenderStage treats as nothing to draw.
        event.getRenderState().setRenderData(KEY, List.of());
        Minecraft minecraft = Minecraft.getInstance();
        ClientLevel level = minecraft.level;
        if (level == null || level.dimension() != Level.OVERWORLD) {
            return;
        }
        List<Long> seeds = ClientGalaxies.seeds();
        if (seeds.isEmpty()) {
            return;
        }
        float partialTick = event.getDeltaTracker().getGameTimeDeltaPartialTick(false);

        // Star brightness is scaled by 2.2 and clamped, then dimmed by rain. Example: brightness
        // 0.3 gives 0.66, and rain 0.5 turns that into 0.33. Any brightness above about 0.455
        // saturates at 1.
        float strength = Mth.clamp(event.getRenderState().skyRenderState.starBrightness * 2.2f, 0f, 1f)
                * (1f - level.getRainLevel(partialTick));
        if (strength <= 0.01f) {
            return;
        }
        if (minecraft.gameRenderer.getMainCamera().getFluidInCamera() != FogType.NONE) {
            return;
        }
        // Radius of the dome the galaxies sit on: 30% of the render distance in blocks, capped at
        // 30. Example: 4 chunks gives 4·16·0.3 = 19.2, while 8 chunks gives 38.4, which is capped
        // to 30.
        float distance = Math.min(30f, minecraft.options.getEffectiveRenderDistance() * 16f * 0.30f);

        // The sky dome rotates with the star angle; take camera-relative basis vectors in that frame
        // so the sprites stay view-aligned instead of counter-rotating with the sky.
        Quaternionf skySpin = new Quaternionf().rotationY(-Mth.HALF_PI).rotateX(event.getRenderState().skyRenderState.starAngle);
        Quaternionf inverse = new Quaternionf(skySpin).conjugate();
        Quaternionf camera = minecraft.gameRenderer.getMainCamera().rotation();
        Quaternionf skyCamera = new Quaternionf(inverse).mul(camera);
        // These two axes serve as the billboard directions for GalaxyDraw.draw.
        Vector3f right = skyCamera.transform(new Vector3f(1, 0, 0));
        Vector3f up = skyCamera.transform(new Vector3f(0, 1, 0));

        float gameTime = level.getGameTime() + partialTick;
        PoseStack pose = new PoseStack();
        // Every position recorded below lies in the rotated sky frame; the camera transform is
        // only added at replay.
        pose.mulPose(skySpin);
        SnapshotBlockRenderer.Capture buffer = new SnapshotBlockRenderer.Capture();
        // Only this one consumer goes to the draw calls, so all galaxies end up in a single batch.
        VertexConsumer consumer = buffer.getBuffer(RenderTypes.eyes(FxDraw.WHITE));

        int count = seeds.size();
        for (int index = 0; index < count; index++) {
            long seed = seeds.get(index);
            // Traits are looked up by list position, so this relies on seeds and traits sharing
            // the same index order.
            int traits = ClientGalaxies.traits(index);
            // Each galaxy gets a per-seed generator, so its direction, size jitter and spin stay
            // the same every frame. The order of the nextFloat calls (x, z, size, spin) fixes
            // which value each one receives.
            Random random = new Random(seed ^ 0x51D3A1L);
            // Seeded direction on the sky dome, scattered around its -Y pole.
            Vec3 rawDirection = new Vec3((random.nextFloat() - 0.5) * 1.3, -1.0,
                    (random.nextFloat() - 0.5) * 1.1).normalize();
            float appear = ClientGalaxies.appear(seed); // appearance progress

            float grand = GalaxyTraits.grand(traits) ? 1.5f : 1.0f;
            // Example: at distance 30 with a random draw of 0.5 the factor is 0.19; full
            // appearance and a non-grand galaxy give a size of 5.7. At appear 0 the size is
            // halved.
            float size = distance * (0.16f + random.nextFloat() * 0.06f) * (0.5f + 0.5f * appear) * grand;

            GalaxyDraw.Shape shape = GalaxyDraw.shape(seed, traits);
            // Turns the disc's +Y normal toward the origin (the negated direction), then tilts it
            // by the shape's angle in degrees and applies a seeded spin about its own axis.
            Quaternionf plane = new Quaternionf().rotationTo(0, 1, 0,
                    (float) -rawDirection.x, (float) -rawDirection.y, (float) -rawDirection.z)
                    .rotateX(shape.tilt() * Mth.DEG_TO_RAD)
                    .rotateY(random.nextFloat() * Mth.TWO_PI);

            // Brightness follows both sky strength and appearance progress, so a galaxy that is
            // still appearing fades in as well as grows.
            float amount = strength * appear;
            pose.pushPose();
            // Places the galaxy at the dome radius along its direction.
            pose.translate(rawDirection.x * distance, rawDirection.y * distance, rawDirection.z * distance);
            GalaxyDraw.glow(pose, consumer, skyCamera, plane, seed, traits, size, amount * 0.8f, 0f, true);
            GalaxyDraw.draw(pose.last(), consumer, right, up, plane, seed, traits, size, gameTime * 0.0004f, amount,
                    gameTime, 0f, true);
            pose.popPose();
        }
        // finish takes a snapshot of the recorded vertices, so the state holds fixed data that is
        // independent of this Capture.
        event.getRenderState().setRenderData(KEY, buffer.finish());
    }

    /**
     * Replays the batches that extract stored in the same frame's render state.
     */
    static void onRenderStage(RenderLevelStageEvent.AfterSky event) {
        List<SnapshotBlockRenderer.Batch> batches = event.getLevelRenderState().getRenderData(KEY);
        // A null result means extract never stored data for this state.
        if (batches == null || batches.isEmpty()) {
            return;
        }
        PoseStack pose = new PoseStack();
        // Turns the sky-frame positions into camera space for this frame.
        pose.mulPose(event.getModelViewMatrix());
        MultiBufferSource.BufferSource bufferSource = Minecraft.getInstance().renderBuffers().bufferSource();
        for (SnapshotBlockRenderer.Batch batch : batches) {
            VertexConsumer consumer = bufferSource.getBuffer(batch.type());
            for (SnapshotBlockRenderer.Vertex vertex : batch.vertices()) {
                consumer.addVertex(pose.last(), vertex.x(), vertex.y(), vertex.z())
                        .setColor(vertex.color())
                        .setUv(vertex.u(), vertex.v())
                        .setOverlay(vertex.overlay())
                        .setLight(vertex.light())
                        .setNormal(pose.last(), vertex.nx(), vertex.ny(), vertex.nz())
                        .setLineWidth(vertex.width());
            }
            // Each batch is flushed right away, so it is drawn at this stage instead of with later
            // geometry.
            bufferSource.endBatch(batch.type());
        }
    }
}
