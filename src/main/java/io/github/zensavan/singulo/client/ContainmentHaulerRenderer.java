package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.ruin.ContainmentHauler;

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
 * Renders the {@link ContainmentHauler} through the extracted renderer
 * (see {@link ExtractedMobRenderer}).
 * <p>
 * The whole beast scales up from 0.3 to full size as it emerges, and shrinks by up to 40%
 * as it dies.
 */
public class ContainmentHaulerRenderer extends ExtractedMobRenderer<ContainmentHauler, ContainmentHaulerRenderer.Model> {

	public static final ModelLayerLocation LAYER = new ModelLayerLocation(
			Singulo.id("containment_hauler"), "main");

	private static final Identifier TEXTURE = Singulo.id("textures/entity/containment_hauler.png");
	private static final RenderType GLOW = RenderTypes.eyes(Singulo.id("textures/entity/containment_hauler_glow.png"));

	public ContainmentHaulerRenderer(EntityRendererProvider.Context ctx) {
		super(ctx, new Model(ctx.bakeLayer(LAYER)), 1.2f);
		addLayer(new Glow(this));
	}

	@Override
	public Identifier getTextureLocation(ContainmentHauler entity) {
		return TEXTURE;
	}

	@Override
	protected void scale(ContainmentHauler entity, PoseStack matrices, float frameTime) {
		// Emerging runs 0.3 to 1.0 and dying multiplies by 1.0 down to 0.6. For example, half
		// emerged and not dying gives 0.65, and fully emerged and fully dead gives 0.6.
		float scale = (0.3f + 0.7f * entity.emergeProgress(frameTime))
				* (1.0f - 0.4f * entity.deathProgress(frameTime));
		matrices.scale(scale, scale, scale);
	}

	// --- Glow layer -----------------------------------------------------------------------

	static final int CYAN = 0x78DCFF;
	static final int RED = 0xFF5040;

	/** Full-bright glow tinted by state: red in states 1 and 2, a cyan flicker in state 3,
	 *  cyan otherwise. */
	static final class Glow extends ExtractedLayer<ContainmentHauler, Model> {
		Glow(ExtractedLayerParent<ContainmentHauler, Model> parent) {
			super(parent);
		}

		public RenderType renderType() {
			return GLOW;
		}

		@Override
		public void render(PoseStack matrices, MultiBufferSource queue, int light,
				ContainmentHauler entity, float limbSwing, float limbSwingAmount, float frameTime,
				float ageInTicks, float netHeadYaw, float headPitch) {
			int rgb = switch (entity.state()) {
			case 1, 2 -> RED;
			// Two-frame flicker, switching every three ticks.
			case 3 -> (((int) ageInTicks) / 3) % 2 == 0 ? CYAN : 0x203840;
			default -> CYAN;
			};
			VertexConsumer vc = queue.getBuffer(GLOW);
			// The alpha byte is forced to 0xFF so the tint is opaque whatever the rgb constant
			// holds.
			getParentModel().renderToBuffer(matrices, vc, 15728640,
					OverlayTexture.NO_OVERLAY, 0xFF000000 | rgb);
		}
	}

	// --- Model --------------------------------------------------------------------------

	/** Four legs: {signX, signZ}. */
	static final int[][] LEGS = {{-1, -1}, {1, -1}, {-1, 1}, {1, 1}};
	static final float LEG_RISE = 0.45f;

