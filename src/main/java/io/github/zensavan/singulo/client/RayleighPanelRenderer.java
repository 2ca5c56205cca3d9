/*
 * Draws the underside of a panel block as a 4x4 grid of quads set just below the block, colouring
 * each vertex by the direction from the camera to that vertex, so the gradient shifts as the
 * viewer moves underneath. render only draws when the camera is below the block, and it shrinks
 * the grid by one frame width on each side that has no connecting neighbour. It then has corner
 * fill a frame-sized square at each inner corner where two connected sides meet a diagonal
 * neighbour that is not the same block. The lit block state picks both the day palette and full
 * brightness.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock;
import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlockEntity;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Draws the underside of a Rayleigh panel as a grid of quads, each vertex
 * coloured by a sky gradient from the camera's view direction, plus frame
 * corners where connected panels meet.
 */
public class RayleighPanelRenderer extends SnapshotBlockRenderer<RayleighPanelBlockEntity> {
    /**
     * Endpoint colours for skyColor: day uses the NOON pair and night uses the NIGHT pair, blended
     * from horizon to zenith.
     */
    static final int NOON_ZENITH = 0x3F7FE4, NOON_HORIZON = 0xBCD9F8;
    static final int NIGHT_ZENITH = 0x03050B, NIGHT_HORIZON = 0x0C1426;
    /**
     * Corner frame colours, chosen by block.lab().
     */
    static final int LAB_FRAME = 0xD6DCE4, MADE_FRAME = 0x4C525E;
    /**
     * Width of one texture pixel, used both as the inset on unconnected edges and as the side of
     * each corner square.
     */
    private static final float FRAME = 1f / 16f;
    private static final float DROP = 0.0015f;
    /**
     * Colour is only computed per vertex and interpolated across each quad, so more cells per axis
     * give a smoother gradient.
     */
    private static final int GRID = 4;

    public RayleighPanelRenderer(BlockEntityRendererProvider.Context context) {
    }

    @Override
    public AABB getRenderBoundingBox(RayleighPanelBlockEntity blockEntity) {
        // The render box is the block's cube grown by one block in every direction, which makes it
        // 3x3x3 blocks.
        return new AABB(blockEntity.getBlockPos()).inflate(1.0);
    }

    /** Sky gradient from horizon to zenith by the height of the view direction. */
    static int skyColor(Vec3 dir, boolean day) {
        // Directions at or below y = 0.05 give t = 0, the pure horizon colour, and a straight-up
        // direction gives t = 1; for dir.y = 0.5, (0.5 - 0.05) / 0.95 ≈ 0.474 and 0.474^0.65 ≈
        // 0.62, so the 0.65 power pushes mid angles toward the zenith colour.
        float t = (float) Math.pow(Mth.clamp(((float) Mth.clamp(dir.y, 0.0, 1.0) - 0.05f) / 0.95f, 0f, 1f), 0.65);
        return day ? FxDraw.lerpRgb(NOON_HORIZON, NOON_ZENITH, t) : FxDraw.lerpRgb(NIGHT_HORIZON, NIGHT_ZENITH, t);
    }

