/*
 * Draws the floating overseer each frame in two passes: a solid pass for the cables, core sphere,
 * body, spinning frame and any active claw arms or press plate, then a glow pass through a
 * translucent buffer for the aura, eye, indicator lights, ground warnings and laser. Animation
 * comes from the entity's countdown-style timers minus the partial tick, plus emerge and death
 * progress that move the whole body by dy. Arm, press and laser targets are world positions,
 * turned into offsets from the interpolated center. clawY and plateY are shared by the solid and
 * glow helpers, so both halves of each arm or plate land at the same height.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.ruin.FoundryOverseer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/**
 * 工廠總督（Overseer）的渲染器：實色機身、機械臂與壓板，以及半透明的發光部件與雷射。
 */
public class FoundryOverseerRenderer extends SnapshotEntityRenderer<FoundryOverseer>
{
    // 調色板
    static final int STEEL = 0x8C96A6;    // 鋼灰機構
    static final int DARK = 0x2A2E36;     // 暗板
    static final int CABLE = 0x23262C;    // 吊纜
    static final int EYE = 0xFF3B2E;      // 單眼紅
    static final int ORANGE = 0xFF9A3C;   // 待命主色
    static final int HOT = 0xFFE2B0;      // 近白高光
    static final int AWAKENED = 0xFF4060; // 覺醒色

    /**
     * CY lifts the body above the entity origin, and CEIL is the height the press column reaches.
     */
    static final float CY = 1.2f, FLOOR = -2.2f, CEIL = 10.8f;

    public FoundryOverseerRenderer(EntityRendererProvider.Context ctx)
    {
        super(ctx);
        this.shadowRadius = 0f;    // 懸浮，無接地影
    }

    public Identifier getTextureLocation(FoundryOverseer e)
    {
        return FxDraw.WHITE;
    }

    @Override
    protected AABB getBoundingBoxForCulling(FoundryOverseer e)
    {
        return e.getBoundingBoxForCulling();
    }

