/*
 * Draws the food printer's interior in 1/16-block units, rotated to match the block's facing.
 * While the block entity reports a food being printed, the voxel list is read as a timeline:
 * progress decides how many voxels are complete, how tall the current one has grown, and where the
 * gantry head sits between the previous and current voxel. When nothing is printing, the finished
 * item in the output slot is drawn whole and the head stays at its parked position. The gantry and
 * the three paste windows are drawn last in every case, all inside one pushed pose.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.food.FoodPaste;
import io.github.zensavan.singulo.food.FoodPrinterBlockEntity;
import io.github.zensavan.singulo.food.PrintedFood;
import io.github.zensavan.singulo.food.PrintedFoodItem;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;

/**
 * フードプリンターの中身を描くレンダラ。
 *
 * <p>印刷中は PrintedFood のボクセルを順に積み上げ、ガントリのヘッドを
 * 現在のボクセル位置へ追従させる。印刷していないときは出力スロットの
 * 完成品をベッド上に表示する。背面の 3 つの窓にはペースト残量を描く。
 */
public class FoodPrinterRenderer extends SnapshotBlockRenderer<FoodPrinterBlockEntity> {
    /**
     * Scale applied to the pose so that every later coordinate is in pixels (0 to 16 across the
     * block).
     */
    private static final float PX = 1 / 16f;
    private static final int STEEL = 0xAEB4BE;
    private static final int WHITE = 0xE2E6EA;
    private static final int COPPER = 0xCE7E4E;
    private static final int DARK = 0x2A2E36;
    /**
     * Bed surface height and bed centre in pixels; voxel layer 0 sits directly on BED_TOP.
     */
    private static final float BED_TOP = 4f;
    private static final float BED_CX = 8f;
    private static final float BED_CZ = 6f;
    /** ヘッド退避位置。 */
    private static final float PARK_X = 8f;
    private static final float PARK_Z = 9.5f;
    private static final float PARK_TIP = 8.5f;
    /**
     * Left edge of each paste window, one per paste index 0 to 2; each window is 2 px wide.
     */
    private static final int[] WINDOW_X = {3, 7, 11};

    public FoodPrinterRenderer(BlockEntityRendererProvider.Context ctx) {}