    @Override
        public void render(RayleighPanelBlockEntity blockEntity, float partialTick, PoseStack pose, MultiBufferSource bufferSource, int light, int overlay) {
        // The pattern match binds block, which the connects and lab calls below need.
        if (blockEntity.getLevel() == null || !(blockEntity.getBlockState().getBlock() instanceof RayleighPanelBlock block)) return;
        BlockPos pos = blockEntity.getBlockPos();
        Vec3 camera = Minecraft.getInstance().gameRenderer.getMainCamera().position();
        // Only drawn when the eye is below the panel.
        if (camera.y >= pos.getY()) return;
        boolean lit = blockEntity.getBlockState().getValue(RayleighPanelBlock.LIT);
        // The x range runs over lo..hi and the z range over wo..wi; a side with a connecting
        // neighbour reaches the block edge, otherwise it stops FRAME short, so a panel with only
        // its west side connected spans x from 0 to 0.9375.
        float lo = block.connects(blockEntity.getLevel(), pos, Direction.WEST) ? 0f : FRAME;
        float hi = block.connects(blockEntity.getLevel(), pos, Direction.EAST) ? 1f : 1f - FRAME;
        float wo = block.connects(blockEntity.getLevel(), pos, Direction.NORTH) ? 0f : FRAME;
        float wi = block.connects(blockEntity.getLevel(), pos, Direction.SOUTH) ? 1f : 1f - FRAME;
        // Lit panels render at full brightness.
        int brightLight = 0x00F000F0;
        int baseLight = lit ? brightLight : light;
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));
        PoseStack.Pose last = pose.last();
        float dy = -DROP;
        // Each cell's edges are lerped across the trimmed range; with lo = 0.0625 and hi = 1, i =
        // 1 gives u0 = 0.0625 + 0.25 × 0.9375 = 0.296875.
        for (int i = 0; i < GRID; i++) for (int j = 0; j < GRID; j++) {
            float u0 = Mth.lerp(i / (float) GRID, lo, hi), u1 = Mth.lerp((i + 1) / (float) GRID, lo, hi);
            float v0 = Mth.lerp(j / (float) GRID, wo, wi), v1 = Mth.lerp((j + 1) / (float) GRID, wo, wi);
            vertex(consumer, last, pos, camera, u0, dy, v0, lit, baseLight);
            vertex(consumer, last, pos, camera, u1, dy, v0, lit, baseLight);
            vertex(consumer, last, pos, camera, u1, dy, v1, lit, baseLight);
            vertex(consumer, last, pos, camera, u0, dy, v1, lit, baseLight);
        }
        // Corner squares are placed at the four block corners, offset by 1 - FRAME on the east and
        // south sides so that they stay inside the block.
        corner(blockEntity, block, last, consumer, pos, camera, lit, baseLight, Direction.WEST, Direction.NORTH, 0f, 0f);
        corner(blockEntity, block, last, consumer, pos, camera, lit, baseLight, Direction.EAST, Direction.NORTH, 1f - FRAME, 0f);
        corner(blockEntity, block, last, consumer, pos, camera, lit, baseLight, Direction.WEST, Direction.SOUTH, 0f, 1f - FRAME);
        corner(blockEntity, block, last, consumer, pos, camera, lit, baseLight, Direction.EAST, Direction.SOUTH, 1f - FRAME, 1f - FRAME);
    }

    private static void corner(RayleighPanelBlockEntity be, RayleighPanelBlock block, PoseStack.Pose pose, VertexConsumer consumer, BlockPos pos, Vec3 camera, boolean lit, int light, Direction horizontal, Direction vertical, float x0, float z0) {
        Level level = be.getLevel();
        // A corner is filled only when both adjacent sides connect and the diagonal block is not a
        // panel, which marks an inside corner of an L-shaped group.
        if (level == null || !block.connects(level, pos, horizontal) || !block.connects(level, pos, vertical)
                || level.getBlockState(pos.relative(horizontal).relative(vertical)).is(block)) return;
        int frameColor = block.lab() ? LAB_FRAME : MADE_FRAME;
        // Frame light is always sampled from the block below, so the corners ignore the lit state
        // and the passed-in light.
        int frameLight = LevelRenderer.getLightCoords(level, pos.below());
        // y = -0.003 is lower than the grid's -DROP, so the corner square is drawn beneath the
        // grid surface.
        consumer.addVertex(pose, x0, -0.003f, z0).setColor((frameColor >> 16) & 0xFF, (frameColor >> 8) & 0xFF, frameColor & 0xFF, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(frameLight).setNormal(pose, 0f, -1f, 0f);
        consumer.addVertex(pose, x0 + FRAME, -0.003f, z0).setColor((frameColor >> 16) & 0xFF, (frameColor >> 8) & 0xFF, frameColor & 0xFF, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(frameLight).setNormal(pose, 0f, -1f, 0f);
        consumer.addVertex(pose, x0 + FRAME, -0.003f, z0 + FRAME).setColor((frameColor >> 16) & 0xFF, (frameColor >> 8) & 0xFF, frameColor & 0xFF, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(frameLight).setNormal(pose, 0f, -1f, 0f);
        consumer.addVertex(pose, x0, -0.003f, z0 + FRAME).setColor((frameColor >> 16) & 0xFF, (frameColor >> 8) & 0xFF, frameColor & 0xFF, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(frameLight).setNormal(pose, 0f, -1f, 0f);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, BlockPos pos, Vec3 camera, float x, float y, float z, boolean day, int light) {
        // The vector from the camera to this vertex's world position, normalised, is the view
        // direction that skyColor shades; since the camera is below the panel its y component is
        // normally positive.
        Vec3 local = new Vec3(pos.getX() + x - camera.x, pos.getY() + y - camera.y, pos.getZ() + z - camera.z).normalize();
        int color = skyColor(local, day);
        // UV is fixed at the centre of the white texture, so the vertex colour alone sets the
        // shade.
        consumer.addVertex(pose, x, y, z).setColor((color >> 16) & 0xFF, (color >> 8) & 0xFF, color & 0xFF, 255).setUv(0.5f, 0.5f).setOverlay(OverlayTexture.NO_OVERLAY).setLight(light).setNormal(pose, 0f, 1f, 0f);
    }
}