    @Override
    public void render(FoundryOverseer entity, float yaw, float pt, PoseStack pose, MultiBufferSource buffers, int light)
    {
        // Continuous animation time in ticks; adding the partial tick keeps spin and bobbing
        // smooth between ticks.
        float a = entity.tickCount + pt;
        float emerge = entity.emergeProgress(pt);
        float death = entity.deathProgress(pt);
        // 浮出時自上方降下、死亡時下沉，並帶輕微上下浮動
        float dy = 5.0f * (1f - ease(Mth.clamp(emerge / 0.8f, 0f, 1f))) - 1.6f * death + 0.08f * Mth.sin(a * 0.08f);
        boolean raging = entity.awakened();
        int orange = raging ? AWAKENED : ORANGE;
        // Camera rotation, passed to billboards so the flat glows face the viewer.
        var camq = Minecraft.getInstance().gameRenderer.getMainCamera().rotation();
        // World targets subtract this interpolated center to become offsets from the pose origin,
        // which sits at the entity.
        Vec3 center = entity.getPosition(pt);
        VertexConsumer solid = buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));

        // -- 實色部分：吊纜、核心球、機身與旋轉框架 --
        pose.pushPose();
        pose.translate(0, CY + dy, 0);
        for (int k = 0; k < 4; k++)
        {
            double ang = Math.PI / 4 + k * Math.PI / 2;
            // The pose was already raised by dy, so subtracting it keeps each cable top at a fixed
            // CY + 9.6 while the body bobs. The four cables sit at 45°, 135°, 225° and 315° on
            // radius 2.
            Vec3 top = new Vec3(Math.cos(ang) * 2.0, 9.6f - dy, Math.sin(ang) * 2.0);
            FxDraw.beam(pose.last(), solid, new Vec3(Math.cos(ang) * 0.5, 0.5, Math.sin(ang) * 0.5), top, 0.16f, CABLE, 255);
        }
        FxDraw.sphere(pose.last(), solid, 0.85f, DARK, light);

        // Interpolated body yaw; the box at z 0.60–0.86 then sits on the facing side.
        pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot)));
        FxDraw.box(pose, solid, -0.38f, -0.38f, 0.60f, 0.38f, 0.38f, 0.86f, light, STEEL);
        // 繞 Y 軸旋轉的 8 面框架
        pose.pushPose();
        // Spins 0.6° per tick on top of the body yaw, and the glow pass repeats the same order so
        // the lights ride on this frame.
        pose.mulPose(Axis.YP.rotationDegrees(a * 0.6f));
        int frameColor = raging ? 0x8A3A44 : STEEL;
        for (int o = 0; o < 8; o++)
        {
            pose.pushPose();
            // Eight panels 45° apart, starting at 22.5°, each a post with top and bottom bars at
            // radius 1.0–1.2.
            pose.mulPose(Axis.YP.rotationDegrees(45f * o + 22.5f));
            FxDraw.box(pose, solid, -0.07f, -0.95f, 1.08f, 0.07f, 0.95f, 1.20f, light, frameColor);
            FxDraw.box(pose, solid, -0.46f, 0.95f, 1.00f, 0.46f, 1.07f, 1.20f, light, frameColor);
            FxDraw.box(pose, solid, -0.46f, -1.07f, 1.00f, 0.46f, -0.95f, 1.20f, light, frameColor);
            pose.popPose();
        }
        pose.popPose();
        // Both pops return the pose to the entity origin, which the arm and press helpers
        // translate from.
        pose.popPose();

        // Two arm slots; each is drawn only while its timer is positive.
        for (int k = 0; k < 2; k++)
        {
            if (entity.armTicks(k) > 0)
            {
                armSolid(entity, k, pt, pose, solid, light, center);
            }
        }
        if (entity.pressTicks() > 0)
        {
            pressSolid(entity, pt, pose, solid, light, center);
        }

        // -- 發光部分 --
        VertexConsumer translucent = GlowDepth.of(buffers, FxDraw.WHITE);
        pose.pushPose();
        pose.translate(0, CY + dy, 0);

        int lines = entity.lineCount();
        // The aura is dropped as soon as death progress starts.
        if (lines > 0 && death == 0)
        {
            // With 2 lines and emerge 1 the aura alpha is 80 and the rings get 160. From 4 lines
            // the doubled value passes 255 and is capped.
            int glowAlpha = (int) ((30 + 25 * lines) * emerge);
            FxDraw.billboard(pose, translucent, camq, 3.8f + 0.4f * lines, orange, glowAlpha);
            FxDraw.gyroRings(pose, translucent, 1.55f, 0.05f, a * 1.5f, orange, Math.min(255, glowAlpha * 2));
        }

        // 單眼：浮出末段張開，死亡時閃爍並閉合
        pose.mulPose(Axis.YP.rotationDegrees(-Mth.rotLerp(pt, entity.yBodyRotO, entity.yBodyRot)));
        // The eye opens only over the last fifth of emerging; at emerge 0.9 it is half open.
        float open = Mth.clamp((emerge - 0.8f) / 0.2f, 0f, 1f);
        if (death > 0)
        {
            // Besides fading with (1 - death), the eye drops to 20% whenever floor(a*3) mod 4 is
            // 0, giving a flicker.
            open *= (1f - death) * ((int) (a * 3) % 4 == 0 ? 0.2f : 1f);
        }
        if (open > 0.01f)
        {
            int eyeCore = raging ? AWAKENED : EYE;
            // 0xF000F0 is the full-bright packed light, so the eye ignores world lighting.
            FxDraw.box(pose, translucent, -0.22f, -0.22f * open, 0.86f, 0.22f, 0.22f * open, 0.92f, 0xF000F0, eyeCore, 255);
            pose.pushPose();
            pose.translate(0, 0, 0.95f);
            FxDraw.billboard(pose, translucent, camq, 1.1f * open, eyeCore, (int) (200 * open));
            FxDraw.billboard(pose, translucent, camq, 0.4f * open, 0xFFFFFF, (int) (180 * open));
            pose.popPose();
        }

        // 框架上的指示燈：已亮的數量＝lineCount
        pose.mulPose(Axis.YP.rotationDegrees(a * 0.6f));
        for (int k = 0; k < 4; k++)
        {
            pose.pushPose();
            // Four lights at 90° steps from 22.5° match every other frame panel (o = 0, 2, 4, 6)
            // and sit just outside its face at z 1.20–1.24.
            pose.mulPose(Axis.YP.rotationDegrees(90f * k + 22.5f));
            // Lights with index below lineCount take the active colour; from 4 lines all are lit.
            FxDraw.box(pose, translucent, -0.08f, 0.30f, 1.20f, 0.08f, 0.46f, 1.24f, 0xF000F0, k < lines ? orange : 0x40302A, k < lines ? 255 : 160);
            pose.popPose();
        }
        pose.popPose();

        for (int k = 0; k < 2; k++)
        {
            if (entity.armTicks(k) > 0)
            {
                armGlow(entity, k, pt, pose, translucent, center);
            }
        }
        if (entity.pressTicks() > 0)
        {
            pressGlow(entity, pt, pose, translucent, center);
        }

        if (entity.laserTicks() > 0)
        {
            laser(entity, pt, pose, translucent, camq, dy, center);
        }
    }

    /* smoothstep */
    private static float ease(float t)
    {
        return t * t * (3 - 2 * t);
    }

    /* 機械爪高度：前 14 tick 由天花板降到目標上方，之後停留再收回 */
    private static float clawY(FoundryOverseer owner, int k, float pt, float spot)
    {
        // Above 14, prog runs from 0 at value 54 to 1 at value 14. The claw holds at the ceiling
        // until prog 0.7 (value 26), then eases down to the target. From 14 down to 0 it eases
        // back from the target up to the ceiling.
        float age = owner.armTicks(k) - pt;
        float floor = spot + 0.35f;
        float ceiling = 9.2f;
        if (age > 14f)
        {
            float prog = 1f - (age - 14f) / 40f;
            return prog < 0.7f ? ceiling : Mth.lerp(ease((prog - 0.7f) / 0.3f), ceiling, floor);
        }
        return Mth.lerp(ease(1f - age / 14f), floor, ceiling);
    }

    private void armSolid(FoundryOverseer e, int k, float pt, PoseStack pose, VertexConsumer solid, int light, Vec3 center)
    {
        Vec3 anchor = e.armTarget(k).subtract(center);
        float y = clawY(e, k, pt, (float) anchor.y);
        pose.pushPose();
        pose.translate(anchor.x, 0, anchor.z);
        // Heights here are relative to the entity origin without dy, so the ceiling mount stays
        // still while the body bobs. The rod fills the gap from the claw to the mount at 9.9.
        FxDraw.box(pose, solid, -0.50f, 9.900001f, -0.50f, 0.50f, 10.5f, 0.50f, light, DARK);
        FxDraw.box(pose, solid, -0.14f, y + 0.7f, -0.14f, 0.14f, 9.900001f, 0.14f, light, STEEL);
        FxDraw.box(pose, solid, -0.40f, y + 0.4f, -0.40f, 0.40f, y + 0.75f, 0.40f, light, DARK);
        // 三爪：下降期收攏，落定後張開
        float reach = e.armTicks(k) > 14 ? 0.45f : 0.25f;
        for (int leg = 0; leg < 3; leg++)
        {
            pose.pushPose();
            pose.mulPose(Axis.YP.rotationDegrees(leg * 120));
            FxDraw.box(pose, solid, -0.07f, y - 0.25f, reach - 0.07f, 0.07f, y + 0.45f, reach + 0.07f, light, STEEL);
            pose.popPose();
        }
        pose.popPose();
    }

    private void armGlow(FoundryOverseer e, int k, float pt, PoseStack pose, VertexConsumer translucent, Vec3 center)
    {
        Vec3 anchor = e.armTarget(k).subtract(center);
        float l = e.armTicks(k) - pt;
        float y = clawY(e, k, pt, (float) anchor.y);
        pose.pushPose();
        pose.translate(anchor.x, 0, anchor.z);
        FxDraw.box(pose, translucent, -0.41f, y + 0.52f, -0.41f, 0.41f, y + 0.60f, 0.41f, 0xF000F0, ORANGE, 255);
        if (l > 14f)
        {
            // 地面警示範圍環：最後 16 tick 為鎖定亮度，其餘脈動
            int lock = l - 14f <= 16f ? 1 : 0;
            float r = 1.7f;
            // Rings are raised to a little above the target's height, since the earlier translate
            // only moved x and z.
            pose.translate(0, anchor.y + 0.04f, 0);
            int pulse = (int) (40 * Mth.sin((e.tickCount + pt) * 0.6f));
            FxDraw.ring(pose.last(), translucent, r - 0.12f, r, EYE, lock != 0 ? 230 : 150 + pulse, lock != 0 ? 230 : 150 + pulse);
            FxDraw.ring(pose.last(), translucent, 0f, r - 0.12f, EYE, lock != 0 ? 70 : 35, lock != 0 ? 50 : 20);
        }
        pose.popPose();
    }

    private void pressSolid(FoundryOverseer e, float pt, PoseStack pose, VertexConsumer solid, int light, Vec3 center)
    {
        Vec3 anchor = e.pressTarget().subtract(center);
        // The solid plate is 0.9 of the press radius; the glow band is 0.01 wider on each side so
        // it shows around it.
        float r = (float) e.pressRadius() * 0.90f;
        float spot = (float) anchor.y;
        float y = plateY(e, pt, spot);
        pose.pushPose();
        pose.translate(anchor.x, 0, anchor.z);
        FxDraw.box(pose, solid, -r, y, -r, r, y + 0.55f, r, light, STEEL);               // 壓板
        FxDraw.box(pose, solid, -r * 0.6f, y + 0.55f, -r * 0.6f, r * 0.6f, y + 0.85f, r * 0.6f, light, DARK);
        FxDraw.box(pose, solid, -0.30f, y + 0.85f, -0.30f, 0.30f, CEIL, 0.30f, light, STEEL);  // 連到天花板的柱
        pose.popPose();
    }

    private void pressGlow(FoundryOverseer e, float pt, PoseStack pose, VertexConsumer translucent, Vec3 center)
    {
        Vec3 anchor = e.pressTarget().subtract(center);
        float r = (float) e.pressRadius();
        float l = e.pressTicks() - pt;
        float spot = (float) anchor.y;
        float y = plateY(e, pt, spot);
        pose.pushPose();
        pose.translate(anchor.x, 0, anchor.z);
        FxDraw.box(pose, translucent, -r * 0.9f - 0.01f, y + 0.2f, -r * 0.9f - 0.01f, r * 0.9f + 0.01f, y + 0.32f, r * 0.9f + 0.01f, 0xF000F0, ORANGE, 255);
        if (l > 14f)
        {
            // 落下前的地面陰影與範圍邊框
            float c = 1f - (l - 14f) / 26f;
            pose.translate(0, anchor.y + 0.04f, 0);
            FxDraw.ring(pose.last(), translucent, 0, r, 0, (int) (60 + 120 * c), (int) (40 + 100 * c));
            FxDraw.ring(pose.last(), translucent, r - 0.15f, r, EYE, 200, 200);
        }
        pose.popPose();
    }

    /* 壓板高度：先降到目標上方懸停，再砸下，之後收回天花板 */
    private static float plateY(FoundryOverseer owner, float pt, float spot)
    {
        float age = owner.pressTicks() - pt;
        float floor = spot + 0.05f;
        float ceiling = 9.6f;
        // For a target at y -2 the hover is at 2. For a target at 7 it is capped at 9.6.
        float hover = Math.min(spot + 4f, ceiling);
        if (age > 14f)
        {
            float prog = 1f - (age - 14f) / 26f;
            // Above 14, the plate eases from the ceiling to the hover over most of the span. It
            // then slams linearly to the floor in the last 15%, which is from about value 17.9 to
            // 14.
            return prog < 0.85f ? Mth.lerp(ease(prog / 0.85f), ceiling, hover) : Mth.lerp((prog - 0.85f) / 0.15f, hover, floor);
        }
        float prog = 1f - age / 14f;
        // After impact it rests on the floor until value about 9.1, then eases back to the ceiling
        // at 0.
        return prog < 0.35f ? floor : Mth.lerp(ease((prog - 0.35f) / 0.65f), floor, ceiling);
    }

    private void laser(FoundryOverseer e, float pt, PoseStack pose, VertexConsumer translucent, Quaternionf camq, float dy, Vec3 center)
    {
        float l = e.laserTicks() - pt;
        float a0 = e.laserFrom();
        // The sweep covers 200° per unit of spin. Negative spin sweeps the other way, which is why
        // the fan takes min and max.
        float a1 = a0 + e.laserSpin() * 200f;
        Vec3 anchor = e.anchor().subtract(center);
        pose.pushPose();
        // Lowers the beam plane to near the floor under the anchor.
        pose.translate(anchor.x, -2.15f, anchor.z);
        if (l > 60f)
        {
            // 預警：顯示即將掃過的扇形與起始方向
            float c = 1f - (l - 60f) / 30f;
            fan(pose, translucent, Math.min(a0, a1), Math.max(a0, a1), EYE, (int) (20 + 50 * c), (int) (10 + 30 * c));
            Vec3 d = dir(a0);
            FxDraw.beam(pose.last(), translucent, d.scale(1.0), d.scale(FoundryOverseer.laserReach(a0)), 0.08f + 0.10f * c, EYE, (int) (120 + 120 * c));
            pose.popPose();
            return;
        }
        float angle = e.laserAngle(pt);
        // 光束後方的拖尾扇形
        float sector = 14 * e.laserSpin();
        fan(pose, translucent, Math.min(angle - sector, angle), Math.max(angle - sector, angle), ORANGE, 90, 30);
        Vec3 d = dir(angle);
        // The beam starts at radius 1 and runs out to laserReach for the current angle, raised
        // 0.4.
        Vec3 surface = d.scale(1.0).add(0, 0.4, 0);
        Vec3 muzzle = d.scale(FoundryOverseer.laserReach(angle)).add(0, 0.4, 0);
        FxDraw.beam(pose.last(), translucent, surface, muzzle, 0.50f, ORANGE, 200);
        FxDraw.beam(pose.last(), translucent, surface, muzzle, 0.16f, HOT, 255);
        // 由機身下方連到光束起點
        Vec3 gun = new Vec3(0, 3.4f + dy - 0.05, 0);
        FxDraw.beam(pose.last(), translucent, gun, surface, 0.30f, EYE, 200);
        FxDraw.beam(pose.last(), translucent, gun, surface, 0.10f, HOT, 255);
        // Moves to the muzzle for the hot flare; the final pop also undoes this move.
        pose.translate(muzzle.x, muzzle.y, muzzle.z);
        FxDraw.billboard(pose, translucent, camq, 1.2f, HOT, 220);
        pose.popPose();
    }

    /* 以 3 度為一段畫出扇形，每段半徑取該段中間角度的射程 */
    private static void fan(PoseStack pose, VertexConsumer v, float a0, float a1, int col, int ba, int bs)
    {
        // For a range of 0 to 10 this draws 0–3, 3–6, 6–9 and 9–10. An empty or reversed range
        // draws nothing.
        for (float a = a0; a < a1; a += 3)
        {
            float b = Math.min(a1, a + 3);
            float reach = (float) FoundryOverseer.laserReach((a + b) / 2f);
            FxDraw.sector(pose.last(), v, 1f, reach, a, b, col, ba, bs);
        }
    }

    private static Vec3 dir(float deg)
    {
        // Degrees on the horizontal plane: 0° points along +X and 90° along +Z.
        return new Vec3(Math.cos(deg * Mth.DEG_TO_RAD), 0, Math.sin(deg * Mth.DEG_TO_RAD));
    }
}