	public static LayerDefinition createLayer() {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		PartDefinition body = root.addOrReplaceChild("body", CubeListBuilder.create()
				.texOffs(0, 0).addBox(-10, -4, -13, 20, 8, 26),
				PartPose.offset(0, 9, 0));

		// The cab sits at the front end of the body.
		PartDefinition cab = body.addOrReplaceChild("cab", CubeListBuilder.create()
				.texOffs(0, 34).addBox(-6, -3, -6, 12, 6, 6)
				.texOffs(40, 34).addBox(-4, -1.5f, -6.5f, 8, 2, 1),
				PartPose.offset(0, 0, -13));
		cab.addOrReplaceChild("jaw_l", CubeListBuilder.create()
				.texOffs(60, 34).addBox(-1.5f, -1.5f, -10, 3, 3, 10), PartPose.offset(-4, 2, -5));
		cab.addOrReplaceChild("jaw_r", CubeListBuilder.create()
				.texOffs(60, 34).mirror().addBox(-1.5f, -1.5f, -10, 3, 3, 10), PartPose.offset(4, 2, -5));

		// The vessel on top of the body.
		CubeListBuilder vessel = CubeListBuilder.create()
				.texOffs(0, 46).addBox(-4, -10, -4, 8, 10, 8)   // the container shell
				.texOffs(44, 48).addBox(-6, -14, -6, 12, 2, 12); // lid above the shell
		// Corner posts: four uprights beside the shell, under the lid.
		for (int[] c : new int[][]{{-6, -6}, {4, -6}, {-6, 4}, {4, 4}}) {
			vessel.texOffs(34, 48).addBox(c[0], -12, c[1], 2, 12, 2);
		}
		body.addOrReplaceChild("vessel", vessel, PartPose.offset(0, -4, 3));

		for (int i = 0; i < 4; i++) {
			int sx = LEGS[i][0], sz = LEGS[i][1];
			// Each leg is a hip, an upper segment reaching outward and a lower segment hanging down.
			PartDefinition leg = root.addOrReplaceChild("leg_" + i, CubeListBuilder.create()
					.texOffs(94, 30).addBox(-2, -2, -2, 4, 4, 4), // hip
					PartPose.offset(sx * 10, 10, sz * 9));
			// Left legs mirror the texture and extend toward -x so every upper reaches away from
			// the body. The lower is offset by sx * 9 to sit at the upper's tip.
			PartDefinition upper = leg.addOrReplaceChild("upper",
					(sx < 0 ? CubeListBuilder.create().texOffs(94, 0).mirror()
							.addBox(-9, -1.5f, -1.5f, 9, 3, 3)
							: CubeListBuilder.create().texOffs(94, 0)
							.addBox(0, -1.5f, -1.5f, 9, 3, 3)),
					PartPose.rotation(0, 0, -sx * LEG_RISE));
			// The lower segment counter-rotates the upper's rise so it hangs straight down.
			upper.addOrReplaceChild("lower", CubeListBuilder.create()
					.texOffs(94, 8).addBox(-1.5f, 0, -1.5f, 3, 16, 3)
					.texOffs(108, 8).addBox(-2.5f, 16, -2.5f, 5, 2, 5),
					PartPose.offsetAndRotation(sx * 9, 0, 0, 0, 0, sx * LEG_RISE));
		}

		// The texture size must match the PNG for the texOffs values to map correctly.
		return LayerDefinition.create(mesh, 128, 64);
	}

	public static class Model extends ExtractedEntityModel<ContainmentHauler> {
		private final ModelPart root;
		private final ModelPart body, cab, jawL, jawR, vessel;
		private final ModelPart[] legs = new ModelPart[4];
		private final ModelPart[] uppers = new ModelPart[4];
		private final ModelPart[] lowers = new ModelPart[4];

		public Model(ModelPart root) {
			this.root = root;
			this.body = root.getChild("body");
			this.cab = body.getChild("cab");
			this.jawL = cab.getChild("jaw_l");
			this.jawR = cab.getChild("jaw_r");
			this.vessel = body.getChild("vessel");
			for (int i = 0; i < 4; i++) {
				legs[i] = root.getChild("leg_" + i);
				uppers[i] = legs[i].getChild("upper");
				lowers[i] = uppers[i].getChild("lower");
			}
		}

		@Override
		public ModelPart root() {
			return root;
		}

