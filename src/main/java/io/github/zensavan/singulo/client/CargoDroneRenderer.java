/*
 * Draws a cargo drone in one of three chassis shapes, picked each frame by the drone's kind
 * ordinal, which indexes parallel arrays of models, textures, glow types and phase-shell types.
 * render first draws the print arm. It then draws either a clipped, partly printed body with a
 * scan slab, or the whole body plus its cargo or tier crate item. Layers added in the constructor
 * draw effects on top, and the shape-specific layers check the current model's class and return
 * for other shapes. The attitude tilt is shared by setupRotations and the cargo so both lean
 * together, and the models' space helpers expose posed parts so layers can place effects on them.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.drone.CargoDrone;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.rendertype.OutputTarget;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * The inherited model field starts as the rotor model and is swapped in render for every drone, so
 * one renderer serves all three kinds.
 */
public class CargoDroneRenderer extends ExtractedMobRenderer<CargoDrone, CargoDroneRenderer.Model>
{
	/**
	 * Each location is baked once in the constructor; the models array lists them in the same
	 * order as SKINS.
	 */
	public static final ModelLayerLocation LAYER =
		new ModelLayerLocation(Singulo.id("cargo_drone"), "main");
	public static final ModelLayerLocation JET_LAYER =
		new ModelLayerLocation(Singulo.id("cargo_drone_jet"), "main");
	public static final ModelLayerLocation GRAVITY_LAYER =
		new ModelLayerLocation(Singulo.id("cargo_drone_gravity"), "main");

	/**
	 * SKINS, TEXTURES, GLOWS, SHELLS and models are all indexed by kind().ordinal(), so their
	 * order must stay in step with that enum.
	 */
	private static final String[] SKINS =
		{ "cargo_drone", "cargo_drone_jet", "cargo_drone_gravity" };
	private static final Identifier[] TEXTURES =
		new Identifier[SKINS.length];
	private static final RenderType[] GLOWS = new RenderType[SKINS.length];
	private static final RenderType[] SHELLS = new RenderType[SKINS.length];

	/**
	 * For each skin name, builds the base texture id, an eyes-type glow from the matching "_glow"
	 * texture and a phase-shell type; for "cargo_drone_jet" that is
	 * textures/entity/cargo_drone_jet.png and textures/entity/cargo_drone_jet_glow.png.
	 */
	static
	{
		for(int i = 0; i < SKINS.length; i++)
		{
			TEXTURES[i] =
				Singulo.id("textures/entity/" + SKINS[i] + ".png");
			GLOWS[i] = RenderTypes.eyes(
				Singulo.id("textures/entity/" + SKINS[i] + "_glow.png"));
			SHELLS[i] =
				PhaseShellType.of(SKINS[i], TEXTURES[i]);
		}
	}
	
	// Crate item id per crate tier; tier 0 has none
	private static final String[] CRATES = {
			"",
			"packing_crate",
			"battery_packing_crate",
			"large_battery_packing_crate",
			"fluid_capsule",
			"battery_fluid_capsule",
			"large_battery_fluid_capsule" };
	static final float CRATE_HALF = 0.3125F;
	
	/**
	 * Item drawer used only for the carried cargo or crate stack.
	 */
	private final ItemDraw items;
	private final Model[] models;
	
	public CargoDroneRenderer(EntityRendererProvider.Context ctx)
	{
		// The RotorModel passed here becomes the initial model and is reused as models[0], so the
		// rotor chassis has a single instance.
		super(ctx, new RotorModel(ctx.bakeLayer(LAYER)), 0.35f);
		models = new Model[] {
				model,
				new JetModel(ctx.bakeLayer(JET_LAYER)),
				new GravityModel(ctx.bakeLayer(GRAVITY_LAYER)) };
		items = ItemDraw.get();
		// layers in draw order; the phase shell comes last
		addLayer(new Glow(this));
		addLayer(new Rotors(this));
		addLayer(new JetFlames(this));
		addLayer(new GravityField(this));
		addLayer(new PhaseShell(this));
	}

	/**
	 * Same ordinal lookup as the model choice in render, so texture and shape always match.
	 */
	@Override
	public Identifier getTextureLocation(CargoDrone entity)
	{
		return TEXTURES[entity.kind().ordinal()];
	}

	/**
	 * Tier 0, negative tiers and tiers of 7 or more give an empty stack; tier 2, for example,
	 * looks up "battery_packing_crate" in the item registry.
	 */
	static ItemStack crate(int tier)
	{
		return tier > 0 && tier < CRATES.length
				? new ItemStack(BuiltInRegistries.ITEM
						.getValue(Singulo.id(CRATES[tier])))
				: ItemStack.EMPTY;
	}
	
