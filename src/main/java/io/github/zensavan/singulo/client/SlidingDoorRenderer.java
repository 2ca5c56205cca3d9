/*
 * Draws the two leaves of one half of a sliding door. render builds the texture from the block's
 * registry id and the half, turns the entity's slide fraction into a travel distance, rotates the
 * model about the block's vertical centre line to match its facing, and emits two leaves. leaf
 * builds four side quads and one end cap through face and flat, which both write corners through
 * vertex. Through SnapshotBlockRenderer this drawing is recorded during extract and replayed at
 * submit.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock;
import io.github.zensavan.singulo.ruin.lab.SlidingDoorBlockEntity;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.phys.AABB;

/**
 * Two sliding leaves that part sideways as the door opens. The geometry is modelled in one
 * orientation (slide axis = X, leaf faces = ±Z) and rotated to the block's facing.
 */
public class SlidingDoorRenderer extends SnapshotBlockRenderer<SlidingDoorBlockEntity> {

    /**
     * The leaf slab runs from 6.5/16 to 9.5/16 in Z, which is 3/16 thick and centred on the block.
     */
    private static final float Z0 = 0.40625f;
    private static final float Z1 = 0.59375f;
    /**
     * Distance each leaf moves at a slide value of 1, equal to 7/16 of a block.
     */
    private static final float TRAVEL = 0.4375f;

    /** Inset of each leaf's outer edge from the block edge. */
    private static final float OUTER = 0.015625f;

    /** Top of the upper leaf and bottom of the lower leaf. */
    private static final float TOP = 0.9375f;
    /**
     * The lower leaf starts 0.1/16 above the block floor.
     */
    private static final float BOTTOM = 0.00625f;

    public SlidingDoorRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(SlidingDoorBlockEntity blockEntity, float partialTick, PoseStack pose, MultiBufferSource bufferSource, int packedLight, int packedOverlay) {
        BlockState state = blockEntity.getBlockState();
        // getValue throws for a property the state lacks, so a block of any other kind draws
        // nothing.
        if (!(state.getBlock() instanceof SlidingDoorBlock)) {
            return;
        }

        boolean lower = state.getValue(SlidingDoorBlock.HALF) == DoubleBlockHalf.LOWER;
        // Example: for block id ns:door, the lower half uses
        // ns:textures/block/door_leaf_lower.png.
        VertexConsumer consumer = bufferSource.getBuffer(RenderTypes.entityCutout(BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .withPath(path -> "textures/block/" + path + "_leaf_" + (lower ? "lower" : "upper") + ".png")));

        // Example: a slide of 0.5 moves each leaf by 0.21875.
        float slide = blockEntity.slide(partialTick) * TRAVEL;

        pose.pushPose();
        // Computed as 180 minus the facing's yaw. North (yaw 180) gives 0, so the unrotated model
        // matches a north-facing door, and south gives 180.
        float yRot = -state.getValue(SlidingDoorBlock.FACING).toYRot() + 180;
        pose.rotateAround(Axis.YP.rotationDegrees(yRot), 0.5f, 0f, 0.5f);

        // Each leaf moves outward by the open fraction of its travel.
        leaf(pose.last(), consumer, OUTER - slide, 0.5f - slide, OUTER, 0.5f, lower, packedLight, packedOverlay);
        // The right leaf moves toward +X. At full travel it spans 0.9375 to about 1.42, past the
        // block edge, which is why the bounding box is widened.
        leaf(pose.last(), consumer, 0.5f + slide, 1f - OUTER + slide, 0.5f, 1f - OUTER, lower, packedLight, packedOverlay);

        pose.popPose();
    }

