/*
 * Draws the liquid inside a fluid capsule item as a box of that fluid whose height follows the
 * fill level. extractArgument turns the stack into a Frame with the fluid's look and the box top,
 * or null for an empty capsule. submit captures the box geometry into a buffer and submits it,
 * doing nothing for a null frame. Unbaked is the codec-registered factory that registerModels
 * registers under the fluid_capsule id, and it creates renderer instances.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.drone.FluidCapsuleItem;

import java.util.function.Consumer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.special.SpecialModelRenderer;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.event.RegisterSpecialModelRendererEvent;
import net.neoforged.neoforge.fluids.FluidStack;

import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * 流体カプセルのアイテム表示。中身の流体を、液量に応じた高さの箱として
 * 頂点キャプチャ経由で描く。
 */
public final class FluidCapsuleRenderer implements SpecialModelRenderer<FluidCapsuleRenderer.Frame> {

    static void registerModels(RegisterSpecialModelRendererEvent event) {
        event.register(Singulo.id("fluid_capsule"), Unbaked.CODEC);
    }

    /**
     * The box spans 0.2..0.8 in x and 0.325..0.675 in y and z, in model units.
     */
    private static final float X0 = 0.2f, X1 = 0.8f;
    private static final float Y0 = 0.325f, Y1 = 0.675f;
    private static final float Z0 = 0.325f, Z1 = 0.675f;

    public record Frame(FluidLook.Look look, float top) {}

    @Override
    public Frame extractArgument(ItemStack stack) {
        FluidStack fluid = FluidCapsuleItem.fluid(stack);
        if (fluid.isEmpty()) return null; // 空カプセルはベースモデルのまま
        var mc = Minecraft.getInstance();
        // Treats 64000 as full and never goes below 0.08, so a tiny amount still shows a thin
        // layer: 16000 gives 0.25, and 1000 is raised to 0.08.
        float fraction = Mth.clamp(fluid.getAmount() / 64000f, 0.08f, 1f);
        // Time of day in seconds, including the partial tick; without a level it stays 0, so the
        // wobble phase is fixed.
        float seconds = mc.level == null
                ? 0 : (mc.level.getGameTime() % 24000L + mc.getDeltaTracker().getGameTimeDeltaPartialTick(false)) / 20f;
        // 液面の揺れ（満杯近くでは揺らさない）
        float wobble = fraction < 0.98f ? Mth.sin(seconds * 2.4f) * 0.12f / 16f : 0;
        // Fluids lighter than air fill the whole box; otherwise fraction 0.25 gives 0.325 + 0.35 *
        // 0.25 = 0.4125, plus at most 0.0075 of wobble, capped at Y1.
        float top = fluid.getFluidType().isLighterThanAir()
                ? Y1 : Math.min(Y1, Y0 + (Y1 - Y0) * fraction + wobble);
        return new Frame(FluidLook.look(fluid), top);
    }

    @Override
    public void submit(Frame frame, PoseStack pose, SubmitNodeCollector collector,
                       int light, int overlay, boolean dye, int outlineColor) {
        if (frame == null) return;
        var buffer = new SnapshotBlockRenderer.Capture();
        var look = frame.look();
        // The geometry is built in an identity PoseStack into the capture, and the caller's pose
        // is applied only when submitGeometry submits it.
        FluidLook.box(new PoseStack(), FluidLook.insideBuffer(buffer), look, look.rgb(),
                look.alpha(), light, 0b111111, X0, Y0, Z0, X1, frame.top(), Z1);
        SnapshotBlockRenderer.submitGeometry(buffer.finish(), pose, collector);
    }

    /**
     * Reports the full box whatever the fill, so the item's bounds do not change with the liquid
     * level.
     */
    public void getExtents(Consumer<Vector3fc> output) {
        output.accept(new Vector3f(X0, Y0, Z0));
        output.accept(new Vector3f(X1, Y1, Z1));
    }

    public record Unbaked() implements SpecialModelRenderer.Unbaked<Frame> {
        /**
         * A unit codec: this renderer reads no fields from its model definition.
         */
        public static final MapCodec<Unbaked> CODEC = MapCodec.unit(new Unbaked());

        public SpecialModelRenderer<Frame> bake(SpecialModelRenderer.BakingContext context) {
            return new FluidCapsuleRenderer();
        }

        public MapCodec<Unbaked> type() {
            return CODEC;
        }
    }
}