	@Override
	public void render(CargoDrone drone, float entityYaw, float pt,
		PoseStack matrix, MultiBufferSource buffers, int packedLight)
	{
		// Must run before super.render and the layers so that every draw for this drone uses its
		// own chassis.
		model = models[drone.kind().ordinal()];
		float p = drone.printProgress(pt);

		// the print arm at the pad where printing started
		renderArmAtPad(drone, p, pt, matrix, buffers, packedLight);
		if(p < 1)
		{
			// materialize from the floor up while the laser scans
			float topY = (float)matrix.last().pose().m31() + p * (drone.getBbHeight() + 0.1F);
			super.render(drone, entityYaw, pt, matrix, ClipBuffers.below(buffers, topY), packedLight);
			// The scan slab uses the unclipped buffers, and returning here skips the cargo until
			// printing finishes.
			renderScan(drone, p, matrix, buffers);
			return;
		}

		super.render(drone, entityYaw, pt, matrix, buffers, packedLight);
		
		// carried cargo, or the crate of the drone's tier when it carries none
		ItemStack cargo = drone.cargo();
		if(cargo.isEmpty())
			cargo = crate(drone.crateTier());
		if(!cargo.isEmpty())
		{
			matrix.pushPose();
			// body yaw, then the drone's attitude tilt about the crate center
			float bodyYaw = Mth.rotLerp(pt, drone.yBodyRotO, drone.yBodyRot);
			float pivotY = 5f / 16f;
			matrix.translate(0, pivotY, 0);
			matrix.mulPose(Axis.YP.rotationDegrees(180f - bodyYaw));
			matrix.translate(0, pivotY, 0);
			attitude(drone, pt, matrix);
			matrix.translate(0, -pivotY, 0);
			// The drone's entity id is passed as the per-item seed.
			items.renderStatic(cargo, ItemDisplayContext.NONE,
					packedLight, OverlayTexture.NO_OVERLAY, matrix, buffers,
					drone.level(), drone.getId());
			matrix.popPose();
		}
	}
	
	/**
	 * Velocity comes from the last tick's positions, not interpolated ones. Default drones pitch
	 * by -min(18, 40·speed), reaching the 18° cap at 0.45 blocks per tick. Gravity drones tilt at
	 * most 7°. Jets bank, then pitch by clamp(70·vy, ±22) minus min(5, 6·speed); with vy = 0.1 and
	 * speed 0.5 that is 7 − 3 = 4°.
	 */
	static void attitude(CargoDrone drone, float pt, PoseStack pose)
	{
		double dx = drone.getX() - drone.xo;
		double dz = drone.getZ() - drone.zo;
		double vy = drone.getY() - drone.yo;
		float speed = (float)Math.sqrt(dx * dx + dz * dz);

		switch(drone.kind())
		{
			case JET -> {
				pose.mulPose(Axis.ZP.rotationDegrees(-drone.bank(pt)));
				pose.mulPose(Axis.XP.rotationDegrees(
						Mth.clamp((float)vy * 70f, -22f, 22f)
								- Math.min(5f, speed * 6f)));
			}
			case GRAVITY -> pose.mulPose(Axis.XP.rotationDegrees(
					-Math.min(7f, speed * 12f)));
			default -> pose.mulPose(Axis.XP.rotationDegrees(
					-Math.min(18f, speed * 40f)));
		}
	}
	
	// Print arm, shown while printing or dismantling and anchored where the
	// drone stood when the arm last followed it
	private void renderArmAtPad(CargoDrone drone, float progress,
		float pt, PoseStack pose, MultiBufferSource buffers, int light)
	{
		// After 70 print ticks the arm is gone. Before tick 50, or while dismantling, the anchor
		// follows the drone. Between 50 and 69 it stays put, so the arm is left behind at the pad.
		int age = drone.printTicks();
		if(age >= 70)
			return;
		double ex = Mth.lerp(pt, drone.xo, drone.getX());
		double ey = Mth.lerp(pt, drone.yo, drone.getY());
		double ez = Mth.lerp(pt, drone.zo, drone.getZ());
		if(age < 50 || drone.dismantling())
			drone.armOrigin = new Vec3(ex, ey, ez);
		// The anchor can still be null if the drone is first seen at tick 50 or later without
		// dismantling; then no arm is drawn.
		if(drone.armOrigin == null)
			return;
		float printed = drone.getBbHeight() + 0.2F;
		// During printing the arm rises with progress to 0.1 above the scan height. Afterwards it
		// retracts over 20 ticks from height + 0.2 down to -0.35. At age 60 and pt 0.5 (not
		// dismantling), t = 10.5 / 20 = 0.525 of the way down.
		float armLength = age < 50 ? progress * (drone.getBbHeight() + 0.1F) + 0.1F
				: Mth.lerp(
				Mth.clamp((age - 50 + (drone.dismantling() ? -pt : pt)) / 20F, 0, 1),
				printed, -0.35F);
		pose.pushPose();
		// keep the arm at its anchor while the drone moves away
		pose.translate(drone.armOrigin.x - ex, drone.armOrigin.y - ey, drone.armOrigin.z - ez);
		renderPrintArm(drone, armLength, pt, pose, buffers, light);
		pose.popPose();
	}

