/*
 * Renders HullRepairer entities with the security drone's baked model layer and a texture of their
 * own. An emissive glow layer then redraws the same posed model over the base pass. Size follows
 * the entity's emerge and death progress. Each frame, the Model resets every part, then sets bob,
 * tilt, ring spin and rotor spin from the entity's integer state. The parts body, ring and
 * arm_i/rotor_i for i in 0..3 must exist in that layer.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.ruin.HullRepairer;

import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

// A hover drone with a spinning ring and counter-rotating rotors, drawn with an emissive overlay.
public class HullRepairerRenderer extends ExtractedMobRenderer<HullRepairer, HullRepairerRenderer.Model> {
    static final float SCALE = 2.6f;
    private static final Identifier TEXTURE = Singulo.id("textures/entity/security_drone.png");
    // Emissive overlay drawn on top of the base texture.
    private static final RenderType GLOW = RenderTypes.eyes(io.github.zensavan.singulo.Singulo.id("textures/entity/security_drone_glow_2.png"));

    public HullRepairerRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(SecurityDroneRenderer.LAYER)), 0.9f);
        addLayer(new Glow(this));
    }

    @Override
    public Identifier getTextureLocation(HullRepairer entity) {
        return TEXTURE;
    }

    @Override
    protected void scale(HullRepairer entity, PoseStack pose, float partialTick) {
        // Grows in as it emerges and shrinks as it dies.
        float scale = SCALE * (0.2f + 0.8f * entity.emergeProgress(partialTick)) * (1f - 0.6f * entity.deathProgress(partialTick));
        pose.scale(scale, scale, scale);
    }

    static final class Glow extends ExtractedLayer<HullRepairer, Model> {
        Glow(final ExtractedLayerParent<HullRepairer, Model> parent) {
            super(parent);
        }

        public RenderType renderType() {
            return GLOW;
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light,
                           HullRepairer entity, float limbSwing, float limbSwingAmount,
                           float partialTick, float ageInTicks, float netHeadYaw, float headPitch) {
            VertexConsumer buffer = buffers.getBuffer(GLOW);
            // Reuses the parent model, already posed by setupAnim, so the glow lines up with the
            // base texture.
            getParentModel().renderToBuffer(pose, buffer, 0xF00000, OverlayTexture.NO_OVERLAY);
        }
    }

    public static class Model extends ExtractedEntityModel<HullRepairer> {
        private final ModelPart root;
        private final ModelPart body;
        private final ModelPart ring;
        private final ModelPart[] rotors = new ModelPart[4];

        public Model(ModelPart root) {
            this.root = root;
            this.body = root.getChild("body");
            this.ring = body.getChild("ring");
            for (int i = 0; i < 4; i++) {
                // Part names must match the baked layer's hierarchy; each rotor hangs under its
                // own arm.
                rotors[i] = body.getChild("arm_" + i).getChild("rotor_" + i);
            }
        }

        @Override
        public ModelPart root() {
            return root;
        }

        @Override
        public void setupAnim(HullRepairer entity, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
            // Resetting first stops rotations and offsets from the previous frame from piling up.
            root.getAllParts().forEach(ModelPart::resetPose);

            int state = entity.state();
            // State 3 means docked: no bob, a sideways cant, and a still ring and rotors.
            boolean docked = state == 3;

            // Hover bob, stilled while docked; the forward tilt depends on the state.
            float bob = docked ? 0 : Mth.sin(ageInTicks * 0.1f) * 0.8f;
            // The body rests at 18 and bobs by up to 0.8 either way.
            body.y = 18f + bob;
            // Head yaw arrives in degrees; model parts take radians.
            body.yRot = netHeadYaw * ((float) Math.PI / 180f);
            // State 1 pitches forward 0.45 rad and state 2 pitches 0.20 rad. Other states tilt
            // with movement, so a limb swing amount of 0.5 gives 0.05.
            body.xRot = state == 1 ? 0.45f
                : state == 2 ? 0.20f
                : 0.1f * limbSwingAmount;
            if (docked) body.zRot = 0.18f; // canted while docked

            // Ring speed depends on the state.
            float ringSpeed = switch (state) {
                case 1 -> 0.7f;
                case 2 -> 0.08f;
                case 3 -> 0f;
                case 4 -> 0.02f;
                default -> 0.08f;
            };
            // Speeds are radians per tick, so in state 1 the ring turns 0.7 rad each tick.
            ring.yRot = ageInTicks * ringSpeed;

            // Rotor counter-spin; docked rotors don't turn.
            for (int i = 0; i < 4; i++) {
                // Even rotors spin +1.4 and odd rotors -1.4 radians per tick, so opposite pairs
                // turn against each other.
                rotors[i].yRot = docked ? 0f : ageInTicks * (i % 2 == 0 ? 1.4f : -1.4f);
            }
        }
    }
}
