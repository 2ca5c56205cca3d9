package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.KatanaAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.SparkAndroid;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

import java.util.Locale;

import org.joml.Matrix4f;
import org.jspecify.annotations.Nullable;

/**
 * The renderer of all eight android kinds: the shared body model built for the kind's weapon
 * variant, plus the gear the model's cuboids cannot show (the katana's blade and care kit, the
 * spark unit with its coils, cables and lightning).
 */
public class AndroidRenderer extends ExtractedMobRenderer<RuinAndroid, AndroidModel> {

    /**
     * True while an android is drawn inside a GUI (the android screen's portrait), where the
     * weapon passes must go straight to the GUI's buffers.
     */
    public static boolean inGui;

    /** One per weapon kind: its texture sheet, layer, and whether the hair is worn on the other side. */
    public enum Variant {
        BLADE(false, AndroidModel.BLADE_LAYER),
        WHIP(true, AndroidModel.WHIP_LAYER),
        SABER(false, AndroidModel.SABER_LAYER),
        AXE(true, AndroidModel.AXE_LAYER),
        BIT(false, AndroidModel.BIT_LAYER),
        GUNNER(true, AndroidModel.GUNNER_LAYER),
        KATANA(false, AndroidModel.KATANA_LAYER),
        SPARK(true, AndroidModel.SPARK_LAYER);

        /** Side locks and ponytail mirrored to the other side. */
        public final boolean mirror;
        /** The body's texture sheet; the weapon blades sample it too. */
        public final Identifier texture;
        /** The model layer built for this variant's weapon anchors. */
        public final ModelLayerLocation layer;

        Variant(boolean mirror, ModelLayerLocation layer) {
            this.mirror = mirror;
            this.texture = Singulo.id("textures/entity/" + name().toLowerCase(Locale.ROOT) + "_android.png");
            this.layer = layer;
        }
    }

    /** Looks shared by the renderer and the screens. */
    public static final class Accessories {
        private Accessories() {}

        /** The kind's hair colour (RGB), the one its portrait is drawn with. */
        public static int hairColor(AndroidKind kind) {
            return switch (kind) {
                case BLADE, SPARK -> 0xD0D7E5;
                case WHIP -> 0x201E2A;
                case SABER -> 0xC0C6D4;
                case AXE -> 0x954B31;
                case BIT -> 0x242A4C;
                case GUNNER -> 0xA8CAE8;
                case KATANA -> 0x1C181E;
            };
        }
    }

    private final Variant variant;
    /** The pose the current android is drawn from, so body space can be mapped back to entity space. */
    private final Matrix4f entityPose = new Matrix4f();

    public AndroidRenderer(EntityRendererProvider.Context context, Variant variant) {
        super(context, new AndroidModel(context.bakeLayer(variant.layer)), 0.4f);
        this.variant = variant;
        addLayer(new Gear(this));
    }

    @Override
    public Identifier getTextureLocation(RuinAndroid android) {
        return variant.texture;
    }

    @Override
    public void render(RuinAndroid android, float entityYaw, float partialTick, PoseStack stack,
                       MultiBufferSource source, int packedLight) {
        MultiBufferSource buffers = AndroidWeaponLight.worldBuffers(source);
        entityPose.set(stack.last().pose());
        super.render(android, entityYaw, partialTick, stack, buffers, packedLight);
        if (android instanceof SparkAndroid spark && !inGui) {
            SparkGear.renderFx(spark, partialTick, stack, buffers,
                    Minecraft.getInstance().getEntityRenderDispatcher().camera.rotation(), sparkAnchors);
        }
    }

    /** Where the spark's arcs start, taken from the last body pass. */
    private SparkGear.@Nullable Anchors sparkAnchors;

    /** Blends two RGB colours; {@code t} 0 gives {@code a}. */
    static int mix(int a, int b, float t) {
        return FxDraw.lerpRgb(a, b, t);
    }

    /** A box of light in a position-colour (additive) buffer: corners in the current pose, one colour and alpha. */
    static void glowBox(PoseStack pose, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1,
                        float z1, int rgb, int alpha) {
        Matrix4f m = pose.last().pose();
        int a = Mth.clamp(alpha, 0, 255);
        float[][] faces = {
                {x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1},
                {x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0},
                {x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0},
                {x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1},
                {x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0},
                {x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1}};
        for (float[] f : faces) {
            for (int i = 0; i < 12; i += 3) {
                vc.addVertex(m, f[i], f[i + 1], f[i + 2]).setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, a);
            }
        }
    }

    /** The gear drawn on the posed body: katana blade and care kit, or the spark unit. */
    private static final class Gear extends ExtractedLayer<RuinAndroid, AndroidModel> {
        private final AndroidRenderer renderer;

        Gear(AndroidRenderer renderer) {
            super(renderer);
            this.renderer = renderer;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, RuinAndroid android,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            AndroidModel model = getParentModel();
            if (android instanceof KatanaAndroid katana) {
                VertexConsumer surface = buffers.getBuffer(RenderTypes.entityCutout(renderer.variant.texture));
                KatanaCareKit.render(model, pose, surface, light, katana, partialTick);
                boolean stance = katana.greatBladeInHand(partialTick);
                boolean carried = katana.bladeInHand(partialTick);
                float time = katana.stateTime(partialTick);
                float exposure = KatanaMotion.exposure(katana.state(), time, stance, carried);
                if (exposure > 0f) {
                    float surge = katana.surge(partialTick);
                    pose.pushPose();
                    model.toKatanaHand(pose, false);
                    KatanaBlade.render(pose.last(), buffers, buffers.getBuffer(AndroidWeaponLight.BLADE), light,
                            stance, exposure * KatanaMotion.stroke(stance), surge, surge, stance ? surge : -1f);
                    pose.popPose();
                }
            } else if (android instanceof SparkAndroid spark) {
                SparkGear.renderGear(model, pose, buffers, light, spark, partialTick, ageInTicks);
                Matrix4f bodyToEntity = new Matrix4f(renderer.entityPose).invert().mul(pose.last().pose());
                renderer.sparkAnchors = SparkGear.anchors(model, bodyToEntity);
            }
        }
    }
}