	private void renderPrintArm(CargoDrone drone, float armLength,
		float pt, PoseStack pose, MultiBufferSource buffers, int light)
	{
		// Time in ticks plus partial tick, so the swing and the emitter flicker animate smoothly
		// between ticks.
		float age = drone.tickCount + pt;
		float cx = -0.44F, cz = -0.44F, hh = 0.03F;
		VertexConsumer quad =
				buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));
		// pad base and the post up to the arm height
		FxDraw.box(pose, quad, cx - 0.06F, 0, cz - 0.06F,
				cx + 0.06F, 0.03F, cz + 0.06F, light, 0x4E5560);
		// The post is skipped once the arm has sunk below -0.02, as it does near the end of the
		// retract toward -0.35.
		if(armLength + 0.02F > 0)
			FxDraw.box(pose, quad, cx - hh, 0, cz - hh,
					cx + hh, armLength + 0.02F, cz + hh, light, 0xAEB6C0);

		pose.pushPose();
		pose.translate(cx, armLength, cz);
		// The arm yaw swings between -80° and -10° around the post top.
		pose.mulPose(Axis.YP.rotationDegrees(
				-45F + 35F * Mth.sin(age * 0.3F)));
		// swinging laser arm on top of the post, with its glowing emitter
		FxDraw.box(pose, quad, -0.04F, -0.02F, -0.03F,
				0.46F, 0.03F, 0.03F, light, 0x58606C);
		FxDraw.box(pose, quad, 0.40F, -0.02F, -0.03F,
				0.46F, 0.03F, 0.18F, light, 0x58606C);
		FxDraw.box(pose, quad, 0.39F, -0.06F, 0.12F,
				0.47F, -0.02F, 0.20F, light, 0x2E333A);
		VertexConsumer glow = GlowDepth.of(buffers, FxDraw.WHITE);
		// Full-bright emitter whose alpha flickers between 120 and 240.
		FxDraw.box(pose, glow, 0.41F, -0.07F, 0.14F,
				0.45F, -0.06F, 0.18F, 0xF000F0, 0xF0A040,
				180 + (int)(60F * Mth.sin(age * 1.3F)));
		FxDraw.box(pose, glow, 0.425F, -0.10F, 0.155F,
				0.435F, -0.07F, 0.165F, 0xF000F0, 0xFFE2B0, 200);
		pose.popPose();
	}

	// The scan plane: a glowing slab at the current print height
	private void renderScan(CargoDrone drone, float p, PoseStack pose,
		MultiBufferSource buffers)
	{
		VertexConsumer glow = GlowDepth.of(buffers, FxDraw.WHITE);
		// Uses the same height formula as the clip limit in render, so the slab sits on the cut
		// edge of the partly drawn body.
		float y = p * (drone.getBbHeight() + 0.1F);
		float r = 0.42F;
		// A 0.84-wide square, 0.02 thick, with alpha pulsing between 60 and 180.
		FxDraw.box(pose, glow, -r, y, -r, r, y + 0.02F, r,
				0xF000F0, 0xF0A040, 120 + (int)(60F * Mth.sin(drone.tickCount * 0.8F)));
	}

	@Override
	protected void setupRotations(CargoDrone entity, PoseStack pose,
		float bob, float bodyRot, float pt, float scale)
	{
		// parent rotations, then the same attitude tilt the cargo uses
		super.setupRotations(entity, pose, bob, bodyRot, pt, scale);
		// While printing, the body is not tilted, so the clipped body stays upright over the pad.
		if(entity.printProgress(pt) < 1)
			return;
		// Tilts about a point 0.85 above the origin instead of the feet.
		float pivotY = 0.85F;
		pose.translate(0, pivotY, 0);
		attitude(entity, pt, pose);
		pose.translate(0, -pivotY, 0);
	}

	/**
	 * A drone counts as flying once printed and while not dismantling; the rotor, jet and gravity
	 * effects all require this.
	 */
	private static boolean flying(CargoDrone e)
	{
		return e.printed() && !e.dismantling();
	}

	// Emissive glow map drawn over the model at full brightness
	static final class Glow
		extends ExtractedLayer<CargoDrone, Model>
	{
		Glow(ExtractedLayerParent<CargoDrone, Model> parent)
		{
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers,
			int light, CargoDrone drone, float limbSwing, float limbSwingAmount,
			float pt, float age, float yaw, float pitch)
		{
			// The kind's glow type is drawn at full light over the already posed parent model.
			getParentModel().renderToBuffer(pose,
					buffers.getBuffer(GLOWS[drone.kind().ordinal()]),
					0xF000F0, OverlayTexture.NO_OVERLAY);
		}
	}
	
	static final class Rotors
		extends ExtractedLayer<CargoDrone, Model>
	{
		private static final int BLADE = 0x4E525C;
		private static final int TIP = 0xF0A040;

		Rotors(ExtractedLayerParent<CargoDrone, Model> parent)
		{
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers,
			int light, CargoDrone drone, float limbSwing, float limbSwingAmount,
			float pt, float age, float yaw, float pitch)
		{
			// Only rotor chassis get blades, and only while flying.
			if(!flying(drone) || !(getParentModel() instanceof RotorModel rotors))
				return;
			VertexConsumer quad =
					buffers.getBuffer(RenderTypes.entitySolid(FxDraw.WHITE));
			float px = 0.0625F;
			for(int i = 0; i < 4; i++)
			{
				pose.pushPose();
				// rotorSpace composes root, body, arm and rotor transforms, so blades follow the
				// hover bob and the spin set in setupAnim.
				rotors.rotorSpace(i, pose);
				for(int b = 0; b < 2; b++)
				{
					pose.pushPose();
					// Two blades per rotor cross at 90°, and the second is raised 0.2 px so the
					// crossed boxes don't share a plane.
					pose.mulPose(Axis.YP.rotation(b * Mth.HALF_PI));
					float raise = b * 0.2F * px;
					// Each blade spans 7 px, with 0.6 px tip caps in TIP color at both ends.
					FxDraw.box(pose, quad, -3.5F * px, raise - 0.08F * px,
							-0.45F * px, 3.5F * px, raise + 0.08F * px,
							0.45F * px, light, BLADE);
					FxDraw.box(pose, quad, 3.0F * px, raise - 0.10F * px,
							-0.50F * px, 3.6F * px, raise + 0.10F * px,
							0.50F * px, light, TIP);
					FxDraw.box(pose, quad, -3.6F * px, raise - 0.10F * px,
							-0.50F * px, -3.0F * px, raise + 0.10F * px,
							0.50F * px, light, TIP);
					pose.popPose();
				}
				pose.popPose();
			}
			// A second pass over the same four rotor spaces draws the blur discs into their own
			// translucent buffer, 0.45 px above the hub, spanning radii 0.6 to 3.7 px.
			VertexConsumer blur = buffers.getBuffer(RotorBlur.TYPE);
			for(int i = 0; i < 4; i++)
			{
				pose.pushPose();
				rotors.rotorSpace(i, pose);
				pose.translate(0, 0.45F * px, 0);
				FxDraw.ring(pose.last(), blur, 0.6F * px, 3.7F * px,
						0xC8CCD4, 40, 18);
				pose.popPose();
			}
		}
	}
	
	static final class JetFlames
		extends ExtractedLayer<CargoDrone, Model>
	{
		private static final int OUTER = 0x3F8CFF;
		private static final int CORE = 0xE6F6FF;

		JetFlames(ExtractedLayerParent<CargoDrone, Model> parent)
		{
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers,
			int light, CargoDrone drone, float limbSwing, float limbSwingAmount,
			float pt, float age, float yaw, float pitch)
		{
			// Only the jet chassis draws flames, and only while flying.
			if(!flying(drone)
					|| !(getParentModel() instanceof JetModel jet))
				return;
			double vx = drone.getX() - drone.xo;
			double vy = drone.getY() - drone.yo;
			double vz = drone.getZ() - drone.zo;
			// Thrust maps speed from 0 to 0.9 blocks per tick onto 0.3 to 1; at 0.45 blocks per
			// tick it is 0.65.
			float thrust = 0.3F + 0.7F
					* Mth.clamp((float)Math.sqrt(vx * vx + vy * vy + vz * vz) / 0.9F,
							0, 1);
			VertexConsumer glare = buffers.getBuffer(Glare.TYPE);
			float px = 0.0625F;
			for(int i = 0; i < 2; i++)
			{
				// The phase offset from entity id and nozzle index keeps the two plumes, and
				// separate drones, from flickering in step.
				float flick = drone.getId() * 1.3F + i * 2.1F;
				// Base length grows from 0.285 to 0.67 with thrust and wobbles between 0.85 and
				// 1.0 times that.
				float len = (0.12F + 0.55F * thrust) * (0.85F
						+ 0.1F * Mth.sin(age * 2.3F + flick)
						+ 0.05F * Mth.sin(age * 5.1F + flick));
				pose.pushPose();
				jet.nozzleSpace(i, pose);
				// A thin full-bright disc at the nozzle mouth, brighter with thrust.
				FxDraw.box(pose, glare, -1.3F * px, -1.3F * px,
						-0.05F * px, 1.3F * px, 1.3F * px, 0.02F * px,
						0xF000F0, CORE, (int)(140 + 90 * thrust));
				// Rotating +90° about X turns the cones, which are built along +Y, to extend along
				// the nacelle's +Z, where the nozzle pivot sits at the rear.
				pose.mulPose(Axis.XP.rotationDegrees(90));
				cone(pose, glare, 1.4F * px, len, OUTER, (int)(90 + 90 * thrust));
				cone(pose, glare, 0.7F * px, len * 0.55F, CORE,
						(int)(140 + 100 * thrust));
				pose.popPose();
			}
		}
	}

	/** Additive render type for the drone's glare effects. */
	private static final class Glare
	{
		static final RenderType TYPE =
				EffectRenderTypes.color("singulo_drone_glare", "add", false, false, true, OutputTarget.WEATHER_TARGET);
	}
	
	static final class GravityField
		extends ExtractedLayer<CargoDrone, Model>
	{
		static final int TEAL = 0x5CFFE0;
		static final int TEAL_DEEP = 0x1FB5A8;
		static final int TEAL_HI = 0xD2FFF6;

		GravityField(ExtractedLayerParent<CargoDrone, Model> parent)
		{
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers,
			int light, CargoDrone drone, float limbSwing, float limbSwingAmount,
			float pt, float age, float yaw, float entityPitch)
		{
			// Only the gravity chassis draws a field, and only while flying.
			if(!flying(drone) || !(getParentModel() instanceof GravityModel model))
				return;
			VertexConsumer glare = buffers.getBuffer(Glare.TYPE);
			float px = 0.0625F;
			// Brightness factor between 0.6 and 1.0, shared by every effect below.
			float wave = 0.8F + 0.2F * Mth.sin(age * 0.25F);
			if(drone.crateTier() > 0)
			{
				// a beam from every pod tip to a corner of the crate, plus a
				// faint crate-sized field volume
				for(int i = 0; i < 4; i++)
				{
					// A fresh pose stack gives the pod tip in model space; the beam is then drawn
					// with the current pose.
					PoseStack tip = new PoseStack();
					model.tipSpace(i, tip);
					Vector3f claw = tip.last().pose()
							.transformPosition(new Vector3f(0, 4.6F * px, 0));
					// Beam targets sit at 45° + i·90°, the same angles setupAnim gives the pods
					// while gripping, 5.2 px out and 14.2 px up.
					float target = Mth.HALF_PI * 0.5F + i * Mth.HALF_PI;
					Vec3 corner = new Vec3(Mth.sin(target) * 5.2F * px,
							14.2F * px,
							Mth.cos(target) * 5.2F * px);
					Vec3 origin = new Vec3(claw.x(), claw.y(), claw.z());
					FxDraw.beam(pose.last(), glare, origin, corner,
							0.35F * px, TEAL, (int)(110 * wave));
				}
				// An 11 px wide field volume from 13.6 to 24.3 px in model units.
				float s = 5.5F * px;
				FxDraw.box(pose, glare, -s, 13.6F * px, -s,
						s, 24.3F * px, s, 0xF000F0, TEAL_DEEP,
						(int)(28 * wave));
			}
			else
			{
				// empty: a ring pulse every 32 ticks that moves, widens and fades
				pose.pushPose();
				pose.translate(0, 14.5F * px, 0);
				// Pulse phase from 0 to 1 every 32 ticks; at age 40, rise is 0.25, so the ring is
				// lifted 1.75 px, has radius 3.75 px and a 1.05 px band, and its first alpha is
				// 67.
				float rise = (age / 32F) % 1F;
				pose.translate(0, rise * 7F * px, 0);
				float radius = (2.5F + rise * 5F) * px;
				float band = (1.2F - rise * 0.6F) * px;
				FxDraw.ring(pose.last(), glare, radius,
						radius + band, TEAL, (int)(90 * (1F - rise)),
						(int)(20 * (1F - rise)));
				pose.popPose();
			}

			// halo writes vertices with an identity matrix, so its centers are transformed here,
			// by both the animated part pose and the current drawing pose.
			Matrix4f drawingPose = pose.last().pose();
			float tipPulse = 0.85F + 0.15F * Mth.sin(age * 0.18F);
			PoseStack coreSpace = new PoseStack();
			model.coreSpace(coreSpace);
			Matrix4f animatedCore = coreSpace.last().pose();
			Vector3f core = drawingPose.transformPosition(
					animatedCore.transformPosition(new Vector3f()));
			// The outer core halo breathes between 0.527 and 0.62 in radius.
			halo(glare, core, 0.62F * tipPulse, TEAL,
					(int)(75 * wave));
			halo(glare, core, 0.30F, TEAL_HI, (int)(60 * wave));
			// bodyY includes the hover bob, so the shaft halo moves with the body.
			Vector3f shaft = drawingPose.transformPosition(
					new Vector3f(0, (model.bodyY() + 5.8F) * px, 0));
			halo(glare, shaft, 0.22F, TEAL, (int)(55 * wave));
			for(int i = 0; i < 4; i++)
			{
				PoseStack tipPose = new PoseStack();
				model.tipSpace(i, tipPose);
				Vector3f tip = drawingPose
						.transformPosition(tipPose.last().pose()
								.transformPosition(
										new Vector3f(0, 4.6F * px, 0)));
				halo(glare, tip, 0.16F, TEAL, (int)(70 * wave));
			}
		}

		/**
		 * Builds a camera-facing disc of two bands, 16 sides each: from radius 0.02 to 0.35·radius
		 * it fades from alpha to 0.55·alpha, then to zero at the rim. Center must already be in
		 * final drawing space.
		 */
		private static void halo(VertexConsumer consumer, Vector3f center,
			float radius, int rgb, int alpha)
		{
			Quaternionf facing = Minecraft.getInstance().gameRenderer
					.getMainCamera().rotation();
			Matrix4f matrix = new Matrix4f();
			int r = rgb >> 16 & 0xFF;
			int g = rgb >> 8 & 0xFF;
			int b = rgb & 0xFF;
			float[] rings = { 0.02F, radius * 0.35F, radius };
			int[] alphas = { alpha, (int)(alpha * 0.55F), 0 };
			int sides = 16;
			for(int ring = 0; ring < 2; ring++)
				for(int side = 0; side < sides; side++)
				{
					float angle0 = Mth.TWO_PI * side / sides;
					float angle1 = Mth.TWO_PI * (side + 1) / sides;
					Vector3f v0 = point(facing, center, rings[ring], angle0);
					Vector3f v1 = point(facing, center, rings[ring], angle1);
					Vector3f v2 = point(facing, center, rings[ring + 1], angle1);
					Vector3f v3 = point(facing, center, rings[ring + 1], angle0);
					consumer.addVertex(matrix, v0.x, v0.y, v0.z)
							.setColor(r, g, b, alphas[ring]);
					consumer.addVertex(matrix, v1.x, v1.y, v1.z)
							.setColor(r, g, b, alphas[ring]);
					consumer.addVertex(matrix, v2.x, v2.y, v2.z)
							.setColor(r, g, b, alphas[ring + 1]);
					consumer.addVertex(matrix, v3.x, v3.y, v3.z)
							.setColor(r, g, b, alphas[ring + 1]);
				}
		}

		private static Vector3f point(Quaternionf facing,
			Vector3f center, float radius, float angle)
		{
			// Puts a point on a circle in the XY plane, turns it by the camera rotation so the
			// disc faces the viewer, then moves it to the center.
			return facing.transform(new Vector3f(Mth.cos(angle) * radius, Mth.sin(angle) * radius, 0)).add(center);
		}
	}
	/** Tapered additive cone for the nozzle plumes. */
	static void cone(PoseStack pose, VertexConsumer consumer,
		float radius, float length, int rgb, int alpha)
	{
		PoseStack.Pose last = pose.last();
		int sides = 10;
		int r = rgb >> 16 & 0xFF;
		int g = rgb >> 8 & 0xFF;
		int b = rgb & 0xFF;
		float[] yz = { 0, length * 0.3F, length };
		float[] rr = { radius, radius * 1.15F, 0 };
		int[] aa = { alpha, (int)(alpha * 0.7F), 0 };
		for(int ring = 0; ring < 2; ring++)
			for(int s = 0; s < sides; s++)
			{
				float a0 = Mth.TWO_PI * s / sides;
				float a1 = Mth.TWO_PI * (s + 1) / sides;
				float c0 = Mth.cos(a0), s0 = Mth.sin(a0);
				float c1 = Mth.cos(a1), s1 = Mth.sin(a1);
				consumer.addVertex(last, rr[ring] * c0, yz[ring], rr[ring] * s0)
						.setColor(r, g, b, aa[ring]);
				consumer.addVertex(last, rr[ring] * c1, yz[ring], rr[ring] * s1)
						.setColor(r, g, b, aa[ring]);
				consumer.addVertex(last, rr[ring + 1] * c1, yz[ring + 1], rr[ring + 1] * s1)
						.setColor(r, g, b, aa[ring + 1]);
				consumer.addVertex(last, rr[ring + 1] * c0, yz[ring + 1], rr[ring + 1] * s0)
						.setColor(r, g, b, aa[ring + 1]);
			}
	}
	
	// Translucent phase shell, drawn 5% larger than the model while the
	// drone's phase glow is visible
	static final class PhaseShell
		extends ExtractedLayer<CargoDrone, Model>
	{
		static final int COLOR = 0x9B7BFF;

		PhaseShell(ExtractedLayerParent<CargoDrone, Model> parent)
		{
			super(parent);
		}

		@Override
		public void render(PoseStack pose, MultiBufferSource buffers,
			int light, CargoDrone drone, float limbSwing, float limbSwingAmount,
			float pt, float age, float yaw, float pitch)
		{
			float p = drone.phaseGlow(pt);
			// Below 0.02 glow the shell is skipped entirely.
			if(p < 0.02F)
				return;
			// Alpha is 150·glow scaled by a pulse between 0.6 and 1.0, so it peaks at 150 and fits
			// in the top byte of the packed ARGB color.
			int a = (int)(150 * p * (0.8F + 0.2F * Mth.sin(age * 0.6F)));
			pose.pushPose();
			pose.scale(1.05F, 1.05F, 1.05F);
			getParentModel().renderToBuffer(pose,
					buffers.getBuffer(SHELLS[drone.kind().ordinal()]),
					0xF000F0, OverlayTexture.NO_OVERLAY, (a << 24) | COLOR);
			pose.popPose();
		}
	}

	private static final class PhaseShellType
	{
		static RenderType of(String skin, Identifier texture)
		{
			// Type names follow "singulo_<skin>_phase", one per skin, using the skin's base
			// texture.
			return EffectRenderTypes.emissive("singulo_" + skin + "_phase", texture, false);
		}
	}

	/** Translucent render type for the rotor blur discs. */
	private static final class RotorBlur
	{
		static final RenderType TYPE =
				EffectRenderTypes.color("singulo_rotor_blur", "alpha", false, false, true, OutputTarget.ITEM_ENTITY_TARGET);
	}

	/**
	 * Base for the three chassis models: shared root and body parts, the
	 * hover bob and the claw opening. Shape-specific parts live in the
	 * subclasses.
	 */
	public abstract static class Model
		extends ExtractedEntityModel<CargoDrone>
	{
		protected final ModelPart root;
		protected final ModelPart body;

		Model(ModelPart root)
		{
			this.root = root;
			body = root.getChild("body");
		}

		@Override
		public ModelPart root()
		{
			return root;
		}

		// bobs only once printed, without a crate and while not docked
		protected void hover(CargoDrone e, float age, float baseY)
		{
			// When the condition fails, body.y stays at the value restored by resetPose; baseY
			// must match each layer's body offset (10 or 8) to bob about the rest height by ±0.6.
			if(e.printed() && e.crateTier() == 0 && !e.docked())
				body.y = baseY + Mth.sin(age * 0.12F) * 0.6F;
		}

		/**
		 * A crate takes priority over docking: -0.22 closes the claws on a crate, docked gives
		 * 0.65 and otherwise 0.35.
		 */
		static float clawOpen(CargoDrone e)
		{
			return e.crateTier() > 0 ? -0.22F
					: e.docked() ? 0.65F : 0.35F;
		}
	}

	/**
	 * The body rests 10 units down from the root. Four arms are turned 45° + i·90° so they point
	 * to the diagonals, each carrying a rotor pivot at its tip and a hanging claw.
	 */
	public static LayerDefinition createLayer()
	{
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition body = mesh.getRoot().addOrReplaceChild("body",
				CubeListBuilder.create()
						// hull
						.texOffs(0, 0).addBox(-4, -1.5F, -4, 8, 3, 8)
						.texOffs(32, 0).addBox(-2, -2.5F, -2, 4, 1, 4)
						.texOffs(48, 0).addBox(-1, -1, -4.6F, 2, 2, 1)
						// underside plate
						.texOffs(0, 12).addBox(-2, 1.5F, -2, 4, 1, 4),
				PartPose.offset(0, 10, 0));
		for(int i = 0; i < 4; i++)
		{
			PartDefinition arm = body.addOrReplaceChild("arm_" + i,
					CubeListBuilder.create()
							.texOffs(0, 18).addBox(-0.5F, -0.5F, 3, 1, 1, 5)
							.texOffs(16, 18).addBox(-1, -1, 7.5F, 2, 2, 2),
					PartPose.rotation(0, Mth.PI / 4 + i * Mth.HALF_PI, 0));
			// empty pivot for the blades drawn by the Rotors layer
			arm.addOrReplaceChild("rotor_" + i, CubeListBuilder.create(),
					PartPose.offset(0, -1.3F, 8.5F));
			arm.addOrReplaceChild("claw_" + i,
					CubeListBuilder.create()
							.texOffs(48, 18).addBox(-0.5F, 0, -0.5F, 1, 5, 1),
					PartPose.offset(0, 0.5F, 7));
		}
		// All three layers use a 64×64 texture.
		return LayerDefinition.create(mesh, 64, 64);
	}

	public static class RotorModel
		extends Model
	{
		private final ModelPart[] arms = new ModelPart[4];
		private final ModelPart[] rotors = new ModelPart[4];
		private final ModelPart[] claws = new ModelPart[4];

		public RotorModel(ModelPart root)
		{
			super(root);
			// Part names must match those created in createLayer, or getChild fails.
			for(int i = 0; i < 4; i++)
			{
				ModelPart arm = body.getChild("arm_" + i);
				arms[i] = arm;
				rotors[i] = arm.getChild("rotor_" + i);
				claws[i] = arm.getChild("claw_" + i);
			}
		}

		void rotorSpace(int i, PoseStack pose)
		{
			root.translateAndRotate(pose);
			body.translateAndRotate(pose);
			arms[i].translateAndRotate(pose);
			rotors[i].translateAndRotate(pose);
		}
		
		@Override
		public void setupAnim(CargoDrone entity, float limbSwing,
			float limbSwingAmount, float age, float yaw, float pitch)
		{
			// Every part is reset first, so the bob and rotations from the previous frame don't
			// carry over when hover skips setting y.
			root.getAllParts().forEach(ModelPart::resetPose);
			hover(entity, age, 10);
			// Unprinted rotors stay still; printed ones spin 1.6 rad per tick, with even rotors
			// turning opposite to odd ones.
			float spin = entity.printed() ? age * 1.6F : 0;
			float spread = clawOpen(entity);
			for(int i = 0; i < 4; i++)
			{
				rotors[i].yRot = i % 2 == 0 ? spin : -spin;
				claws[i].xRot = spread;
			}
		}
	}
	
	/**
	 * Fuselage nose points to -Z. Each side gets a swept wing (left at x -7..0, right mirrored), a
	 * nacelle with an empty nozzle pivot at its rear face, and a canted fin.
	 */
	public static LayerDefinition createJetLayer()
	{
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition body = mesh.getRoot().addOrReplaceChild("body",
				CubeListBuilder.create()
						// fuselage
						.texOffs(0, 0).addBox(-2, -1.5F, -6, 4, 3, 12)
						.texOffs(32, 0).addBox(-1.5F, -1, -8, 3, 2, 2)
						.texOffs(44, 0).addBox(-0.5F, -0.5F, -9, 1, 1, 1)
						// top spine
						.texOffs(48, 0).addBox(-1, -2.5F, -4.5F, 2, 1, 4),
				PartPose.offset(0, 10, 0));
		for(int i = 0; i < 2; i++)
		{
			float side = i == 0 ? -1 : 1;
			// swept, slightly angled wings
			body.addOrReplaceChild("wing_" + i,
					CubeListBuilder.create()
							.texOffs(0, 16).mirror(i == 1)
							.addBox(i == 0 ? -7 : 0, -0.5F, -1.5F, 7, 1, 3),
					PartPose.offsetAndRotation(side * 2, 0.3F, 0.5F,
							0, -side * 0.5F, -side * 0.12F));
			// engine nacelle with an empty nozzle pivot for the flames
			PartDefinition nacelle = body.addOrReplaceChild("nacelle_" + i,
					CubeListBuilder.create()
							.texOffs(20, 16).addBox(-1.5F, -1.5F, -3, 3, 3, 6)
							.texOffs(40, 16).addBox(-2, -2, 3, 4, 4, 1),
					PartPose.offset(side * 3.6F, -0.6F, 2));
			nacelle.addOrReplaceChild("nozzle_" + i, CubeListBuilder.create(),
					PartPose.offset(0, 0, 4));
			// canted tail fins
			body.addOrReplaceChild("fin_" + i,
					CubeListBuilder.create()
							.texOffs(0, 26).addBox(-0.5F, -4, -1.5F, 1, 4, 3),
					PartPose.offsetAndRotation(side * 1.6F, -1.3F, 4.5F,
							-0.45F, 0, side * 0.38F));
		}
		// clamp rails + 4 claws
		PartDefinition clamp = body.addOrReplaceChild("clamp",
				CubeListBuilder.create()
						.texOffs(0, 34).addBox(-6, 0, -3.5F, 12, 1, 1)
						.texOffs(0, 34).addBox(-6, 0, 2.5F, 12, 1, 1),
				PartPose.offset(0, 1.5F, 0));
		// Claws sit at the clamp corners: even indices on the -X side, indices 0 and 1 toward the
		// front.
		for(int i = 0; i < 4; i++)
			clamp.addOrReplaceChild("claw_" + i,
					CubeListBuilder.create()
							.texOffs(28, 34).addBox(-0.5F, 0, -0.5F, 1, 4, 1),
					PartPose.offset(i % 2 == 0 ? -5.5F : 5.5F, 1,
							i < 2 ? -3 : 3));
		return LayerDefinition.create(mesh, 64, 64);
	}

	public static class JetModel
		extends Model
	{
		private final ModelPart[] nacelles = new ModelPart[2];
		private final ModelPart[] nozzles = new ModelPart[2];
		private final ModelPart clamp;
		private final ModelPart[] claws = new ModelPart[4];

		/**
		 * Looks up the nacelles, nozzles, clamp and claws by the names createJetLayer gives them.
		 */
		public JetModel(ModelPart root)
		{
			super(root);
			for(int i = 0; i < 2; i++)
			{
				nacelles[i] = body.getChild("nacelle_" + i);
				nozzles[i] = nacelles[i].getChild("nozzle_" + i);
			}
			clamp = body.getChild("clamp");
			for(int i = 0; i < 4; i++)
				claws[i] = clamp.getChild("claw_" + i);
		}

		/**
		 * Composes root, body, nacelle and nozzle transforms, giving JetFlames the plume origin
		 * with hover applied.
		 */
		void nozzleSpace(int i, PoseStack pose)
		{
			root.translateAndRotate(pose);
			body.translateAndRotate(pose);
			nacelles[i].translateAndRotate(pose);
			nozzles[i].translateAndRotate(pose);
		}

		@Override
		public void setupAnim(CargoDrone entity, float limbSwing,
			float limbSwingAmount, float age, float yaw, float pitch)
		{
			root.getAllParts().forEach(ModelPart::resetPose);
			hover(entity, age, 10);
			// claws on the two sides open in opposite directions
			float spread = clawOpen(entity);
			// Claw zRot sign flips with side because even claws are on -X and odd ones on +X, so
			// both sides swing the same way relative to the crate.
			for(int i = 0; i < 4; i++)
				claws[i].zRot = (i % 2 == 0 ? 1 : -1) * spread;
		}
	}

	/**
	 * The body sits 8 units down, lower than the other chassis, with an empty spinning core pivot
	 * holding the gem.
	 */
	public static LayerDefinition createGravityLayer()
	{
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition body = mesh.getRoot().addOrReplaceChild("body",
				CubeListBuilder.create()
						.texOffs(36, 0).addBox(-2, 4.8F, -2, 4, 1, 4)
						.texOffs(54, 0).addBox(-0.5F, -6.6F, -0.5F, 1, 2, 1),
				PartPose.offset(0, 8, 0));
		// spinning core pivot carrying the gem
		PartDefinition core = body.addOrReplaceChild("core", CubeListBuilder.create(),
				PartPose.ZERO);
		core.addOrReplaceChild("gem",
				CubeListBuilder.create()
						.texOffs(0, 0).addBox(-2.5F, -2.5F, -2.5F, 5, 5, 5),
				PartPose.rotation(Mth.PI / 4, 0, 0.6155F));
		// tilted halo ring of eight segments
		PartDefinition halo = body.addOrReplaceChild("halo", CubeListBuilder.create(),
				PartPose.rotation(0.22F, 0, 0.1F));
		// Eight segments at 45° steps, 5.2 units from center, each turned by its own angle.
		for(int i = 0; i < 8; i++)
		{
			float a = i * Mth.PI / 4;
			halo.addOrReplaceChild("seg_" + i,
					CubeListBuilder.create()
							.texOffs(24, 0).addBox(-2, -0.5F, -0.5F, 4, 1, 1),
					PartPose.offsetAndRotation(
							Mth.sin(a) * 5.2F, 0, Mth.cos(a) * 5.2F,
							0, a, 0));
		}
		// 4 pods, each on its own rotating pivot
		for(int i = 0; i < 4; i++)
		{
			// Each pod hangs on an empty pivot at the body center, so turning the pivot's yRot
			// swings the pod, 7.5 units out, around the body.
			PartDefinition bit = body.addOrReplaceChild("bit_" + i,
					CubeListBuilder.create(), PartPose.ZERO);
			bit.addOrReplaceChild("pod_" + i,
					CubeListBuilder.create()
							.texOffs(0, 12).addBox(-1, -2.5F, -1, 2, 5, 2)
							.texOffs(10, 12).addBox(-0.5F, 2.5F, -0.5F, 1, 2, 1)
							.texOffs(16, 12).addBox(-1.5F, -2, 1, 3, 3, 1),
					PartPose.offset(0, 1, 7.5F));
		}
		return LayerDefinition.create(mesh, 64, 64);
	}

	public static class GravityModel
		extends Model
	{
		private final ModelPart core;
		private final ModelPart halo;
		private final ModelPart[] bits = new ModelPart[4];
		private final ModelPart[] pods = new ModelPart[4];

		public GravityModel(ModelPart root)
		{
			super(root);
			core = body.getChild("core");
			halo = body.getChild("halo");
			for(int i = 0; i < 4; i++)
			{
				bits[i] = body.getChild("bit_" + i);
				pods[i] = bits[i].getChild("pod_" + i);
			}
		}

		/**
		 * Model-space transform of the spinning core, read by GravityField for the halo center.
		 */
		void coreSpace(PoseStack pose)
		{
			root.translateAndRotate(pose);
			body.translateAndRotate(pose);
			core.translateAndRotate(pose);
		}

		float bodyY()
		{
			return body.y;
		}

		/**
		 * Composes root, body, pivot and pod transforms; GravityField then adds 4.6 units along
		 * the pod's Y to reach its tip.
		 */
		void tipSpace(int i, PoseStack pose)
		{
			root.translateAndRotate(pose);
			body.translateAndRotate(pose);
			bits[i].translateAndRotate(pose);
			pods[i].translateAndRotate(pose);
		}

		@Override
		public void setupAnim(CargoDrone entity, float limbSwing,
			float limbSwingAmount, float age, float yaw, float pitch)
		{
			root.getAllParts().forEach(ModelPart::resetPose);
			hover(entity, age, 8);
			// When not flying the animation time is 0, so the core, halo and pods freeze in a
			// fixed rest pose.
			float a = entity.printed() && !entity.dismantling() ? age : 0;
			core.yRot = a * 0.07F;
			halo.yRot = -a * 0.045F;
			// pods hold fixed corners while carrying a crate or docked,
			// otherwise they circle slowly
			boolean grip = entity.crateTier() > 0 || entity.docked();
			for(int i = 0; i < 4; i++)
			{
				// While gripping, pods settle at 45° + i·90°, matching GravityField's beam
				// corners, with a ±0.04 wobble; otherwise they circle at 0.05 rad per tick, a
				// quarter turn apart.
				bits[i].yRot = (grip ? Mth.QUARTER_PI
						+ Mth.sin(a * 0.1F + i) * 0.04F : a * 0.05F)
						+ i * Mth.HALF_PI;
				// Each pod bobs ±0.25 while gripping or ±0.8 while free, phase-shifted by 1.7 per
				// index so the pods don't bob together.
				pods[i].y = 1 + Mth.sin(a * 0.15F + i * 1.7F)
						* (grip ? 0.25F : 0.8F);
				pods[i].xRot = grip ? -0.38F : -0.12F;
			}
		}
	}
}