    /**
     * slab0 and slab1 are the leaf's X extent. hingeU and latchU are fixed texture U values at its
     * two ends, so the texture travels with the leaf.
     */
    private static void leaf(PoseStack.Pose pose, VertexConsumer consumer, float slab0, float slab1, float hingeU, float latchU, boolean lower, int light, int overlay) {
        // The left leaf (hingeU below 0.5) takes its edge strips from U 0 to 1/16; the right leaf
        // takes them from 15/16 to 1.
        float strip0 = hingeU < 0.5f ? 0f : TOP; // texture column used for the edge strips
        float strip1 = strip0 + 1f / 16f;
        // Across both halves the leaves reach from BOTTOM up to 1 + TOP, with no cap at the shared
        // seam.
        float yBot = lower ? BOTTOM : 0f;
        float yTop = lower ? 1f : TOP;

        // -Z face
        face(consumer, pose, slab1, yBot, Z0, slab0, yBot, Z0, slab0, yTop, Z0, slab1, yTop, Z0, latchU, hingeU, 0f, 0f, -1f, light, overlay);
        // +Z face
        face(consumer, pose, slab0, yBot, Z1, slab1, yBot, Z1, slab1, yTop, Z1, slab0, yTop, Z1, hingeU, latchU, 0f, 0f, 1f, light, overlay);
        // edge strip at slab0
        face(consumer, pose, slab0, yBot, Z0, slab0, yBot, Z1, slab0, yTop, Z1, slab0, yTop, Z0, strip0, strip1, -1f, 0f, 0f, light, overlay);
        // edge strip at slab1
        face(consumer, pose, slab1, yBot, Z1, slab1, yBot, Z0, slab1, yTop, Z0, slab1, yTop, Z1, strip0, strip1, 1f, 0f, 0f, light, overlay);

        // Only the outer end of each half gets a cap: the top for the upper half, the bottom for
        // the lower half.
        if (!lower) {
            // top cap
            flat(consumer, pose, slab0, slab1, yTop, hingeU, latchU, 1, light, overlay);
        } else {
            // bottom cap
            flat(consumer, pose, slab0, slab1, yBot, hingeU, latchU, -1, light, overlay);
        }
    }

    /**
     * Corners 0 and 3 get u0 and corners 1 and 2 get u1. V is 1 − y, so the top of the texture
     * sits at the top of the block, and the corner order decides which side the quad faces.
     */
    private static void face(VertexConsumer consumer, PoseStack.Pose pose, float x0, float y0, float z0, float x1, float y1, float z1, float x2, float y2, float z2, float x3, float y3, float z3, float u0, float u1, float nx, float ny, float nz, int light, int overlay) {
        vertex(consumer, pose, x0, y0, z0, u0, 1f - y0, nx, ny, nz, light, overlay);
        vertex(consumer, pose, x1, y1, z1, u1, 1f - y1, nx, ny, nz, light, overlay);
        vertex(consumer, pose, x2, y2, z2, u1, 1f - y2, nx, ny, nz, light, overlay);
        vertex(consumer, pose, x3, y3, z3, u0, 1f - y3, nx, ny, nz, light, overlay);
    }

    /** Horizontal cap of a leaf, textured from the first pixel row. */
    private static void flat(VertexConsumer consumer, PoseStack.Pose pose, float x0, float x1, float y, float z0, float z1, int side, int light, int overlay) {
        // The z0 and z1 parameters are given hingeU and latchU and are used as U coordinates.
        float v0 = 0f;
        float v1 = 1f / 16f;

        // The sign of side picks the normal and reverses the corner order so the cap faces up or
        // down.
        if (side > 0) {
            vertex(consumer, pose, x0, y, Z0, z0, v0, 0f, 1f, 0f, light, overlay);
            vertex(consumer, pose, x0, y, Z1, z0, v1, 0f, 1f, 0f, light, overlay);
            vertex(consumer, pose, x1, y, Z1, z1, v1, 0f, 1f, 0f, light, overlay);
            vertex(consumer, pose, x1, y, Z0, z1, v0, 0f, 1f, 0f, light, overlay);
        } else {
            vertex(consumer, pose, x0, y, Z1, z0, v1, 0f, -1f, 0f, light, overlay);
            vertex(consumer, pose, x0, y, Z0, z0, v0, 0f, -1f, 0f, light, overlay);
            vertex(consumer, pose, x1, y, Z0, z1, v0, 0f, -1f, 0f, light, overlay);
            vertex(consumer, pose, x1, y, Z1, z1, v1, 0f, -1f, 0f, light, overlay);
        }
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float z, float u, float v, float nx, float ny, float nz, int light, int overlay) {
        // Opaque white, so the texture shows unchanged.
        consumer.addVertex(pose, x, y, z).setColor(255, 255, 255, 255).setUv(u, v).setOverlay(overlay).setLight(light).setNormal(pose, nx, ny, nz);
    }

    @Override
    public AABB getRenderBoundingBox(SlidingDoorBlockEntity blockEntity) {
        // Half a block of margin in X and Z covers leaves that slide out past the block in any
        // facing; height is unchanged.
        return new AABB(blockEntity.getBlockPos()).inflate(0.5, 0, 0.5);
    }
}
