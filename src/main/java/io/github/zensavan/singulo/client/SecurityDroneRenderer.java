/*
 * Renders the security drone from a baked model layer plus an emissive glow layer. The constructor
 * bakes LAYER into Model and adds Glow. createLayer names the parts "body", "ring", "arm_i" and
 * "rotor_i", and Model looks each of them up by that name, so both sides must change together.
 * setupAnim resets every part, then sets the bob, yaw, tilt and spins from the entity's age, head
 * yaw and limb swing. Glow redraws the same posed model with a render type chosen by tier.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.ruin.SecurityDrone;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/**
 * The facility's security drone: a hovering hull with a spinning ring and four rotor arms, with
 * an emissive overlay whose lights follow the drone's tier. Its layer is shared with the hull
 * repairer boss, whose model looks up the same body, ring, arm and rotor parts.
 */
public class SecurityDroneRenderer extends ExtractedMobRenderer<SecurityDrone, SecurityDroneRenderer.Model> {
    /** The drone's model layer; {@link HullRepairerRenderer} bakes it too. */
    public static final ModelLayerLocation LAYER = new ModelLayerLocation(Singulo.id("security_drone"), "main");

    private static final Identifier TEXTURE = Singulo.id("textures/entity/security_drone.png");

    public SecurityDroneRenderer(EntityRendererProvider.Context ctx) {
        super(ctx, new Model(ctx.bakeLayer(LAYER)), 0.4f);
        // Glow draws with getParentModel(), so it reuses the pose setupAnim gave this renderer's
        // Model.
        addLayer(new Glow(this));
    }

    /** Hull, ring and four arms, each arm ending in the pivot its rotor turns on. */
    public static LayerDefinition createLayer() {
        MeshDefinition mesh = new MeshDefinition();
        // The body's y offset of 18 is the rest height that setupAnim bobs around. The small
        // second box sits 0.6 past the hull's front face at z -3.
        PartDefinition body = mesh.getRoot().addOrReplaceChild("body", CubeListBuilder.create()
                .texOffs(0, 0).addBox(-3, -3, -3, 6, 6, 6)
                .texOffs(24, 0).addBox(-1, -1, -3.6F, 2, 2, 1),
                PartPose.offset(0, 18, 0));
        // Four bars 1 thick form a 10 by 10 square frame around the hull. They are a child of body
        // with no offset, so the ring turns about the hull's centre.
        body.addOrReplaceChild("ring", CubeListBuilder.create()
                .texOffs(0, 12).addBox(-5, -0.5F, -5, 10, 1, 1)
                .texOffs(0, 12).addBox(-5, -0.5F, 4, 10, 1, 1)
                .texOffs(0, 14).addBox(-5, -0.5F, -4, 1, 1, 8)
                .texOffs(0, 14).addBox(4, -0.5F, -4, 1, 1, 8),
                PartPose.ZERO);
        for (int i = 0; i < 4; i++) {
            // Arm i is yawed by π/4 + i·π/2, giving 45°, 135°, 225° and 315°: the diagonals
            // between the ring's sides. Each arm's box reaches from z 3 to 7.
            PartDefinition arm = body.addOrReplaceChild("arm_" + i, CubeListBuilder.create()
                    .texOffs(0, 24).addBox(-0.5F, -0.5F, 3, 1, 1, 4),
                    PartPose.rotation(0, Mth.PI / 4 + i * Mth.HALF_PI, 0));
            // The rotor's offset of z 7 puts its pivot at the end of the arm's box, so it spins at
            // the arm tip.
            arm.addOrReplaceChild("rotor_" + i, CubeListBuilder.create()
                    .texOffs(12, 24).addBox(-2.5F, -0.25F, -0.5F, 5, 0.5F, 1),
                    PartPose.offset(0, -1, 7));
        }
        return LayerDefinition.create(mesh, 64, 32);
    }

    @Override
    public Identifier getTextureLocation(SecurityDrone entity) {
        return TEXTURE;
    }

    /** The lights: tier 1 draws the first glow texture, higher tiers the brighter second one. */
    static final class Glow extends ExtractedLayer<SecurityDrone, Model> {
        private static final RenderType[] GLOWS = {
                RenderTypes.eyes(Singulo.id("textures/entity/security_drone_glow.png")),
                RenderTypes.eyes(Singulo.id("textures/entity/security_drone_glow_2.png"))};

        Glow(ExtractedLayerParent<SecurityDrone, Model> parent) {
            super(parent);
        }

        @Override
        public void render(PoseStack pose, MultiBufferSource buffers, int light, SecurityDrone entity,
                           float limbSwing, float limbSwingAmount, float partialTick, float ageInTicks,
                           float netHeadYaw, float headPitch) {
            // A tier above 1 picks index 1, and any other tier picks index 0, so the index stays
            // in bounds for every tier value.
            VertexConsumer buffer = buffers.getBuffer(GLOWS[entity.tier() > 1 ? 1 : 0]);
            // 0xF00000 is the packed light for sky light 15 and block light 0.
            getParentModel().renderToBuffer(pose, buffer, 0xF00000, OverlayTexture.NO_OVERLAY);
        }
    }

    /** The drone's parts: hover bob, turning ring and spinning rotors. */
    public static class Model extends ExtractedEntityModel<SecurityDrone> {
        private final ModelPart root;
        private final ModelPart body;
        private final ModelPart ring;
        private final ModelPart[] rotors = new ModelPart[4];

        public Model(ModelPart root) {
            this.root = root;
            this.body = root.getChild("body");
            this.ring = body.getChild("ring");
            for (int i = 0; i < 4; i++) {
                rotors[i] = body.getChild("arm_" + i).getChild("rotor_" + i);
            }
        }

        @Override
        public ModelPart root() {
            return root;
        }

        @Override
        public void setupAnim(SecurityDrone entity, float limbSwing, float limbSwingAmount, float ageInTicks,
                              float netHeadYaw, float headPitch) {
            // Restoring each part's baked pose first keeps values from an earlier call from
            // carrying over to the next one.
            root.getAllParts().forEach(ModelPart::resetPose);
            // The body bobs ±0.8 around 18. Its period is 2π / 0.1, about 63 ticks.
            body.y = 18f + Mth.sin(ageInTicks * 0.1f) * 0.8f;
            body.yRot = netHeadYaw * Mth.DEG_TO_RAD;
            body.xRot = 0.1f * limbSwingAmount;
            // At 0.08 rad per tick, the ring turns once in about 79 ticks.
            ring.yRot = ageInTicks * 0.08f;
            for (int i = 0; i < 4; i++) {
                // Even rotors spin at +1.4 rad per tick and odd ones at −1.4, so neighbouring arms
                // counter-rotate.
                rotors[i].yRot = ageInTicks * (i % 2 == 0 ? 1.4f : -1.4f);
            }
        }
    }
}