		@Override
		public void setupAnim(ContainmentHauler e, float limbSwing, float limbSwingAmount,
				float ageInTicks, float netHeadYaw, float headPitch) {
			// Every pose below adds onto the part's current values with += and -=, so all parts
			// must be reset first or offsets would pile up from frame to frame.
			root.getAllParts().forEach(ModelPart::resetPose);
			int st = e.state();
			// ageInTicks minus tickCount is the fraction of the current tick, passed so the state
			// clock moves smoothly between ticks.
			float t = e.stateTime(ageInTicks - e.tickCount);
			boolean ram = st == 2;

			// Gait: in state 2 the legs cycle on the age clock at full amplitude; otherwise
			// they follow the limb swing, fading out when the hauler isn't moving.
			float gait = ram ? ageInTicks * 1.1f : limbSwing * 0.7f;
			// With no ram, amplitude saturates once limbSwingAmount reaches 0.625. For example,
			// 0.5 gives 0.8.
			float amp = ram ? 1f : Math.min(1f, limbSwingAmount * 1.6f);

			// Slow vertical bob of the body.
			body.y += Mth.sin(ageInTicks * 0.08f) * 0.3f;

			// Head tracks the look direction, clamped to ±30°.
			cab.yRot = Mth.clamp(netHeadYaw, -30f, 30f) * Mth.DEG_TO_RAD;

			// Ambient jaw breathe; states override below.
			float breathe = 0.12f + Mth.sin(ageInTicks * 0.05f) * 0.04f;

			for (int i = 0; i < 4; i++) {
				int sx = LEGS[i][0];
				// Legs 0 and 3 are diagonal partners and share a phase, while 1 and 2 run half a
				// cycle behind, giving a trot.
				float swing = (i == 0 || i == 3) ? 0f : (float) Math.PI;
				float fwd = Mth.sin(gait + swing) * 0.35f * amp;
				// Multiplying by -sx mirrors the swing between the left and right sides.
				legs[i].yRot = -sx * fwd;
				// Only the positive half of the cosine lifts a leg, so each foot rises once per
				// cycle and stays down for the rest. The upper and lower get equal and opposite
				// turns so the lower segment stays vertical.
				float lift = Math.max(0f, Mth.cos(gait + swing)) * 0.25f * amp;
				uppers[i].zRot += -sx * lift;
				lowers[i].zRot += sx * lift;
			}

			switch (st) {
				case 1 -> {
					// Sink and pitch forward over ten ticks; the vessel rattles.
					float sink = Math.min(1, t / 10f);
					body.xRot = 0.14f * sink;
					body.y += 1.2f * sink;
					breathe = 0f;
					vessel.y += Mth.sin(ageInTicks * 2.5f) * 0.25f;
				}
				case 2 -> {
					body.xRot = 0.18f;
					body.y += 1.2f;
					breathe = 0f;
				}
				case 3 -> {
					body.xRot = -0.06f;
					body.zRot = 0.1f;
					body.y += 2.5f; // hunkered down
					vessel.y -= 3.5f;
					vessel.zRot = -0.25f + Mth.sin(ageInTicks * 0.6f) * 0.05f;
					vessel.xRot = 0.15f;
					breathe = 0.5f; // jaws wide open
					for (int i = 0; i < 4; i++) {
						legs[i].yRot = 0f; // planted
						// Again equal and opposite, so the legs splay while the lower segments
						// stay upright.
						uppers[i].zRot += LEGS[i][0] * 0.2f;
						lowers[i].zRot -= LEGS[i][0] * 0.2f;
					}
				}
				case 4 -> {
					// Pitch back over twenty ticks while the front legs lift.
					float sink = Math.min(1, t / 20f);
					body.xRot = -0.35f * sink;
					// Legs 0 and 1 have negative z, the same side as the cab, so these are the
					// front pair.
					for (int i = 0; i < 2; i++) {
						legs[i].yRot = 0;
						uppers[i].zRot -= LEGS[i][0] * 0.6f * sink;
					}
				}
				case 5 -> {
					// Jaws open over ten ticks, then snap shut; the cab pushes forward.
					float c = t / 10f;
					// For example, t = 5 gives 0.3. From t = 10 on, the jaws are shut while the
					// cab stays fully pushed forward.
					breathe = c < 1f ? 0.6f * c : 0f;
					cab.z -= 1.5f * Math.min(1, c);
				}
				default -> {}
			}
			// The right jaw takes the negated angle so the two jaws open symmetrically.
			jawL.yRot = breathe;
			jawR.yRot = -breathe;
		}
	}
}