    @Override
    public void render(FoodPrinterBlockEntity be, float pt, PoseStack pose,
                          MultiBufferSource bb, int light, int overlay) {
        BlockState state = be.getBlockState();
        Direction facing = state.hasProperty(AbstractMachineBlock.FACING)
                ? state.getValue(AbstractMachineBlock.FACING) : Direction.NORTH;
        boolean lit = state.hasProperty(AbstractMachineBlock.LIT)
                && state.getValue(AbstractMachineBlock.LIT);

        pose.pushPose();
        // Rotating about the block centre keeps the model inside its block. The model is authored
        // facing south, so 180 minus the facing's yaw turns it to face the block's direction.
        pose.translate(0.5, 0.0, 0.5);
        pose.mulPose(Axis.YP.rotationDegrees(180f - facing.toYRot()));
        pose.translate(-0.5, 0.0, -0.5);
        pose.scale(PX, PX, PX);

        VertexConsumer vc = bb.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));

        float headX = PARK_X, headZ = PARK_Z, nozzleY = PARK_TIP;
        PrintedFood food = PrintedFood.byIndex(be.printing());
        if (food != null) {
            // The partial tick is added only while lit, so the animation freezes between ticks
            // when the printer is idle.
            float progress = Mth.clamp((be.progress() + (lit ? pt : 0f)) / food.ticks(), 0f, 1f);
            int[][] chron = food.voxels();
            float vp = progress * chron.length;
            // Example with 10 voxels at progress 0.47: vp is 4.7, cur is 4 and f is 0.7. At
            // progress 1, vp is 10, so cur is capped at 9 and f becomes 1, which draws the last
            // voxel at full height.
            int cur = Math.min(chron.length - 1, (int) vp);
            float f = vp - cur;
            // Centres the food's footprint on the bed; a width of 6 gives ox = 5, so voxels span x
            // 5 to 11.
            float ox = BED_CX - food.width() / 2f;
            float oz = BED_CZ - food.depth() / 2f;
            for (int i = 0; i < cur; i++) {
                voxel(pose, vc, chron[i], ox, oz, 1f, light);
            }
            // With f = 0.7, grow is (0.7 - 0.4) / 0.6 = 0.5, so the current voxel is half height;
            // before f reaches 0.4 it is not drawn at all.
            float grow = Mth.clamp((f - 0.4f) / 0.6f, 0f, 1f);
            if (grow > 0f) {
                voxel(pose, vc, chron[cur], ox, oz, grow, light);
            }
            // ボクセル間隔の前 0.4 でヘッドを smoothstep で次のボクセル位置へ移動し、残り 0.6 でボクセルが伸びる
            int[] prevV = chron[Math.max(0, cur - 1)];
            int[] curV = chron[cur];
            float m = Mth.clamp(f / 0.4f, 0f, 1f);
            m = m * m * (3 - 2 * m);
            headX = Mth.lerp(m, ox + prevV[0] + 0.5f, ox + curV[0] + 0.5f);
            headZ = Mth.lerp(m, oz + prevV[2] + 0.5f, oz + curV[2] + 0.5f);
            // Keeps the nozzle 1.6 px above the base of the voxel's layer.
            nozzleY = BED_TOP + Mth.lerp(m, prevV[1], curV[1]) + 1.6f;
            if (lit) {
                // ノズル先端に主成分ペーストの色で発光する塊を描く
                FxDraw.box(pose, FxDraw.glow(bb),
                        headX - 0.55f, nozzleY - 0.45f, headZ - 0.55f,
                        headX + 0.55f, nozzleY + 0.2f, headZ + 0.55f,
                        0xF000F0, pasteColor(food), 220);
            }
        } else {
            ItemStack slot = be.items().getStackInSlot(FoodPrinterBlockEntity.OUTPUT);
            if (slot.getItem() instanceof PrintedFoodItem item) {
                PrintedFood fd = item.printedFood();
                float ox = BED_CX - fd.width() / 2f;
                float oz = BED_CZ - fd.depth() / 2f;
                for (int[] v : fd.voxels()) {
                    voxel(pose, vc, v, ox, oz, 1f, light);
                }
            }
        }

        gantry(pose, vc, headX, headZ, nozzleY, light);
        windows(be, pose, vc, light);
        pose.popPose();
    }

    /**
     * Each voxel entry holds x, layer and z offsets in indices 0 to 2 and a colour in index 3; sy
     * sets its height, from 0 to 1.
     */
    private static void voxel(PoseStack pose, VertexConsumer vc, int[] v,
                              float ox, float oz, float sy, int light) {
        float x = ox + v[0], y = BED_TOP + v[1], z = oz + v[2];
        FxDraw.box(pose, vc, x, y, z, x + 1, y + sy, z + 1, light, v[3]);
    }

    /** 両側のレールと横梁、ヘッド、ノズル、銅ティップを描く。 */
    private static void gantry(PoseStack pose, VertexConsumer vc, float hx, float hz,
                               float nozzleY, int light) {
        // The rails and cross beam follow the head's Z, while the head box moves in both X and Z.
        float railY = 11f, railTop = railY - 0.05f;
        FxDraw.box(pose, vc, 3, railY - 1, hz - 1, 4, railTop, hz + 1, light, STEEL);
        FxDraw.box(pose, vc, 12, railY - 1, hz - 1, 13, railTop, hz + 1, light, STEEL);
        FxDraw.box(pose, vc, 3.5f, railY - 0.75f, hz - 0.5f, 12.5f, railY - 0.15f, hz + 0.5f,
                light, STEEL);
        FxDraw.box(pose, vc, hx - 1, railY - 1.75f, hz - 1, hx + 1, railY - 0.6f, hz + 1,
                light, WHITE);
        // The nozzle stem runs from just above the copper tip up to the underside of the head.
        FxDraw.box(pose, vc, hx - 0.3f, nozzleY + 0.5f, hz - 0.3f, hx + 0.3f, railY - 1.6f,
                hz + 0.3f, light, STEEL);
        FxDraw.box(pose, vc, hx - 0.45f, nozzleY, hz - 0.45f, hx + 0.45f, nozzleY + 0.6f,
                hz + 0.45f, light, COPPER);
    }

    /** 3 窓それぞれ。暗い背景の上にペースト残量を素材色で描き、負値の窓は何も描かない。 */
    private static void windows(FoodPrinterBlockEntity be, PoseStack pose, VertexConsumer vc,
                                int light) {
        for (int c = 0; c < 3; c++) {
            int paste = be.paste(c);
            if (paste < 0) continue;
            float x0 = WINDOW_X[c], x1 = x0 + 2;
            FxDraw.box(pose, vc, x0, 4, 14, x1, 10, 14.9f, light, DARK);
            // Maps a paste count of 64 to the full 6 px window height; for example, 32 fills y 4
            // to 7.
            float amount = 6f * paste / 64f;
            if (amount > 0f) {
                float inset = 0.25f;
                // Drawn as a thin slab on the dark box's face, using the packed maximum light
                // value so the level stays bright.
                FxDraw.box(pose, vc, x0 + inset, 4, 14.9f, x1 - inset, 4 + amount, 14.95f,
                        0xF000F0, FoodPaste.COLORS[c]);
            }
        }
    }

    /**
     * Returns the colour of the paste index with the highest cost. Because the comparison is
     * strict, ties keep the lower index.
     */
    private static int pasteColor(PrintedFood food) {
        int dom = 0;
        for (int c = 1; c < 3; c++) {
            if (food.cost(c) > food.cost(dom)) dom = c;
        }
        return FoodPaste.COLORS[dom];
    }
}
