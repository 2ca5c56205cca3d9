/*
 * Draws, for each factory line block entity, a pulsing beam to the nearest FoundryOverseer within
 * RANGE, with three small cubes travelling along it. render searches a cube around a point just
 * above the block's centre and keeps the entity with the smallest squared distance. It then takes
 * colour, fade, flicker and beam length from that target's awakened state, death progress and
 * emerge progress. getRenderBoundingBox and shouldRenderOffScreen widen culling so the beam is not
 * cut off when the block itself leaves view.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.ruin.FactoryLineBlockEntity;
import io.github.zensavan.singulo.ruin.FoundryOverseer;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * 各 {@code FactoryLineBlockEntity} の位置から、レンジ内で最寄りの
 * {@link FoundryOverseer} エンティティへ直線のビームを 1 本だけ伸ばす。
 *
 * <p>こちらは<b>本体は描かない</b>。ビームと、それに沿って流れる小さな立方体だけを描く。
 */
public class FactoryLineRenderer extends SnapshotBlockRenderer<FactoryLineBlockEntity> {

    /** ビームを向けるオーバーシアを探す範囲。 */
    static final double RANGE = 24.0;

    /**
     * The context is not kept; nothing here needs models or other state from it.
     */
    public FactoryLineRenderer(BlockEntityRendererProvider.Context context) {}

    @Override
    public void render(FactoryLineBlockEntity be, float partialTick, PoseStack pose,
                       MultiBufferSource buffers, int light, int overlay) {
        // Without a level there is no entity list or game time to read, so nothing is drawn.
        if (be.getLevel() == null) return;

        // ビームの起点（ブロック中央、高さ 0.62）
        Vec3 cell = Vec3.atLowerCornerOf(be.getBlockPos()).add(0.5, 0.62, 0.5);

        // レンジ内の最寄りの本体にだけ向ける。最大1本。
        FoundryOverseer target = null; double best = RANGE * RANGE;
        // The search box is a cube, so an entity near its corner can be inside it yet farther than
        // RANGE; starting best at RANGE squared with a strict < drops such entities, and on a tie
        // the first one returned wins.
        for (FoundryOverseer f : be.getLevel().getEntitiesOfClass(
                FoundryOverseer.class, new AABB(cell, cell).inflate(RANGE))) {
            double d = f.position().distanceToSqr(cell);
            if (d < best) { best = d; target = f; }
        }
        if (target == null) return;
        // Example: die = 0.25 gives a = 1 - 0.25 / 0.5 = 0.5, so beam, core and cubes all draw at
        // half alpha.
        float die = target.deathProgress(partialTick);
        // 死亡演出の前半だけ描き、後半では消える
        if (die >= 0.5f) return;

        // Game time plus the partial tick, so pulsing, flicker and cube travel move smoothly
        // between ticks.
        float t = be.getLevel().getGameTime() + partialTick;
        float seek = target.emergeProgress(partialTick);
        // 本体が死に始めたらビームも薄れていく
        float a = 1f - die / 0.5f;
        // 死亡演出の間はビームが瞬く
        if (die > 0 && (int) (t * 4) % 3 == 0) a *= 0.2f;

        // 覚醒時は赤、それ以外は橙
        int rgb = target.awakened() ? 0xFF4060 : 0xFF9A3C;
        VertexConsumer glow = GlowDepth.of(buffers, FxDraw.WHITE);
        // Same point as cell but relative to the block's lower corner; aim is expressed in that
        // same block-relative frame.
        Vec3 origin = new Vec3(0.5, 0.62, 0.5);
        // 狙いは本体の頭の高さ
        Vec3 aim = target.getPosition(partialTick).add(0, 1.2f, 0)
                .subtract(Vec3.atLowerCornerOf(be.getBlockPos()));
        // 出現中はビームの長さを出現の進み具合に合わせて伸ばす
        Vec3 tip = origin.add(aim.subtract(origin).scale(Math.min(1.0, seek * 1.3)));
        // The beam thins along with the fade: at a = 0.5 the outer width is 0.045.
        float thin = 0.09f * a;
        // Before fading, the alpha swings between 40 and 140 with sin(t / 4); the max with 10
        // below keeps the outer glow faintly visible even when a is small.
        int beamAlpha = (int) ((90 + 50 * Math.sin(t * 0.25)) * a);
        FxDraw.beam(pose.last(), glow, origin, tip, thin, rgb, Math.max(10, beamAlpha));
        // 芯線
        FxDraw.beam(pose.last(), glow, origin, tip, 0.03f, 0xFFE2B0,
                (int) (170 * a));

        // ビームに沿って流れる小さな立方体
        for (int k = 0; k < 3; k++) {
            // Each cube's fraction cycles 0 to 1 every 25 ticks, with the three cubes a third
            // apart, and it is scaled by the same factor as tip so the cubes stay on the visible
            // beam; t = 10 and k = 1 give (0.4 + 0.333) % 1 = 0.733.
            double f = ((t * 0.04 + k / 3.0) % 1.0) * Math.min(1.0, seek * 1.3);
            Vec3 p = origin.add(aim.subtract(origin).scale(f));
            // Push and pop keep each cube's translation from carrying over into the next cube.
            pose.pushPose();
            pose.translate(p.x, p.y, p.z);
            float s = 0.07f;
            FxDraw.box(pose, glow, -s, -s, -s, s, s, s, 0xF000F0,
                    0xFFFFFF, (int) (220 * a));
            pose.popPose();
        }
    }

    /**
     * Lets the beam keep drawing while the block itself is outside the view.
     */
    public boolean shouldRenderOffScreen() { return true; }

    @Override
    public AABB getRenderBoundingBox(FactoryLineBlockEntity be) {
        // ビームはレンジ全体に伸びうるので、描画範囲をレンジ分広げる
        return new AABB(be.getBlockPos()).inflate(RANGE);
    }
}
