/*
 * Builds and animates a blocky humanoid model for RuinAndroid entities. createLayer assembles one
 * mesh per weapon variant, and the constructor resolves its parts by name, leaving variant-only
 * anchors null when a layer lacks them. Each frame, setupAnim runs pose, which resets every part
 * and writes a fresh pose from the android's state number and overlays, then blend, which eases
 * parts back from the last on-screen pose whenever the pose key changes. The to* methods push the
 * same parent chains onto a caller's PoseStack, so items and extra layers drawn later line up with
 * the animated parts.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidAccessoryItem;
import io.github.zensavan.singulo.android.BitAndroid;
import io.github.zensavan.singulo.android.GunnerAndroid;
import io.github.zensavan.singulo.android.KatanaAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.SparkAndroid;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.client.model.geom.ModelLayerLocation;
import net.minecraft.client.model.geom.ModelPart;
import net.minecraft.client.model.geom.PartPose;
import net.minecraft.client.model.geom.builders.CubeDeformation;
import net.minecraft.client.model.geom.builders.CubeListBuilder;
import net.minecraft.client.model.geom.builders.LayerDefinition;
import net.minecraft.client.model.geom.builders.MeshDefinition;
import net.minecraft.client.model.geom.builders.PartDefinition;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.phys.Vec3;

/** The android's body model, built from cuboids, with one layer per weapon variant. */
public class AndroidModel extends ExtractedEntityModel<RuinAndroid> {

	/**
	 * Each location uses the layer name "main" and pairs with the mesh createLayer builds for the
	 * matching variant. A model baked from one of these layers has only that variant's weapon
	 * anchors, and the other grip fields stay null.
	 */
	public static final ModelLayerLocation BLADE_LAYER = new ModelLayerLocation(Singulo.id("blade_android"), "main");
	public static final ModelLayerLocation WHIP_LAYER = new ModelLayerLocation(Singulo.id("whip_android"), "main");
	public static final ModelLayerLocation SABER_LAYER = new ModelLayerLocation(Singulo.id("saber_android"), "main");
	public static final ModelLayerLocation AXE_LAYER = new ModelLayerLocation(Singulo.id("axe_android"), "main");
	public static final ModelLayerLocation BIT_LAYER = new ModelLayerLocation(Singulo.id("bit_android"), "main");
	public static final ModelLayerLocation GUNNER_LAYER = new ModelLayerLocation(Singulo.id("gunner_android"), "main");
	public static final ModelLayerLocation KATANA_LAYER = new ModelLayerLocation(Singulo.id("katana_android"), "main");
	public static final ModelLayerLocation SPARK_LAYER = new ModelLayerLocation(Singulo.id("spark_android"), "main");

	/**
	 * The root holds hips and both legs as siblings, so moving hips never carries the legs. Poses
	 * that lower the whole body, such as resting or sparkField, add the same y to hips and both
	 * legs to keep them joined.
	 */
	final ModelPart root;
	final ModelPart hips;
	final ModelPart torso;
	final ModelPart head;
	final ModelPart backHair;
	final ModelPart sideLockL;
	final ModelPart sideLockR;
	final ModelPart ponytail;
	final ModelPart ahoge;
	final ModelPart skirtFront;
	final ModelPart skirtBack;
	final ModelPart skirtLeft;
	final ModelPart skirtRight;
	final ModelPart skirtTail;
	final ModelPart armL;
	final ModelPart forearmL;
	final ModelPart armR;
	final ModelPart forearmR;
	final ModelPart legL;
	final ModelPart shinL;
	final ModelPart legR;
	final ModelPart shinR;
	/**
	 * These weapon parts are null unless the layer was built for the matching variant. Some
	 * methods check for null, while others, such as toWhip and katanaGuard, assume the caller only
	 * reaches them on the layer that has the part.
	 */
	final ModelPart blade;
	final ModelPart whipHandle;
	final ModelPart hilt;
	final ModelPart axeGrip;
	final ModelPart daggerGrip;
	final ModelPart gunGrip;
	final ModelPart katanaGrip;
	final ModelPart katanaGripL;
	static final float KATANA_GRIP_TO_GUARD = 0.14F;
	/** Sheath rig — null when the model has no katana grip. */
	private final KatanaRig katanaRig;
	/**
	 * Set to +1 or -1 from the side the ponytail was placed on, and multiplied into every sideways
	 * (z) hair rotation. This way, mirrored variants swing hair away from the head on the side it
	 * actually hangs.
	 */
	final float hairSide;
	final ModelPart armorChest;
	final ModelPart armorPad;
	final ModelPart backpack;
	final ModelPart strapL;
	final ModelPart strapR;
	final ModelPart thrusterL;
	final ModelPart thrusterR;
	/**
	 * Only the SPARK layer has this anchor. When it is present, pose hides both dorsal batteries.
	 */
	final ModelPart sparkUnit;
	final ModelPart batteryL;
	final ModelPart batteryR;

	/**
	 * Parts that every layer has are fetched with getChild, which fails if a name is missing.
	 * Variant-only parts are probed with hasChild first, so the same constructor works for all
	 * eight layers.
	 */
	public AndroidModel(ModelPart root) {
		this.root = root;
		this.hips = root.getChild("hips");
		this.torso = hips.getChild("torso");
		this.head = torso.getChild("head");
		this.backHair = head.getChild("back_hair");
		this.sideLockL = head.getChild("side_lock_l");
		this.sideLockR = head.getChild("side_lock_r");
		this.ponytail = head.getChild("ponytail");
		this.ahoge = head.getChild("ahoge");
		this.skirtFront = hips.getChild("skirt_front");
		this.skirtBack = hips.getChild("skirt_back");
		this.skirtLeft = hips.getChild("skirt_left");
		this.skirtRight = hips.getChild("skirt_right");
		this.skirtTail = hips.getChild("skirt_tail");
		this.armL = torso.getChild("arm_l");
		this.forearmL = armL.getChild("forearm_l");
		this.armR = torso.getChild("arm_r");
		this.forearmR = armR.getChild("forearm_r");
		this.legL = root.getChild("leg_l");
		this.shinL = legL.getChild("shin_l");
		this.legR = root.getChild("leg_r");
		this.shinR = legR.getChild("shin_r");
		this.blade = forearmR.hasChild("blade") ? forearmR.getChild("blade") : null;
		this.whipHandle = forearmR.hasChild("whip_handle") ? forearmR.getChild("whip_handle") : null;
		this.hilt = forearmR.hasChild("hilt") ? forearmR.getChild("hilt") : null;
		this.axeGrip = forearmR.hasChild("axe_grip") ? forearmR.getChild("axe_grip") : null;
		this.daggerGrip = forearmR.hasChild("dagger_grip") ? forearmR.getChild("dagger_grip") : null;
		this.gunGrip = forearmR.hasChild("gun_grip") ? forearmR.getChild("gun_grip") : null;
		this.katanaGrip = forearmR.hasChild("katana_grip") ? forearmR.getChild("katana_grip") : null;
		this.katanaGripL = forearmL.hasChild("katana_grip_l") ? forearmL.getChild("katana_grip_l") : null;
		// The rig exists only on the katana layer. There, createLayer adds hip_saya and back_saya
		// in the same branch as katana_grip, so these getChild calls cannot miss.
		this.katanaRig = katanaGrip == null ? null
				: new KatanaRig(this, hips.getChild("hip_saya"), torso.getChild("back_saya"));
		// createLayer offsets the ponytail by 4.1 times the variant's mirror factor. A mirrored
		// layer therefore gets x = -4.1 and hairSide = -1, and an unmirrored one gets +1.
		this.hairSide = ponytail.getInitialPose().x() > 0 ? 1 : -1;
		this.armorChest = torso.getChild("armor_chest");
		this.armorPad = armL.getChild("armor_pad");
		this.backpack = torso.getChild("backpack");
		this.strapL = torso.getChild("strap_l");
		this.strapR = torso.getChild("strap_r");
		this.thrusterL = torso.getChild("thruster_l");
		this.thrusterR = torso.getChild("thruster_r");
		this.sparkUnit = hips.hasChild("spark_unit") ? hips.getChild("spark_unit") : null;
		this.batteryL = skirtBack.getChild("battery_l");
		this.batteryR = skirtBack.getChild("battery_r");
	}

	/**
	 * Sets the texture offset, then adds a box whose minimum corner is (x, y, z) with integer
	 * sizes. A positive grow inflates the box past its texture size, and a negative one shrinks
	 * it, which is how the thin skirt panels and slim limbs are made.
	 */
	private static CubeListBuilder cube(int u, int v, float x, float y, float z, int sx, int sy, int sz, CubeDeformation grow) {
		return CubeListBuilder.create().texOffs(u, v).addBox(x, y, z, sx, sy, sz, grow);
	}

	private static CubeListBuilder cube(int u, int v, float x, float y, float z, int sx, int sy, int sz) {
		return cube(u, v, x, y, z, sx, sy, sz, CubeDeformation.NONE);
	}

	/**
	 * Uniform and per-axis deformation shorthands. Per-axis values let a panel be thinned along
	 * one axis only, as with the skirt's z of -0.2.
	 */
	private static CubeDeformation def(float grow) {
		return new CubeDeformation(grow);
	}

	private static CubeDeformation def(float x, float y, float z) {
		return new CubeDeformation(x, y, z);
	}

	/**
	 * Builds the parts shared by every variant first, then adds only the chosen variant's weapon
	 * anchors. Every name added here is looked up by name in the constructor, so renaming a part
	 * here needs the same change there.
	 */
	public static LayerDefinition createLayer(AndroidRenderer.Variant variant) {
		MeshDefinition mesh = new MeshDefinition();
		PartDefinition root = mesh.getRoot();

		// Hips pivot at y 12 pixels, the same height as the leg pivots. Legs hang 12 pixels (thigh
		// 6 + shin 6) from there, so their soles reach y 24, the same figure soleDepth computes
		// for straight legs.
		PartDefinition hips = root.addOrReplaceChild("hips", cube(32, 16, -3.5f, -3f, -2f, 7, 3, 4), PartPose.offset(0f, 12f, 0f));
		// The skirt panels pivot at the hip top (y -2) and tilt outward by their initial
		// rotations. Because pose adds to these rotations with +=, that resting flare survives
		// every animation.
		hips.addOrReplaceChild("skirt_front", cube(54, 16, -4f, 0f, -0.5f, 8, 5, 1, def(0f, 0f, -0.2f)), PartPose.offsetAndRotation(0f, -2f, -2f, -0.22f, 0f, 0f));
		PartDefinition skirtBack = hips.addOrReplaceChild("skirt_back", cube(72, 16, -4f, 0f, -0.5f, 8, 6, 1, def(0f, 0f, -0.2f)), PartPose.offsetAndRotation(0f, -2f, 2f, 0.28f, 0f, 0f));
		skirtBack.addOrReplaceChild("battery_l", cube(16, 54, -1f, -0.2f, 0.35f, 2, 3, 2, def(-0.05f)), PartPose.offset(2.3f, 0f, 0f));
		// The right battery reuses the left's texture offset and flips it with mirror(), so one
		// texture area serves both sides.
		skirtBack.addOrReplaceChild("battery_r", CubeListBuilder.create().texOffs(16, 54).mirror().addBox(-1f, -0.2f, 0.35f, 2, 3, 2, def(-0.05f)), PartPose.offset(-2.3f, 0f, 0f));
		hips.addOrReplaceChild("skirt_left", cube(90, 16, -0.5f, 0f, -2.5f, 1, 5, 5, def(-0.2f, 0f, 0f)), PartPose.offsetAndRotation(3.5f, -2f, 0f, 0f, 0f, -0.28f));
		hips.addOrReplaceChild("skirt_right", CubeListBuilder.create().texOffs(90, 16).mirror().addBox(-0.5f, 0f, -2.5f, 1, 5, 5, def(-0.2f, 0f, 0f)), PartPose.offsetAndRotation(-3.5f, -2f, 0f, 0f, 0f, 0.28f));
		hips.addOrReplaceChild("skirt_tail", cube(102, 16, -0.5f, 0f, -1.5f, 1, 8, 3, def(-0.25f, 0f, 0f)), PartPose.offsetAndRotation(-3.3f, -2f, 1.2f, 0.25f, 0f, 0.22f));

		// The torso pivots 3 pixels above the hip pivot and its box rises 8 pixels. That is why
		// the head, neck and arm pivots below sit at or near y -8 and -7.5 in torso space.
		PartDefinition torso = hips.addOrReplaceChild("torso", cube(0, 16, -3f, -8f, -1.5f, 6, 8, 3), PartPose.offset(0f, -3f, 0f));
		torso.addOrReplaceChild("chest", cube(18, 16, -3f, -7f, -2.3f, 6, 3, 1, def(-0.3f, 0f, -0.15f)), PartPose.ZERO);
		// optional plated chest
		torso.addOrReplaceChild("armor_chest", cube(110, 40, -3f, -7f, -2.3f, 6, 3, 1, def(-0.12f, 0.12f, 0.06f)), PartPose.ZERO);
		torso.addOrReplaceChild("neck", cube(114, 0, -1f, -1f, -1f, 2, 2, 2, def(-0.15f)), PartPose.offset(0f, -8f, 0f));
		// optional backpack with a pocket; the thrusters show when it is absent.
		PartDefinition backpack = torso.addOrReplaceChild("backpack", cube(16, 44, -3f, -7f, 0f, 6, 6, 3), PartPose.offset(0f, 0f, 1.6f));
		// The pocket is a child of the backpack, so hiding the backpack in pose also hides the
		// pocket without its own field.
		backpack.addOrReplaceChild("pocket", cube(36, 44, -2f, -4f, 2.9f, 4, 3, 1, def(-0.05f)), PartPose.ZERO);
		// backpack straps
		torso.addOrReplaceChild("strap_l", cube(48, 44, -0.5f, -8.5f, -2f, 1, 1, 4, def(-0.1f)), PartPose.offset(2.1f, 0f, 0f));
		// The straps mirror each other at x ±2.1 and share one texture area. pose ties their
		// visibility to hasBackpack.
		torso.addOrReplaceChild("strap_r", CubeListBuilder.create().texOffs(48, 44).mirror().addBox(-0.5f, -8.5f, -2f, 1, 1, 4, def(-0.1f)), PartPose.offset(-2.1f, 0f, 0f));
		// Side 0 builds thruster_l at x +1.6 with a -0.12 roll. Side 1 builds thruster_r at -1.6
		// with a mirrored texture and a +0.12 roll. pose shows them only when there is no
		// backpack.
		for (int side = 0; side < 2; side++) {
			float x = side == 0 ? 1.6f : -1.6f;
			CubeListBuilder thruster = CubeListBuilder.create().texOffs(0, 48);
			if (side == 1) thruster.mirror();
			torso.addOrReplaceChild(side == 0 ? "thruster_l" : "thruster_r", thruster.addBox(-1f, 0f, 0f, 2, 3, 2, def(-0.1f)), PartPose.offsetAndRotation(x, -6.5f, 1.3f, 0.3f, 0f, side == 0 ? -0.12f : 0.12f));
		}

		// The head pivots at the top of the torso (y -8). Rotating it turns all hair parts with
		// it, because they are its children.
		PartDefinition head = torso.addOrReplaceChild("head", cube(0, 0, -4f, -8f, -3.5f, 8, 8, 7), PartPose.offset(0f, -8f, 0f));
		// hair shell grown outward over the head.
		head.addOrReplaceChild("hair", cube(30, 0, -4f, -8f, -3.5f, 8, 8, 7, def(0.45f)), PartPose.ZERO);
		// The back hair hangs from near the top of the back of the head, and its thin z
		// deformation keeps it a flat sheet. Hair animations tilt it further with xRot.
		head.addOrReplaceChild("back_hair", cube(60, 0, -4.5f, 0f, -1f, 9, 9, 2, def(0f, 0f, -0.3f)), PartPose.offsetAndRotation(0f, -6.5f, 3.4f, 0.12f, 0f, 0f));
		// side locks and ponytail, mirrored per variant.
		float mirror = variant.mirror ? -1f : 1f;
		// The left lock is 8 pixels long and the right one 4. With a mirrored variant, both x
		// positions and z tilts flip sign while the part names stay the same, so side_lock_l can
		// sit on the right side of the head.
		head.addOrReplaceChild("side_lock_l", cube(82, 0, -0.5f, 0f, -1f, 1, 8, 2, def(-0.1f)), PartPose.offsetAndRotation(4.4f * mirror, -5f, -2f, 0f, 0f, -0.05f * mirror));
		head.addOrReplaceChild("side_lock_r", cube(88, 0, -0.5f, 0f, -1f, 1, 4, 2, def(-0.1f)), PartPose.offsetAndRotation(-4.4f * mirror, -5f, -2f, 0f, 0f, 0.05f * mirror));
		// ponytail on one side, a short ahoge on top.
		head.addOrReplaceChild("ponytail", cube(94, 0, -1f, 0f, -1f, 2, 7, 2, def(-0.1f)), PartPose.offsetAndRotation(4.1f * mirror, -7f, 2f, 0.25f, 0f, -0.45f * mirror));
		// The ahoge keeps the same placement on every variant and does not use the mirror factor.
		// pose hides it under some hats.
		head.addOrReplaceChild("ahoge", cube(10, 48, -0.5f, -3f, -1f, 1, 3, 2, def(-0.35f, 0f, 0f)), PartPose.offsetAndRotation(0.5f, -8.2f, -0.5f, 0f, 0.5f, 0.15f));
		// fin on the side of the head
		head.addOrReplaceChild("fin", cube(106, 0, -0.5f, -1.5f, -1.5f, 1, 3, 3, def(-0.2f, 0f, 0f)), PartPose.offsetAndRotation(-4.45f, -5.5f, 0.5f, -0.45f, 0f, 0f));

		// The shoulder pivots sit at x ±4, y -7.5 on the torso. Each forearm pivots 4.5 pixels
		// down its upper arm and is 5 pixels long, which is where the 0.3125 hand offset in
		// toLeftHand comes from.
		PartDefinition armL = torso.addOrReplaceChild("arm_l", cube(48, 32, -1f, -0.5f, -1f, 2, 5, 2, def(-0.05f)), PartPose.offsetAndRotation(4f, -7.5f, 0f, 0f, 0f, -0.08f));
		armL.addOrReplaceChild("forearm_l", cube(64, 32, -1f, 0f, -1f, 2, 5, 2, def(-0.1f)), PartPose.offset(0f, 4.5f, 0f));
		// optional shoulder plate, shown with the chest plate.
		armL.addOrReplaceChild("armor_pad", cube(110, 46, -1f, -1.2f, -2f, 3, 1, 4, def(0.02f, -0.1f, -0.1f)), PartPose.rotation(0f, 0f, -0.15f));

		PartDefinition armR = torso.addOrReplaceChild("arm_r", cube(56, 32, -1f, -0.5f, -1f, 2, 5, 2, def(-0.05f)), PartPose.offsetAndRotation(-4f, -7.5f, 0f, 0f, 0f, 0.12f));
		// shoulder pad, tilted with the shoulder.
		armR.addOrReplaceChild("pad_r", cube(84, 32, -2f, -1.5f, -2f, 3, 2, 4, def(0.05f)), PartPose.rotation(0f, 0f, 0.15f));
		// The right forearm is 3 pixels wide, thicker than the left, and carries every right-hand
		// weapon anchor. Those anchors sit around y 4.2–4.4, near the end of its 5-pixel box.
		PartDefinition forearmR = armR.addOrReplaceChild("forearm_r", cube(72, 32, -1.5f, 0f, -1.5f, 3, 5, 3, def(-0.1f)), PartPose.offset(0f, 4.5f, 0f));

		if (variant == AndroidRenderer.Variant.BLADE) {
			// The blade starts 1 pixel above the forearm pivot on its outer side and runs 13
			// pixels down. Its tip child starts at 12.5, so it overlaps the end by half a pixel.
			PartDefinition blade = forearmR.addOrReplaceChild("blade", cube(98, 32, -0.5f, 0f, -1f, 1, 13, 2, def(-0.3f, 0f, -0.15f)), PartPose.offset(-1.55f, -1f, 0f));
			blade.addOrReplaceChild("blade_tip", cube(104, 32, -0.5f, 12.5f, -0.5f, 1, 2, 1, def(-0.32f, 0f, -0.1f)), PartPose.ZERO);
		}
		if (variant == AndroidRenderer.Variant.SABER) {
			// saber hilt with its guard, held in the hand.
			PartDefinition hilt = forearmR.addOrReplaceChild("hilt", cube(114, 32, -0.5f, -1.5f, -0.5f, 1, 4, 1, def(-0.05f)), PartPose.offsetAndRotation(0f, 4.4f, -0.2f, -(float) Math.PI / 2f, 0f, 0f));
			// The guard is a child of the hilt, so it follows the hilt's -π/2 pitch and any pose
			// changes without separate handling.
			hilt.addOrReplaceChild("guard", cube(118, 32, -1.5f, 2.5f, -0.5f, 3, 1, 1, def(-0.1f)), PartPose.ZERO);
		}
		// The anchor's initial xRot of -2.3 is the same angle that axeSlam starts its grip pitch
		// from before driving it down.
		if (variant == AndroidRenderer.Variant.AXE) {
			// empty anchor for the axe in the hand.
			forearmR.addOrReplaceChild("axe_grip", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 4.4f, -0.2f, -2.3f, 0f, 0f));
		}
		if (variant == AndroidRenderer.Variant.GUNNER) {
			// empty anchor for the gun in the hand.
			forearmR.addOrReplaceChild("gun_grip", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 4.4f, -0.2f, 0.15f, 0f, 0f));
		}
		// Both katana grips use identical offsets and rotations on their own forearms, so the two
		// hands place a blade the same way relative to each wrist.
		if (variant == AndroidRenderer.Variant.KATANA) {
			forearmR.addOrReplaceChild("katana_grip", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 4.4f, 0f, -(float) Math.PI / 2f, 0f, 0f));
			PartDefinition left = armL.getChild("forearm_l");
			left.addOrReplaceChild("katana_grip_l", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 4.4f, 0f, -(float) Math.PI / 2f, 0f, 0f));
			// empty anchors for the sheath: at the hip and on the back.
			hips.addOrReplaceChild("hip_saya", CubeListBuilder.create(), PartPose.offsetAndRotation(4.55f, -3.35f, -1.1f, 1.2740903f, 0.5934119f, 0f));
			torso.addOrReplaceChild("back_saya", CubeListBuilder.create(), PartPose.offsetAndRotation(3.8f, -8.2f, 4.5f, 0.05235988f, 0f, 0.7330383f));
		}
		// The spark anchor sits behind the hips. The constructor stores it, and its presence alone
		// hides the dorsal batteries in pose.
		if (variant == AndroidRenderer.Variant.SPARK) {
			// empty anchor for the spark unit behind the hips.
			hips.addOrReplaceChild("spark_unit", CubeListBuilder.create(), PartPose.offset(0f, -2.6f, 2.15f));
		}
		// The dagger grip uses the same offset as the saber hilt and the same -π/2 pitch, but
		// carries no cubes.
		if (variant == AndroidRenderer.Variant.BIT) {
			forearmR.addOrReplaceChild("dagger_grip", CubeListBuilder.create(), PartPose.offsetAndRotation(0f, 4.4f, -0.2f, -(float) Math.PI / 2f, 0f, 0f));
		}
		if (variant == AndroidRenderer.Variant.WHIP) {
			// the whip's handle in the hand.
			forearmR.addOrReplaceChild("whip_handle", cube(110, 32, -0.5f, 0f, -0.5f, 1, 4, 1, def(-0.05f)), PartPose.offsetAndRotation(0f, 4.2f, -0.6f, -0.35f, 0f, 0f));
		}

		// The legs are children of root, not hips, so hip sway and crouch offsets in pose do not
		// reach them unless legL.y and legR.y are changed as well.
		PartDefinition legL = root.addOrReplaceChild("leg_l", cube(0, 32, -1.5f, 0f, -1.5f, 3, 6, 3, def(-0.1f, 0f, -0.1f)), PartPose.offset(1.6f, 12f, 0f));
		legL.addOrReplaceChild("shin_l", cube(24, 32, -1.5f, 0f, -1.5f, 3, 6, 3, def(-0.05f)), PartPose.offset(0f, 6f, 0f));
		PartDefinition legR = root.addOrReplaceChild("leg_r", cube(12, 32, -1.5f, 0f, -1.5f, 3, 6, 3, def(-0.1f, 0f, -0.1f)), PartPose.offset(-1.6f, 12f, 0f));
		legR.addOrReplaceChild("shin_r", cube(36, 32, -1.5f, 0f, -1.5f, 3, 6, 3, def(-0.05f)), PartPose.offset(0f, 6f, 0f));

		// The texture is 128 by 64 pixels, and every texOffs above must fit inside it.
		return LayerDefinition.create(mesh, 128, 64);
	}

	@Override
	public ModelPart root() {
		return root;
	}

	/** Draws only the two armor plates, with the same transforms as the body. */
	void renderArmor(PoseStack pose, VertexConsumer consumer, int light, int overlay) {
		// The push/pop pair keeps the caller's matrix intact. The chain inside repeats the body's
		// own nesting, so the plates land where the body drew them this frame.
		pose.pushPose();
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
		// render applies the plate's own offset and rotation and draws nothing when the part is
		// hidden. pose sets that visibility from the chest equipment slot.
		armorChest.render(pose, consumer, light, overlay);
		// The pad is a child of the left arm, which is a child of the torso. Adding the arm's
		// transform after the chest is drawn nests it correctly under the torso transform already
		// on the stack.
		armL.translateAndRotate(pose);
		armorPad.render(pose, consumer, light, overlay);
		pose.popPose();
	}

	// part-local transforms for pieces drawn attached to the body.

	void toHead(PoseStack pose) {
		// The caller owns push and pop around every to* method. These methods only append parent
		// transforms in hierarchy order, so skipping a parent would misplace anything drawn after
		// them.
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
		head.translateAndRotate(pose);
	}

	void toBackHair(PoseStack pose) {
		// Back hair is a child of the head, so the head chain must come first.
		toHead(pose);
		backHair.translateAndRotate(pose);
	}

	void toSkirtBack(PoseStack pose) {
		// Skirt panels are children of hips, so this only needs root then hips before the panel.
		toHips(pose);
		skirtBack.translateAndRotate(pose);
	}

	void toSkirtFront(PoseStack pose) {
		toHips(pose);
		skirtFront.translateAndRotate(pose);
	}

	void toTorso(PoseStack pose) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
	}

	/**
	 * The backpack is a torso child, and a visible check is left to the caller.
	 */
	void toBackpack(PoseStack pose) {
		toTorso(pose);
		backpack.translateAndRotate(pose);
	}

	void toShin(PoseStack pose, boolean leftLeg) {
		// Legs hang from root, not hips, so this chain skips hips and torso entirely.
		root.translateAndRotate(pose);
		(leftLeg ? legL : legR).translateAndRotate(pose);
		(leftLeg ? shinL : shinR).translateAndRotate(pose);
	}

	void toHips(PoseStack pose) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
	}

	/**
	 * The panel is looked up by name on each call because there are no fields for the side panels
	 * in this chain. Both names exist on every layer.
	 */
	void toHipSide(PoseStack pose, boolean left) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		hips.getChild(left ? "skirt_left" : "skirt_right").translateAndRotate(pose);
	}

	/**
	 * After the forearm transform, 0.3125 blocks is 5/16, the forearm box's 5-pixel length, so the
	 * stack ends at the wrist.
	 */
	void toLeftHand(PoseStack pose) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
		armL.translateAndRotate(pose);
		forearmL.translateAndRotate(pose);
		// down the forearm to the hand.
		pose.translate(0f, 0.3125f, 0f);
	}

	void toArm(PoseStack pose, boolean leftArm) {
		// Both arm parts are torso children, so the torso chain is shared and only the arm choice
		// differs.
		toTorso(pose);
		(leftArm ? armL : armR).translateAndRotate(pose);
	}

	void toLeg(PoseStack pose, boolean leftLeg) {
		root.translateAndRotate(pose);
		(leftLeg ? legL : legR).translateAndRotate(pose);
	}

	/**
	 * The same chain as toBlade, also ending at the right forearm pivot.
	 */
	void toRightForearm(PoseStack pose) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
		armR.translateAndRotate(pose);
		forearmR.translateAndRotate(pose);
	}

	/** Hips transform down to the Spark unit's anchor. */
	void toSparkUnit(PoseStack pose) {
		// The anchor exists only on the SPARK layer, so this must only be called there.
		toHips(pose);
		sparkUnit.translateAndRotate(pose);
	}

	void toLeftForearm(PoseStack pose) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
		armL.translateAndRotate(pose);
		forearmL.translateAndRotate(pose);
	}

	/** The sheath mouth: on the back when {@code back}, otherwise at the hip. */
	void toKatanaMouth(PoseStack pose, boolean back) {
		// The chain must end at the sheath anchor's parent: back_saya is a torso child and
		// hip_saya a hips child. The rig's mouth part is then applied on top. The rig exists only
		// on the katana layer.
		if (back) {
			toTorso(pose);
		} else {
			toHips(pose);
		}
		katanaRig.mouth(back).translateAndRotate(pose);
	}

	void toKatanaHand(PoseStack pose, boolean left) {
		// The left hand uses the left forearm chain plus katanaGripL. The right hand reuses
		// toBlade, the right forearm chain, plus katanaGrip. Both grips exist only on the katana
		// layer.
		if (left) {
			toLeftForearm(pose);
			katanaGripL.translateAndRotate(pose);
		} else {
			toBlade(pose);
			katanaGrip.translateAndRotate(pose);
		}
	}

	void toWhip(PoseStack pose) {
		// Valid only on the whip layer, where whipHandle is non-null.
		toBlade(pose);
		whipHandle.translateAndRotate(pose);
		pose.translate(0f, 0.25f, 0f);
	}

	/**
	 * The right forearm chain that every right-hand weapon anchor hangs from.
	 */
	void toBlade(PoseStack pose) {
		root.translateAndRotate(pose);
		hips.translateAndRotate(pose);
		torso.translateAndRotate(pose);
		armR.translateAndRotate(pose);
		forearmR.translateAndRotate(pose);
	}

	/** Smoothstep — eases in and out. */
	private static float ease(float x) {
		// Clamps first, so inputs outside 0..1 hold the end values. This is what lets poses write
		// ease((t - 8f) / 4f) and have it sit at 0 before tick 8. ease(0.25) = 0.15625 and
		// ease(0.5) = 0.5.
		x = Mth.clamp(x, 0f, 1f);
		return x * x * (3f - 2f * x);
	}

	/** Cubic ease-out for swings: fast at the start, settling at the end. */
	private static float easeOut(float x) {
		// Rises fast and flattens at the end. easeOut(0.5) = 1 - 0.125 = 0.875, so a 2-tick strike
		// is 87.5% done after 1 tick.
		x = Mth.clamp(x, 0f, 1f);
		return 1f - (1f - x) * (1f - x) * (1f - x);
	}

	@Override
	public void setupAnim(RuinAndroid android, float limbSwing, float limbSwingAmount, float ageInTicks, float netHeadYaw, float headPitch) {
		// The order matters. pose overwrites every part from scratch, and blend then pulls the
		// fresh values back toward the pose captured before a key change. Reversing the two would
		// throw the blend away.
		pose(android, limbSwing, limbSwingAmount, ageInTicks, netHeadYaw, headPitch);
		blend(android, ageInTicks);
	}

	/**
	 * Per-android crossfade state: the last rendered pose of every part, and the pose a blend
	 * started from, eased out over a duration chosen by the transition.
	 */
	private static final class Blend {
		/**
		 * last holds six floats per part (x, y, z, xRot, yRot, zRot) captured at the end of each
		 * frame. from is a copy of last taken when the key changed. key starts at
		 * Integer.MIN_VALUE so the first frame always counts as a change. start and duration are
		 * in ageInTicks units.
		 */
		float[] last, from;
		int key = Integer.MIN_VALUE;
		float start, duration;
	}

	/**
	 * One model instance animates every android of its layer, so crossfade state is kept per
	 * entity. A weak map lets entries disappear once an android is no longer referenced elsewhere.
	 */
	private final Map<RuinAndroid, Blend> blends = new WeakHashMap<>();
	/**
	 * Built once from root.getAllParts. Index i addresses floats i*6 to i*6+5 in both Blend
	 * arrays, so this order must stay the same for the model's lifetime.
	 */
	private ModelPart[] parts;

	private int poseKey(RuinAndroid a) {
		// Flag bits: 1 for not yet printed, 2 for napping, 4 for held decor, 8 for deployed bits,
		// 16 for one-handed axe carry (only on the axe layer), and 32 for a drawn katana in state
		// 0. Any change in a bit changes the key and so starts a blend.
		int flags = (a.printed() ? 0 : 1) | (a.napping() ? 2 : 0) | (a.showsHeldDecor() ? 4 : 0)
				| (a instanceof BitAndroid bit && bit.deployed() > 0 ? 8 : 0)
				| (axeGrip != null && axeOneHanded(a) ? 16 : 0);
		// a drawn katana at rest counts as its own pose.
		int katanaRest = a.state() == 0 && a instanceof KatanaAndroid k && k.drawn() ? 32 : 0;
		// The state sits above the six flag bits. For example, state 12 with no flags gives 768,
		// and the same state while napping gives 770. Flags never spill into the state bits
		// because they fit below 64.
		return a.state() << 6 | flags | katanaRest;
	}

	/** Blend length in ticks for a transition between two pose keys; 0 snaps. */
	private static int blendTicks(int from, int to) {
		// Shifting right by 6 drops the flag bits and recovers the two state numbers. The checks
		// run in order and the first match wins, so 103 to 104 snaps even though later rules would
		// also match.
		int f = from >> 6, t = to >> 6;
		// the charge flows straight into the strike.
		if (f == 103 && t == 104) return 0;
		// Moving into a spark cast (100–102) from any other state takes 3 ticks. This check runs
		// before the strike rule.
		if (f != t && (t == 100 || t == 101 || t == 102)) return 3;
		if (f == 80 && t == 70) return 3;
		// Entering 70 or 71 always snaps, even when only flag bits changed within the same state,
		// as does 77 to 79. 80 to 70 is caught by the line above first and gets 3 ticks.
		if (t == 70 || t == 71 || (f == 77 && t == 79)) return 0;
		// a windup hands straight over to the move that follows it.
		if (t == f + 1 && (f == 10 || f == 13 || f == 20 || f == 23 || f == 30 || f == 32
				|| f == 40 || f == 42 || f == 44 || f == 75 || f == 76
				|| f == 72 || f == 61 || f == 62 || f == 63)) return 0;
		// Entering a strike from another state takes 2 ticks. For example, 0 to 12 gives 2, while
		// 72 to 73 was already caught above as a windup handover and gives 0.
		if (f != t && strike(t)) return 2;
		// Fallback: 8 ticks if either side is a calm state, 10 when the state is unchanged and
		// only flags moved, otherwise 5. For example, 1 to 0 gives 8, 12 to 0 gives 5, and state 0
		// toggling napping gives 10.
		return calm(f) || calm(t) ? 8 : f == t ? 10 : 5;
	}

	/**
	 * States treated as strikes for the 2-tick rule in blendTicks. 72 is here and also in that
	 * method's windup list. The windup rule is checked first, so 72 to 73 snaps.
	 */
	private static boolean strike(int state) {
		return state == 11 || state == 12 || state == 14 || state == 16 || state == 21
				|| state == 24 || state == 25 || state == 31 || state == 33 || state == 35
				|| state == 37 || state == 41 || state == 43 || state == 45 || state == 46
				|| state == 51 || state == 52 || state == 65 || state == 72 || state == 73
				|| state == 74;
	}

	/**
	 * Slow resting and chore states. Entering or leaving any of them gets the longer 8-tick blend.
	 */
	private static boolean calm(int state) {
		return state == 1 || state == 2 || state == 3 || state == 7 || state == 4 || state == 8
				|| state == 9 || state == 90 || state == 91 || state == 92 || state == 93 || state == 94 || state == 95;
	}

	/**
	 * Runs after pose each frame. It detects a pose-key change, crossfades every part from the
	 * pose captured before the change, then records the result as the new starting point. now is
	 * ageInTicks.
	 */
	private void blend(RuinAndroid android, float now) {
		// Built lazily on the first frame and then reused. The loops below index the Blend arrays
		// by this order.
		if (parts == null) parts = root.getAllParts().toArray(ModelPart[]::new);
		Blend b = blends.computeIfAbsent(android, k -> new Blend());
		int key = poseKey(android);
		// On an android's first frame, b.last is still null, so there is nothing to fade from.
		// Only the key is stored and the pose shows as computed.
		if (key != b.key) {
			if (b.last != null) {
				// A copy is needed because the capture at the end of this method writes into the
				// b.last array in place. Without the clone, from would change along with it.
				b.from = b.last.clone();
				b.start = now;
				// Uses the previous key and the new one. A later key change during a running blend
				// restarts it from whatever was last on screen.
				b.duration = blendTicks(b.key, key);
			}
			b.key = key;
		}
		if (b.from != null) {
			// Progress as a fraction of the duration. For example, with duration 5 and 2.5 ticks
			// elapsed, p = 0.5, ease gives 0.5, and w = 0.5, so each part sits halfway between the
			// old pose and the new one. A duration of 0 sets p to 1 at once, which is a snap.
			float p = b.duration <= 0 ? 1f : Mth.clamp((now - b.start) / b.duration, 0f, 1f);
			// Clearing from ends the blend, so later frames skip the loop until the next key
			// change.
			if (p >= 1f) b.from = null;
			else {
				float w = 1f - ease(p);
				for (int i = 0; i < parts.length; i++) {
					ModelPart part = parts[i];
					int o = i * 6;
					// Each channel moves from the freshly posed value toward the stored one by
					// weight w. At w = 1 the old pose shows fully, and at w = 0 the new pose is
					// untouched.
					part.x += (b.from[o] - part.x) * w;
					part.y += (b.from[o + 1] - part.y) * w;
					part.z += (b.from[o + 2] - part.z) * w;
					// Angle differences are turned into degrees, wrapped into -180..180 and turned
					// back. This way the blend takes the short way round. For example, from 3.1
					// rad with current -3.1 rad gives 6.2 rad = 355.2°, which wraps to -4.8°, so
					// the part nudges slightly instead of spinning a full turn. The same wrap
					// makes spin's end angle of -2π blend to 0 without turning back.
					part.xRot += Mth.wrapDegrees((b.from[o + 3] - part.xRot) * 57.295776f) * 0.017453292f * w;
					part.yRot += Mth.wrapDegrees((b.from[o + 4] - part.yRot) * 57.295776f) * 0.017453292f * w;
					part.zRot += Mth.wrapDegrees((b.from[o + 5] - part.zRot) * 57.295776f) * 0.017453292f * w;
				}
			}
		}
		// Runs only on the katana layer for katana androids. It receives the same in-tick fraction
		// that pose computed as partialTick.
		if (katanaRig != null && android instanceof KatanaAndroid samurai) {
			katanaRig.update(samurai, now - (float) android.tickCount);
		}
		// record the blended pose — what was on screen is where the next blend starts.
		float[] capture = b.last != null ? b.last : new float[parts.length * 6];
		for (int i = 0; i < parts.length; i++) {
			ModelPart part = parts[i];
			int o = i * 6;
			capture[o] = part.x;
			capture[o + 1] = part.y;
			capture[o + 2] = part.z;
			capture[o + 3] = part.xRot;
			capture[o + 4] = part.yRot;
			capture[o + 5] = part.zRot;
		}
		b.last = capture;
	}

	private static boolean axeOneHanded(RuinAndroid a) {
		// A 600-tick cycle offset per entity by id × 977, so androids do not change grip together.
		// The first 240 ticks of each cycle carry one-handed. For example, id 1 at tick 0 gives
		// 977 mod 600 = 377 (two-handed), and at tick 300 gives 77 (one-handed). floorMod keeps
		// the result in 0..599 even if the sum is negative. Held decor forces one-handed.
		return a.showsHeldDecor() || Math.floorMod(a.tickCount + a.getId() * 977, 600) < 240;
	}

	private void pose(
		RuinAndroid android, float limbSwing, float limbSwingAmount,
		float ageInTicks, float netHeadYaw, float headPitch
	) {
		// Every part returns to its layer pose first. That lets the code below either add to the
		// initial values (+=, as the skirt does to keep its flare) or overwrite them (=, as the
		// legs do).
		root.getAllParts().forEach(ModelPart::resetPose);

		// Any item in the chest slot shows both plates. renderArmor draws only these two parts.
		boolean plated = !android.getItemBySlot(EquipmentSlot.CHEST).isEmpty();
		armorChest.visible = plated;
		armorPad.visible = plated;
		// The backpack and straps show together, and the thrusters show only when they are hidden.
		boolean hasBackpack = android.hasBackpack();
		backpack.visible = hasBackpack;
		strapL.visible = hasBackpack;
		strapR.visible = hasBackpack;
		thrusterL.visible = !hasBackpack;
		thrusterR.visible = !hasBackpack;
		// these hats hide the ahoge.
		ahoge.visible = !(android.decor(0).getItem() instanceof AndroidAccessoryItem accessory
				&& (accessory.style().equals("beret") || accessory.style().equals("witch_hat")
				|| accessory.style().equals("straw_hat")));
		// One battery shows at a charge count of 1 and both at 2 or more. Neither shows on the
		// spark layer.
		int dorsalBattery = android.batteries();
		batteryL.visible = dorsalBattery >= 1 && sparkUnit == null;
		batteryR.visible = dorsalBattery >= 2 && sparkUnit == null;
		// a stowed weapon hides its grips.
		boolean drawn = !android.weaponStowed();
		// Null entries are skipped, so on any layer only the grips that exist are toggled.
		for (ModelPart weapon : new ModelPart[] {
			whipHandle, hilt, axeGrip, daggerGrip, gunGrip, katanaGrip,
			katanaGripL
		}) {
			if (weapon != null) weapon.visible = drawn;
		}

		// partial tick within the current game tick.
		float partialTick = ageInTicks - android.tickCount;
		// p selects the pose below. t is how long the android has been in that state, measured
		// with this frame's partial tick.
		int p = android.state();
		float t = android.stateTime(partialTick);

		// The walk amount is capped at 1 and is zero while the android is still printing, which
		// keeps it still during the print.
		float swing = android.printed() ? Math.min(1f, limbSwingAmount) : 0f;
		// The walk phase. The legs use cos and cos + π, so they always swing in opposite
		// directions, with up to 0.9 rad at full swing.
		float walk = limbSwing * 0.6662f;
		legL.xRot = Mth.cos(walk) * 0.9f * swing;
		legR.xRot = Mth.cos(walk + (float) Math.PI) * 0.9f * swing;
		// max(0, …) only lets knees bend backward. The 0.6 phase offset lifts each shin a little
		// after its thigh.
		shinL.xRot = Math.max(0f, Mth.sin(walk + 0.6f)) * 0.8f * swing;
		shinR.xRot = Math.max(0f, Mth.sin(walk + (float) Math.PI + 0.6f)) * 0.8f * swing;
		// The arms counter-swing: the left moves with the right leg's phase at 0.55 rad, and the
		// right arm swings only 0.25 rad.
		armL.xRot = Mth.cos(walk + (float) Math.PI) * 0.55f * swing;
		armR.xRot = Mth.cos(walk) * 0.25f * swing;
		// Idle elbow bends. The left one deepens with walking, and the right one is fixed at -0.3.
		forearmL.xRot = -0.15f - 0.2f * swing;
		forearmR.xRot = -0.3f;

		// walking
		hips.y += Math.abs(Mth.sin(walk)) * -0.4f * swing;
		// A slight forward lean while walking, plus a slow breathing sway of ±0.02 rad.
		torso.xRot = 0.04f * swing + Mth.sin(ageInTicks * 0.08f) * 0.02f;
		// the head follows the look direction.
		head.yRot = netHeadYaw * Mth.DEG_TO_RAD;
		// Head pitch and yaw arrive in degrees and are converted to radians. pistolAim and
		// sparkArc later read head.xRot to aim the arms.
		head.xRot = headPitch * Mth.DEG_TO_RAD;
		// A constant small head tilt plus a slow ±0.03 rad bob.
		head.zRot = 0.06f + Mth.sin(ageInTicks * 0.05f) * 0.03f;

		// the skirt swings with the walk and sways gently.
		float sway = Mth.sin(ageInTicks * 0.2f);
		// Front and back panels swing in opposite directions with each step, and the side panels
		// spread apart.
		skirtFront.xRot += -0.22f * swing - 0.03f * sway;
		skirtBack.xRot += 0.3f * swing + 0.03f * sway;
		skirtLeft.zRot += -0.08f * swing;
		skirtRight.zRot += 0.08f * swing;
		skirtTail.xRot += 0.35f * swing + 0.04f * sway;

		// hair follows the walk.
		ponytail.zRot += (Mth.sin(ageInTicks * 0.09f) * 0.07f - 0.1f * swing) * hairSide;
		// Ponytail pitch follows the walk plus its own slow sway. Its roll, on the line above, is
		// multiplied by hairSide.
		ponytail.xRot += 0.4f * swing + Mth.sin(ageInTicks * 0.07f) * 0.05f;
		backHair.xRot += 0.25f * swing;
		sideLockL.xRot += -0.1f * swing;
		sideLockR.xRot += -0.1f * swing;
		// The ahoge wobbles on its own, faster than the head bob.
		ahoge.zRot += Mth.sin(ageInTicks * 0.15f) * 0.08f;

		// The early return skips the state switch, the rail lean, the gesture overlay, napping and
		// the held-decor pose, so a printing android shows only this slump on top of the reset
		// pose.
		if (!android.printed()) {
			// mid-print: head down, arms hanging.
			head.xRot = 0.25f;
			armL.zRot = -0.2f;
			armR.zRot = 0.25f;
			return;
		}

		// Several states share one method: 12, 16, 37 and 46 all slash with different lengths and
		// weights; 52 and 65 both backstep; and 4 and 91 both rest. States not listed fall to the
		// default idle branch.
		switch (p) {
			case 1 -> lowPower();
			case 2 -> charging(t, ageInTicks);
			case 3 -> solar(t, ageInTicks);
			case 4, 91 -> resting(t, ageInTicks);
			case 7 -> solarFold(t, ageInTicks);
			case 8 -> crafting(ageInTicks);
			case 9 -> mining(ageInTicks);
			case 10 -> dashWindup(t, ageInTicks);
			case 11 -> dash();
			// State 12 cuts over 4 ticks at full weight. 16 and 37 cut over 3 ticks at 0.6, so
			// only 60% of the slash pose blends in.
			case 12 -> slash(t, 4f, 1f);
			case 13 -> spinWindup(t);
			case 14 -> spin(t);
			case 15 -> cast(t);
			case 16 -> slash(t, 3f, 0.6f);
			case 20 -> lashWindup(t);
			case 21 -> lash(t, 1f);
			case 22 -> bind(t);
			case 23 -> slamWindup(t, ageInTicks);
			case 24 -> slam(t);
			case 25 -> crack(t);
			case 30 -> thrustWindup(t);
			case 31 -> thrust(t);
			case 32 -> sweepWindup(t);
			case 33 -> sweep(t, 2f);
			case 34 -> guard(t, ageInTicks);
			case 35 -> sweep(t, 1.5f);
			case 36 -> wave(t);
			case 37 -> slash(t, 3f, 0.6f);
			case 40 -> cleaveWindup(t);
			case 41 -> cleave(t);
			// The raise comes in over 8 ticks. leap reuses the same method with a 3-tick ramp.
			case 42 -> axeRaise(ease(t / 8f), ageInTicks);
			case 43 -> axeSlam(t);
			case 44 -> leapWindup(t, ageInTicks);
			case 45 -> leap(t, ageInTicks);
			// A lighter slash, with the axe grip pitched to -0.5 and then released from tick 3 to
			// 7.
			case 46 -> {
				slash(t, 3f, 0.75f);
				grip(1f - ease((t - 3f) / 4f), -0.5f);
			}
			case 50 -> deploy(t);
			case 51 -> stab(t);
			case 52 -> backstep(t);
			// Recoil fades linearly over 4 ticks. For example, shotFlash 4 at partial 0 gives 1,
			// and shotFlash 2 gives 0.5. Non-gunners get 0.
			case 60 -> pistolAim(t, android instanceof GunnerAndroid gunner
					? Mth.clamp((gunner.shotFlash() - partialTick) / 4f, 0f, 1f)
					: 0f); // recoil fading over the ticks after a shot
			// 61 brings the hold in over 8 ticks. 62 holds fully while the charge builds over 26
			// ticks. 63 fires. 64 releases the hold from t 7.5 to 12.
			case 61 -> railHold(ease(t / 8f), ageInTicks, 0f);
			case 62 -> railHold(1f, ageInTicks, Mth.clamp(t / 26f, 0f, 1f));
			case 63 -> railFire(t, ageInTicks);
			case 64 -> railHold(1f - ease((t - 7.5f) / 4.5f), ageInTicks, 0f);
			case 65 -> backstep(t);
			case 70 -> katanaDraw(t);
			case 71 -> katanaSheathe(t);
			case 72 -> katanaCut(t);
			case 73 -> katanaReturnCut(t);
			case 74 -> katanaStep(t);
			case 75 -> iaiStance(t, ageInTicks);
			case 76 -> iaiFlash(t, ageInTicks);
			case 77 -> zanshin(t, ageInTicks);
			case 78 -> victorySalute(t);
			case 79 -> iaiVictory(t, ageInTicks);
			case 80 -> maintainKatana(t);
			case 90 -> sittingOnChair(t, ageInTicks);
			case 92 -> tending(t, ageInTicks);
			case 93 -> sweeping(ageInTicks);
			case 94 -> floatingRest(t, ageInTicks);
			case 95 -> seabedRest(t, ageInTicks);
			case 100 -> sparkArc(t);
			case 101 -> sparkPalm(t);
			case 102 -> sparkField(t);
			case 103 -> tenraiCharge(t, ageInTicks);
			case 104 -> tenraiStrike(t, ageInTicks);
			case 105 -> sparkPlay(t, ageInTicks);
			// With no special state, the idle overlays below stack. The axe carry comes first,
			// then deployed bits, the drawn katana guard, and the hilt and whip arm lifts.
			default -> {
				// One-handed carry only lifts the right arm a little. The two-handed carry that
				// follows overwrites both arms and the grip with fixed angles.
				if (axeGrip != null && axeOneHanded(android)) {
					armR.xRot -= 0.15f; // one-handed carry
				} else if (axeGrip != null) {
					armR.xRot = -0.5f;
					forearmR.xRot = -0.5f;
					axeGrip.setRotation(-0.626f, 2.449f, 0.330f);
					armL.setRotation(-0.658f, 0.723f, 0.392f);
					forearmL.xRot = -0.351f;
				}
				// The 0.8 weight keeps 20% of the walk's arm swing, so the reaching arm still
				// moves a little while walking.
				if (android instanceof BitAndroid bit && bit.deployed() > 0) {
					// the left arm reaches out while bits are deployed.
					armL.xRot = Mth.lerp(0.8f, armL.xRot, -1.35f);
					armL.zRot = -0.25f;
					forearmL.xRot = -0.1f;
					head.zRot -= 0.04f;
				}
				// The guard needs both katanaGrip and a drawn, unstowed blade. The grip check
				// keeps katanaGuard from touching a null part on other layers.
				if (katanaGrip != null && android instanceof KatanaAndroid samurai
						&& samurai.drawn() && !android.weaponStowed()) {
					// drawn idle: guard stance.
					katanaGuard(1f);
				}
				// Hilt and whip carriers lift the right arm relative to the walk swing and set a
				// fixed elbow bend.
				if (hilt != null) { armR.xRot -= 0.3f; forearmR.xRot = -0.5f; }
				if (whipHandle != null) { armR.xRot -= 0.35f; forearmR.xRot = -0.45f; }
			}
		}

		// Runs after the state pose so the lean adds on top of the rail hold, but only for gunners
		// while the rail is out.
		if (android instanceof GunnerAndroid gunner && GunnerAndroid.railOut(p)) {
			// lean the torso along the rail's aim, head counter-tilted to keep the gaze level.
			Vec3 dir = gunner.railTo().subtract(gunner.railFrom());
			// The lean comes in from t 8 to 16 in state 61 and goes out from t 7 to 10 in state
			// 64. Every other rail state leans fully.
			float k = switch (p) {
				case 61 -> ease((t - 8f) / 8f);
				case 64 -> 1f - ease((t - 7f) / 3f);
				default -> 1f;
			};
			// The negated elevation of the aim, clamped to ±0.85 rad. For example, an aim 45°
			// upward gives about -0.785, inside the clamp. The head gets the opposite amount, so
			// its net pitch stays as before.
			float pitch = Mth.clamp((float) -Math.atan2(dir.y, dir.horizontalDistance()), -0.85f, 0.85f) * k;
			torso.xRot += pitch;
			head.xRot -= pitch;
		}

		// gestures are overlaid except in states that own the arms.
		if (p == 78 || p == 79 || p == 80 || android instanceof GunnerAndroid && GunnerAndroid.combat(p)
				|| SparkAndroid.combat(p)) {
			// no gesture overlay
		} else {
			// Skipped in states 78–80 and in gunner or spark combat states, where the arms are
			// already fully posed.
			gestureOverlay(android, partialTick);
		}

		// napping: head drooped, breathing.
		if (android.napping()) {
			// Napping overwrites the head after the gesture overlay, so a gesture cannot lift a
			// sleeping head. Yaw is zeroed so the look direction is ignored.
			float breathe = Mth.sin(ageInTicks * 0.06f);
			head.xRot = 0.6f + breathe * 0.04f;
			head.zRot = 0.25f;
			head.yRot = 0f;
			torso.xRot += 0.08f + breathe * 0.02f;
		}

		// holding decor: the left arm raised to hold it.
		if (android.showsHeldDecor()) {
			// Runs last, so holding decor overrides any gesture on the left arm. The 0.8 weight
			// keeps a fifth of the earlier arm angle.
			armL.xRot = Mth.lerp(0.8f, armL.xRot, -0.35f);
			armL.zRot = -0.1f;
			forearmL.xRot = -1.2f;
		}

	}

	/** Gesture overlays: 1 wave, 2 nod, 3 raised arm; 20 reload, 21 twirl, 22 inspection. */
	private void gestureOverlay(RuinAndroid android, float partialTick) {
		// Kind 0 means no gesture and leaves the pose untouched.
		int kind = android.gesture();
		if (kind == 0) return;
		float t = android.gestureTime(partialTick);
		// A trapezoid over a 30-tick gesture: it ramps up over ticks 0–5, holds at 1, and ramps
		// down over ticks 25–30. It is then smoothed with the same curve as ease. For example, t =
		// 2.5 gives fade 0.5 and k 0.5.
		float fade = Mth.clamp(Math.min(t / 5f, (30f - t) / 5f), 0f, 1f);
		float k = fade * fade * (3f - 2f * fade);
		if (kind == 1) { // wave
			armL.xRot = Mth.lerp(k, armL.xRot, -0.3f);
			armL.zRot = Mth.lerp(k, armL.zRot, -2.5f + Mth.sin(t * 0.7f) * 0.35f);
			forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.35f);
			head.zRot += 0.08f * k;
		} else if (kind == 2) { // nod
			// One sine bump across the 30 ticks, peaking at t 15. It ignores k and adds directly
			// to head and torso pitch.
			float d = Math.max(0f, Mth.sin(t / 30f * (float) Math.PI));
			head.xRot += 0.45f * d;
			torso.xRot += 0.12f * d;
		} else if (kind == 3) {
			armR.xRot = Mth.lerp(k, armR.xRot, -0.7f + Mth.sin(t * 0.5f) * 0.15f);
			armR.zRot = Mth.lerp(k, armR.zRot, 0.35f);
			forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.9f + Mth.sin(t * 0.8f) * 0.2f);
			head.zRot += 0.1f * k * Mth.sin(t * 0.3f);
		} else if (android.state() == 0) {
			if (kind == 22 && android instanceof GunnerAndroid) {
				// The inspection reuses the reload pose frozen at t 11 and weighted by its own
				// envelope. magazineOut then adds the head tilt and forearm turn for the magazine
				// part.
				reload(11f, inspectionPose(t));
				head.zRot += 0.14f * magazineOut(t);
				forearmL.xRot += 0.18f * magazineOut(t);
			} else if (kind == 20) reload(t, k); // reload
			else if (kind == 21) twirl(t, k); // weapon twirl
		}
	}

	/** In-and-out envelope for the pistol inspection pose. */
	static float inspectionPose(float age) {
		// Rises from age 6 to 15 and falls from 50 to 62, so the pose is fully held from 15 to 50.
		return ease((age - 6f) / 9f) * (1f - ease((age - 50f) / 12f));
	}

	/** In-and-out envelope for the magazine-out part of the inspection. */
	static float magazineOut(float age) {
		// Rises from age 17 to 26 and falls from 40 to 49, inside the inspection's hold window.
		return ease((age - 17f) / 9f) * (1f - ease((age - 40f) / 9f));
	}

	/** Reload: weapon brought in, the left hand reaches over and pushes the magazine in. */
	private void reload(float t, float k) {
		// The push is a single sine bump while (t - 11)/4 runs 0 to 1, that is from t 11 to 15,
		// peaking at t 13.
		float insert = Math.max(0f, Mth.sin(Mth.clamp((t - 13f + 2f) / 4f, 0f, 1f) * (float) Math.PI));
		armR.xRot = Mth.lerp(k, armR.xRot, -0.5f);
		armR.yRot = Mth.lerp(k, armR.yRot, -0.1f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.05f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -1.1f);
		// The left hand reaches in over ticks 4–9 and leaves over ticks 16–21, scaled by the
		// gesture fade k.
		float reach = k * ease((t - 4f) / 5f) * (1f - ease((t - 16f) / 5f));
		armL.xRot = Mth.lerp(reach, armL.xRot, -0.75f + 0.2f * insert);
		armL.yRot = Mth.lerp(reach, armL.yRot, 0.55f);
		armL.zRot = Mth.lerp(reach, armL.zRot, 0.05f);
		forearmL.xRot = Mth.lerp(reach, forearmL.xRot, -0.95f + 0.15f * insert);
		head.xRot += 0.35f * k;
		head.yRot -= 0.2f * k;
	}

	/** Weapon twirl: the arm swings out, then the forearm lifts to catch it. */
	private void twirl(float t, float k) {
		// The catch happens from tick 13 to 18. Each right-arm channel moves from the swing-out
		// angles to the catch angles, and k blends the whole result.
		float catchArm = ease((t - 13f) / 5f);
		armR.xRot = Mth.lerp(k, armR.xRot, Mth.lerp(catchArm, -0.7f, -0.15f));
		armR.yRot = Mth.lerp(k, armR.yRot, Mth.lerp(catchArm, -0.2f, 0.15f));
		armR.zRot = Mth.lerp(k, armR.zRot, Mth.lerp(catchArm, 0.3f, 0.55f));
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, Mth.lerp(catchArm, -0.55f, -1.6f));
		// head tilts with the catch; the ahoge flicks, then settles.
		float vigor = k * catchArm;
		head.zRot += 0.22f * vigor;
		head.xRot -= 0.05f * vigor;
		torso.zRot += 0.04f * vigor;
		// After tick 13, a sine flick whose size drops linearly to zero over 10 ticks. Before tick
		// 13 it is 0.
		float flick = t > 13f ? Mth.sin((t - 13f) * 0.9f) * Math.max(0f, 1f - (t - 13f) / 10f) : 0f;
		ahoge.zRot += 0.35f * flick * k;
		ahoge.xRot -= 0.15f * Math.abs(flick) * k;
	}

	/** Arm drawn back, body loading — the thrust coiling before release. */
	private void thrustWindup(float t) {
		// A 6-tick coil. Legs and the left arm are set outright instead of blended, so the walk
		// cycle is dropped while winding up.
		float k = ease(t / 6f);
		armR.xRot = Mth.lerp(k, armR.xRot, 0.55f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.2f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -1.45f);
		torso.yRot += 0.5f * k;
		hips.y += 1.6f * k;
		legL.xRot = -0.6f * k;
		shinL.xRot = 0.8f * k;
		legR.xRot = 0.4f * k;
		shinR.xRot = 0.7f * k;
		armL.xRot = -1.35f * k; // off-hand forward
		armL.zRot = -0.08f + 0.25f * k;
		forearmL.xRot = -0.1f * k;
		head.yRot -= 0.3f * k;
	}

	/** The lunge: the arm shoots forward on the turning body, hips drive in. */
	private void thrust(float t) {
		// The arm commits over 2 ticks and holds fully until tick 4, then hold fades to 0 by tick
		// 8. stab replays this for its first 6 ticks.
		float commit = easeOut(t / 2f);
		float hold = 1f - ease((t - 4f) / 4f);
		armR.xRot = Mth.lerp(hold, armR.xRot, Mth.lerp(commit, 0.55f, -1.5f));
		armR.zRot = Mth.lerp(hold, armR.zRot, 0.05f);
		forearmR.xRot = Mth.lerp(hold, forearmR.xRot, Mth.lerp(commit, -1.45f, -0.05f));
		// Torso yaw unwinds from the windup's 0.5 to -0.35 as the thrust commits, so the two poses
		// meet at the handover.
		torso.yRot += Mth.lerp(commit, 0.5f, -0.35f) * hold;
		torso.xRot += 0.4f * commit * hold;
		hips.y += 2f * hold;
		legL.xRot = Mth.lerp(hold, legL.xRot, -1.05f);
		shinL.xRot = Mth.lerp(hold, shinL.xRot, 0.7f);
		legR.xRot = Mth.lerp(hold, legR.xRot, 0.85f);
		shinR.xRot = Mth.lerp(hold, shinR.xRot, 0.3f);
		armL.xRot = Mth.lerp(hold, armL.xRot, 0.5f); // off-hand sweeps back for balance
		armL.zRot = Mth.lerp(hold, armL.zRot, -0.6f);
		backHair.xRot += 0.5f * commit * hold; // trailing behind the rush
		ponytail.xRot += 0.6f * commit * hold;
		skirtBack.xRot += 0.5f * commit * hold;
		skirtTail.xRot += 0.5f * commit * hold;
	}

	/** Wide swing sideways — the body winds, then unwinds through the cut. */
	private void sweepWindup(float t) {
		// Right arm yaw is set, not blended, and sweep starts its cut from the same 1.3 rad.
		float k = ease(t / 6f);
		armR.xRot = Mth.lerp(k, armR.xRot, -1.45f);
		armR.yRot = 1.3f * k;
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.2f);
		torso.yRot += 0.6f * k;
		hips.y += 1f * k;
		armL.zRot = -0.08f - 0.6f * k; // off-hand flung out for balance
		legL.xRot = -0.4f * k;
		legR.xRot = 0.35f * k;
	}

	private void sweep(float t, float len) {
		// The cut runs over len ticks. back stays at 1 until len + 2 and then fades over 4 ticks.
		// For example, len 2 holds until tick 4 and is gone by tick 8. States 33 and 35 pass 2 and
		// 1.5.
		float cut = easeOut(t / len);
		float back = 1f - ease((t - len - 2f) / 4f);
		armR.xRot = Mth.lerp(back, armR.xRot, -1.45f);
		armR.yRot = Mth.lerp(cut, 1.3f, -1.15f) * back;
		forearmR.xRot = Mth.lerp(back, forearmR.xRot, -0.1f);
		torso.yRot += Mth.lerp(cut, 0.6f, -0.75f) * back;
		hips.yRot += Mth.lerp(cut, 0.2f, -0.25f) * back;
		hips.y += 1.2f * back;
		legL.xRot = Mth.lerp(back, legL.xRot, -0.55f);
		shinL.xRot = Mth.lerp(back, shinL.xRot, 0.5f);
		legR.xRot = Mth.lerp(back, legR.xRot, 0.5f);
		armL.zRot = Mth.lerp(back, armL.zRot, -0.8f);
		// The ponytail whip is scaled by hairSide so it flies outward on either mirrored layer.
		ponytail.zRot -= 0.6f * cut * back * hairSide; // the ponytail whips around
		skirtTail.zRot += 0.5f * cut * back;
		skirtLeft.zRot -= 0.3f * cut * back;
	}

	/** Guard: both arms brought across the body, braced low. */
	private void guard(float t, float age) {
		// The guard comes in over 4 ticks. Its hip bob uses age rather than t, so it keeps
		// bouncing for as long as the state lasts.
		float k = ease(t / 4f);
		armR.xRot = Mth.lerp(k, armR.xRot, -0.6f);
		armR.zRot = Mth.lerp(k, armR.zRot, -0.35f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.97f);
		armL.xRot = Mth.lerp(k, armL.xRot, -0.95f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.45f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.7f);
		hips.y += 1.3f * k + Mth.sin(age * 0.3f) * 0.15f * k;
		legL.xRot = -0.35f * k;
		shinL.xRot = 0.6f * k;
		legR.xRot = 0.3f * k;
		shinR.xRot = 0.6f * k;
		torso.xRot += 0.1f * k; // leaning into it
	}

	/** Wave cast: arm raised overhead, then swept forward and down. */
	private void wave(float t) {
		// Up to tick 6 the arm rises. After that, the release snaps down over 2 ticks and the
		// whole pose fades from tick 10 to 14. The split keeps the two halves from running at
		// once.
		if (t < 6f) {
			float k = ease(t / 5f);
			armR.xRot = Mth.lerp(k, armR.xRot, -2.8f);
			armR.zRot = Mth.lerp(k, armR.zRot, 0.4f);
			forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.3f);
			torso.xRot -= 0.15f * k;
			armL.xRot = -0.6f * k;
		} else {
			float release = easeOut((t - 6f) / 2f);
			float down = 1f - ease((t - 10f) / 4f);
			armR.xRot = Mth.lerp(down, armR.xRot, Mth.lerp(release, -2.8f, -0.6f));
			armR.zRot = Mth.lerp(down, armR.zRot, Mth.lerp(release, 0.4f, -0.3f));
			forearmR.xRot = Mth.lerp(down, forearmR.xRot, -0.2f);
			torso.xRot += 0.35f * release * down;
			torso.yRot -= 0.3f * release * down;
			hips.y += 1.5f * release * down;
			legL.xRot = Mth.lerp(down, legL.xRot, -0.7f);
			shinL.xRot = Mth.lerp(down, shinL.xRot, 0.7f);
			legR.xRot = Mth.lerp(down, legR.xRot, 0.5f);
			backHair.xRot += 0.3f * release * down;
		}
	}

	/** Pitches the axe grip toward {@code pitch}, if there is one. */
	private void grip(float k, float pitch) {
		// Does nothing on layers without an axe grip, so slash states shared with other variants
		// can call it.
		if (axeGrip != null) axeGrip.xRot = Mth.lerp(k, axeGrip.xRot, pitch);
	}

	/** Axe cleave windup: both arms wound to one side, the body turned into it. */
	private void cleaveWindup(float t) {
		// An 8-tick windup that turns torso, arms and head together. cleave's cut starts from
		// these same yaw values: 1.45, 0.9 and 0.8.
		float k = ease(t / 8f);
		grip(k, -0.15f);
		armR.xRot = Mth.lerp(k, armR.xRot, -1.3f);
		armR.yRot = 1.45f * k;
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.35f);
		armL.xRot = Mth.lerp(k, armL.xRot, -1.2f);
		armL.yRot = 0.9f * k;
		armL.zRot = Mth.lerp(k, armL.zRot, 0.5f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.5f);
		torso.yRot += 0.8f * k; // the whole body loads into the turn
		hips.y += 1.6f * k;
		legL.xRot = -0.55f * k;
		shinL.xRot = 0.6f * k;
		legR.xRot = 0.45f * k;
		shinR.xRot = 0.5f * k;
		head.yRot -= 0.5f * k;
	}

	private void cleave(float t) {
		// The cut completes in 2.5 ticks and recover fades the pose out from tick 5 to 9. The grip
		// goes back toward -0.15 only as long as recover holds.
		float cut = easeOut(t / 2.5f);
		float recover = 1f - ease((t - 5f) / 4f);
		grip(recover, -0.15f);
		armR.xRot = Mth.lerp(recover, armR.xRot, -1.35f);
		armR.yRot = Mth.lerp(cut, 1.45f, -1.2f) * recover;
		forearmR.xRot = Mth.lerp(recover, forearmR.xRot, -0.2f);
		armL.xRot = Mth.lerp(recover, armL.xRot, -1.25f);
		armL.yRot = Mth.lerp(cut, 0.9f, -1.3f) * recover;
		armL.zRot = Mth.lerp(recover, armL.zRot, 0.3f);
		forearmL.xRot = Mth.lerp(recover, forearmL.xRot, -0.3f);
		torso.yRot += Mth.lerp(cut, 0.8f, -0.9f) * recover;
		hips.yRot += Mth.lerp(cut, 0.25f, -0.35f) * recover;
		hips.y += 1.6f * recover;
		legL.xRot = Mth.lerp(recover, legL.xRot, -0.65f);
		shinL.xRot = Mth.lerp(recover, shinL.xRot, 0.6f);
		legR.xRot = Mth.lerp(recover, legR.xRot, 0.55f);
		shinR.xRot = Mth.lerp(recover, shinR.xRot, 0.4f);
		ponytail.zRot -= 0.8f * cut * recover * hairSide;
		backHair.xRot += 0.3f * cut * recover;
		skirtTail.zRot += 0.6f * cut * recover;
		skirtLeft.zRot -= 0.35f * cut * recover;
	}

	/** The overhead raise before the slam: both arms lifted high. */
	private void axeRaise(float k, float age) {
		// A small tremor of ±0.02 rad on each arm, in opposite directions, scaled by k. It shows
		// only while the axe is held up.
		float brace = Mth.sin(age * 1.9f) * 0.02f * k;
		armR.xRot = Mth.lerp(k, armR.xRot, -2.95f + brace);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.3f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.35f);
		armL.xRot = Mth.lerp(k, armL.xRot, -2.95f - brace);
		armL.zRot = Mth.lerp(k, armL.zRot, -0.3f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.35f); // hands together on the shaft
		torso.xRot -= 0.2f * k;
		head.xRot -= 0.15f * k;
		legL.xRot = -0.3f * k;
		legR.xRot = 0.3f * k;
	}

	/** The overhead slam: the body rides the blow down. */
	private void axeSlam(float t) {
		// The grip pitches from -2.3, its layer angle, to -0.45 as the blow lands in 2.5 ticks.
		// settle fades everything from tick 8 to 12.
		float driven = easeOut(t / 2.5f);
		float settle = 1f - ease((t - 8f) / 4f);
		grip(settle, Mth.lerp(driven, -2.3f, -0.45f));
		armR.xRot = Mth.lerp(settle, armR.xRot, Mth.lerp(driven, -2.95f, -0.75f));
		armR.zRot = Mth.lerp(settle, armR.zRot, Mth.lerp(driven, 0.3f, -0.25f));
		forearmR.xRot = Mth.lerp(settle, forearmR.xRot, -0.2f);
		armL.xRot = Mth.lerp(settle, armL.xRot, Mth.lerp(driven, -2.95f, -0.75f));
		armL.zRot = Mth.lerp(settle, armL.zRot, Mth.lerp(driven, -0.3f, 0.35f));
		forearmL.xRot = Mth.lerp(settle, forearmL.xRot, -0.2f);
		torso.xRot += 0.65f * driven * settle; // ridden down with the blade
		hips.y += 2.8f * driven * settle;
		legL.xRot = Mth.lerp(settle, legL.xRot, -1f * driven);
		shinL.xRot = Mth.lerp(settle, shinL.xRot, 1.2f * driven);
		legR.xRot = Mth.lerp(settle, legR.xRot, 0.45f * driven);
		shinR.xRot = Mth.lerp(settle, shinR.xRot, 1.1f * driven);
		backHair.xRot -= 0.3f * driven * settle;
		ponytail.xRot -= 0.6f * driven * settle;
		skirtBack.xRot += 0.4f * driven * settle;
		skirtFront.xRot -= 0.3f * driven * settle;
	}

	/** Crouch before the leap, arms drawn back. */
	private void leapWindup(float t, float age) {
		// A 6-tick crouch with a fast torso shiver driven by age. The grip pitches to 0.3 to hold
		// the axe back.
		float k = ease(t / 6f);
		grip(k, 0.3f);
		hips.y += 2.6f * k;
		torso.xRot += 0.45f * k;
		torso.zRot += Mth.sin(age * 2.2f) * 0.02f * k;
		head.xRot -= 0.4f * k;
		legL.xRot = -0.8f * k;
		shinL.xRot = 1.2f * k;
		legR.xRot = 0.3f * k;
		shinR.xRot = 1.1f * k;
		armR.xRot = 0.9f * k;
		armR.zRot = 0.12f + 0.3f * k;
		forearmR.xRot = -0.6f * k;
		armL.xRot = 0.5f * k;
		armL.zRot = -0.08f - 0.3f * k;
		skirtBack.xRot += 0.3f * k;
	}

	/** In the air: axe raised overhead, legs tucked. */
	private void leap(float t, float age) {
		// Reuses axeRaise with a 3-tick ramp, then overwrites the legs with fixed tucks and adds
		// fixed hair and skirt streaming.
		axeRaise(ease(t / 3f), age);
		legL.xRot = -0.9f;
		shinL.xRot = 1.1f;
		legR.xRot = 0.2f;
		shinR.xRot = 1.3f;
		backHair.xRot += 0.6f;
		ponytail.xRot += 0.7f;
		skirtBack.xRot += 0.5f;
		skirtFront.xRot -= 0.3f;
	}

	/** Bit deployment: the left arm reaches out. */
	private void deploy(float t) {
		// Comes in over 5 ticks and goes out from tick 10 to 13, so the reach lasts about 10
		// ticks.
		float k = ease(t / 5f) * (1f - ease((t - 10f) / 3f));
		armL.xRot = Mth.lerp(k, armL.xRot, -1.65f);
		armL.zRot = Mth.lerp(k, armL.zRot, -0.45f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, 0f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.45f);
		torso.xRot -= 0.12f * k;
		head.xRot -= 0.2f * k;
		backHair.xRot += 0.25f * k;
		ponytail.xRot += 0.3f * k;
	}

	/** Stab: a thrust, then a rising follow-up cut. */
	private void stab(float t) {
		// For the first 6 ticks, thrust replays at 0.9 speed with a 0.3-tick head start, so t 5
		// maps to thrust's t 4.8. The follow-up cut takes over at tick 6.
		if (t < 6f) {
			thrust(t * 0.9f + 0.3f);
			return;
		}
		float commit = easeOut((t - 6f) / 2.5f);
		float back = 1f - ease((t - 9f) / 3f);
		armR.xRot = Mth.lerp(back, armR.xRot, Mth.lerp(commit, -1.4f, -2.2f));
		// Right arm yaw sweeps from -0.6 to 0.7, back across the body from where the thrust ended.
		armR.yRot = Mth.lerp(commit, -0.6f, 0.7f) * back;
		forearmR.xRot = Mth.lerp(back, forearmR.xRot, -0.15f);
		torso.yRot += Mth.lerp(commit, -0.35f, 0.4f) * back;
		torso.xRot += 0.15f * back;
		hips.y += 1.2f * back;
		legL.xRot = Mth.lerp(back, legL.xRot, -0.7f);
		shinL.xRot = Mth.lerp(back, shinL.xRot, 0.6f);
		legR.xRot = Mth.lerp(back, legR.xRot, 0.6f);
		armL.zRot = Mth.lerp(back, armL.zRot, -0.6f);
		ponytail.zRot += 0.5f * commit * back * hairSide;
	}

	/** Backstep: body leans away, arms flung out, knees bent. */
	private void backstep(float t) {
		// In over 3 ticks, out from tick 8 to 12. Both states 52 and 65 use it.
		float k = ease(t / 3f) * (1f - ease((t - 8f) / 4f));
		torso.xRot -= 0.25f * k;
		head.xRot += 0.2f * k;
		armL.zRot = Mth.lerp(k, armL.zRot, -0.9f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.9f);
		armL.xRot = Mth.lerp(k, armL.xRot, -0.3f);
		armR.xRot = Mth.lerp(k, armR.xRot, -0.3f);
		legL.xRot = -0.5f * k;
		legR.xRot = -0.3f * k;
		shinL.xRot = 0.9f * k;
		shinR.xRot = 0.8f * k;
		skirtFront.xRot -= 0.5f * k;
		backHair.xRot -= 0.3f * k;
		ponytail.xRot -= 0.4f * k;
	}

	/**
	 * Two-handed pistol aim following the head's pitch; {@code shot} is the recoil, 1 right
	 * after a shot and fading.
	 */
	private void pistolAim(float t, float shot) {
		// Both arm pitches include head.xRot, set earlier from headPitch, so the gun tracks where
		// the android looks. shot adds up to 0.1 rad of kick to the arms and 0.12 to the forearms.
		float k = ease(t / 5f);
		float pitch = head.xRot; // the arms follow the head's aim
		armR.xRot = Mth.lerp(k, armR.xRot, -1.642f + pitch - 0.1f * shot);
		armR.yRot = Mth.lerp(k, armR.yRot, -0.362f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.155f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.273f - 0.12f * shot);
		if (gunGrip != null) {
			gunGrip.xRot = Mth.lerp(k, gunGrip.xRot, 0.321f);
			gunGrip.yRot = Mth.lerp(k, gunGrip.yRot, 0.027f);
			gunGrip.zRot = Mth.lerp(k, gunGrip.zRot, 0.391f);
		}
		armL.xRot = Mth.lerp(k, armL.xRot, -1.381f + pitch - 0.1f * shot);
		armL.yRot = Mth.lerp(k, armL.yRot, 0.426f);
		armL.zRot = Mth.lerp(k, armL.zRot, -0.086f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.59f - 0.12f * shot);
		torso.xRot += 0.07f * k;
		hips.y += 0.4f * k;
		legL.xRot = Mth.lerp(k, legL.xRot, -0.3f);
		shinL.xRot = Mth.lerp(k, shinL.xRot, 0.25f);
		legR.xRot = Mth.lerp(k, legR.xRot, 0.22f);
		shinR.xRot = Mth.lerp(k, shinR.xRot, 0.15f);
	}

	/**
	 * Braced rail-gun hold, blended in by {@code k}; {@code charge} adds a tremor to the
	 * forearms and flares the hair.
	 */
	private void railHold(float k, float age, float charge) {
		// The tremor is ±0.012 rad at full charge and zero when charge is 0. It is applied in the
		// same direction to both forearms.
		float tremor = Mth.sin(age * 2.3f) * 0.012f * charge;
		armR.xRot = Mth.lerp(k, armR.xRot, 0.051f);
		armR.yRot = Mth.lerp(k, armR.yRot, -0.372f);
		armR.zRot = Mth.lerp(k, armR.zRot, -0.397f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -1.955f + tremor);
		if (gunGrip != null) {
			gunGrip.xRot = Mth.lerp(k, gunGrip.xRot, 0.494f);
			gunGrip.yRot = Mth.lerp(k, gunGrip.yRot, -0.408f);
			gunGrip.zRot = Mth.lerp(k, gunGrip.zRot, -0.006f);
		}
		armL.xRot = Mth.lerp(k, armL.xRot, -0.940f);
		armL.yRot = Mth.lerp(k, armL.yRot, 0.372f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.568f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.203f + tremor);
		torso.yRot += 0.219f * k;
		head.yRot -= 0.219f * k;
		hips.y += 0.6f * k;
		hairFlare(charge, age);
		legL.xRot = Mth.lerp(k, legL.xRot, -0.35f);
		legR.xRot = Mth.lerp(k, legR.xRot, 0.30f);
		// Only the left shin is bent for the braced stance. The right shin keeps whatever the walk
		// cycle gave it.
		shinL.xRot = Mth.lerp(k, shinL.xRot, 0.30f);
	}

	/** Spark arc: right arm raised along the head's aim, with a small kick mid-cast. */
	private void sparkArc(float t) {
		// The raise comes in over 3 ticks and goes out over t 8–12.
		// charge is a triangle: 0 before t 2, 1 at t 4, 0 again after t 6.
		float raise = ease(t / 3f) * (1f - ease((t - 8f) / 4f));
		float charge = Mth.clamp(1f - Math.abs(t - 4f) / 2f, 0f, 1f);
		// Pitch is read from the head so the raised arm aims along the look direction.
		float pitch = head.xRot;
		armR.xRot = Mth.lerp(raise, armR.xRot, -1.550f + pitch - 0.15f * charge);
		armR.yRot = Mth.lerp(raise, armR.yRot, -0.120f);
		forearmR.xRot = Mth.lerp(raise, forearmR.xRot, -0.050f);
		armL.xRot = Mth.lerp(raise, armL.xRot, 0.350f);
		armL.zRot = Mth.lerp(raise, armL.zRot, -0.250f);
		forearmL.xRot = Mth.lerp(raise, forearmL.xRot, -0.600f);
		torso.yRot += 0.18f * raise;
		head.yRot -= 0.18f * raise;
		legL.xRot = Mth.lerp(raise, legL.xRot, -0.25f);
		legR.xRot = Mth.lerp(raise, legR.xRot, 0.20f);
	}

	/** Palm cast: left hand pushed forward, the body turned into it. */
	private void sparkPalm(float t) {
		// In over 4 ticks and out from tick 8 to 12. The torso turns one way and the head the
		// opposite way by the same 0.30.
		float cast = ease(t / 4f) * (1f - ease((t - 8f) / 4f));
		armL.xRot = Mth.lerp(cast, armL.xRot, -1.500f);
		armL.yRot = Mth.lerp(cast, armL.yRot, 0.150f);
		forearmL.xRot = Mth.lerp(cast, forearmL.xRot, 0.000f);
		armR.xRot = Mth.lerp(cast, armR.xRot, 0.400f);
		forearmR.xRot = Mth.lerp(cast, forearmR.xRot, -0.900f);
		torso.yRot -= 0.30f * cast;
		torso.xRot += 0.12f * cast;
		head.yRot += 0.30f * cast; // eyes stay on the target
		legL.xRot = Mth.lerp(cast, legL.xRot, -0.55f);
		shinL.xRot = Mth.lerp(cast, shinL.xRot, 0.30f);
		legR.xRot = Mth.lerp(cast, legR.xRot, 0.35f);
		hips.y += 0.6f * cast;
	}

	/** Lightning field: deep crouch with the body pitched forward. */
	private void sparkField(float t) {
		// The crouch sets in over 5 ticks and releases from tick 10 to 14. Torso pitch is blended
		// outright toward 1.29 rad instead of added.
		float set = ease(t / 5f) * (1f - ease((t - 10f) / 4f));
		torso.xRot = Mth.lerp(set, torso.xRot, 1.290f);
		head.xRot -= 0.88f * set;
		armR.xRot = Mth.lerp(set, armR.xRot, -1.240f);
		armR.zRot = Mth.lerp(set, armR.zRot, 0.070f);
		forearmR.xRot = Mth.lerp(set, forearmR.xRot, -0.080f);
		armL.xRot = Mth.lerp(set, armL.xRot, 0.200f);
		armL.zRot = Mth.lerp(set, armL.zRot, -0.350f);
		// lower the body by however much the bent legs shortened, so the feet stay planted.
		float depth = Math.max(soleDepth(legL, shinL), soleDepth(legR, shinR));
		legL.xRot = Mth.lerp(set, legL.xRot, -1.640f);
		shinL.xRot = Mth.lerp(set, shinL.xRot, 2.420f);
		legR.xRot = Mth.lerp(set, legR.xRot, -1.030f);
		shinR.xRot = Mth.lerp(set, shinR.xRot, 2.590f);
		// The sole depth before the legs changed, blended toward 12 (straight legs), minus the
		// depth after. The difference is how far the body must drop. At set = 1 the bent legs give
		// about 4.87 (left) and 4.6 (right), so the body drops by 12 - 4.87 ≈ 7.13 pixels. At set
		// = 0 it drops nothing.
		float settle = Mth.lerp(set, depth, 12f) - Math.max(soleDepth(legL, shinL), soleDepth(legR, shinR));
		hips.y += settle;
		legL.y += settle;
		legR.y += settle;
		skirtFront.xRot -= 0.950f * set;
		skirtBack.xRot += 0.550f * set;
		skirtTail.xRot += 1.000f * set;
	}

	/** How far below the hip the sole sits for the given thigh and shin angles. */
	private static float soleDepth(ModelPart thigh, ModelPart shin) {
		// The thigh contributes 6·cos(thigh). The shin contributes 6·cos(knee) but never less than
		// zero, plus 1.45·|sin(knee)| for the foot's thickness once the shin is turned. Straight
		// legs give 6 + 6 + 0 = 12.
		float kneeX = thigh.xRot + shin.xRot;
		return 6f * Mth.cos(thigh.xRot)
			+ 6f * Math.max(0f, Mth.cos(kneeX))
			+ 1.45f * Math.abs(Mth.sin(kneeX));
	}

	/** Charging: arms raised overhead, the tremor growing with the charge. */
	private void tenraiCharge(float t, float age) {
		// The pose comes in over 8 ticks, and the charge, which drives the tremor and hair flare,
		// builds linearly over 36 ticks.
		tenraiPose(ease(t / 8f), 0f, Mth.clamp(t / 36, 0f, 1f), age);
	}

	/** Shared pose for charge and strike: {@code curl} 0 is arms overhead, 1 arms brought forward. */
	private void tenraiPose(float raise, float curl, float charge, float age) {
		// curl moves each arm channel from the overhead values to the forward ones. raise then
		// blends that target over the current pose. The ±0.03 rad vibration is opposite on the two
		// arms.
		float vibrate = Mth.sin(age * 2.7f) * 0.030f * charge;
		armR.xRot = Mth.lerp(raise, armR.xRot, Mth.lerp(curl, -2.850f + vibrate, -1.350f));
		armL.xRot = Mth.lerp(raise, armL.xRot, Mth.lerp(curl, -2.850f - vibrate, -1.350f));
		armR.zRot = Mth.lerp(raise, armR.zRot, Mth.lerp(curl, -0.270f, -0.100f));
		armL.zRot = Mth.lerp(raise, armL.zRot, Mth.lerp(curl, 0.270f, 0.100f));
		forearmR.xRot = Mth.lerp(raise, forearmR.xRot, Mth.lerp(curl, -0.150f, -0.100f));
		forearmL.xRot = Mth.lerp(raise, forearmL.xRot, Mth.lerp(curl, -0.150f, -0.100f));
		torso.xRot += Mth.lerp(curl, -0.120f, 0.150f) * raise;
		// The weight raise × (1 - curl) tips the head up only while the arms are overhead. It lets
		// go as they come down.
		head.xRot = Mth.lerp(raise * (1f - curl), head.xRot, -0.550f);
		hips.y += Mth.lerp(curl, 0.4f, 0.8f) * raise;
		hairFlare(charge * 1.3f, age);
		backHair.xRot += 0.25f * charge;
		skirtFront.xRot -= 0.15f * charge;
		skirtBack.xRot += 0.20f * charge;
	}

	/** The strike: arms brought down from overhead. */
	private void tenraiStrike(float t, float age) {
		// Arms come down within 2 ticks. The charge effects fade over 10 ticks and the whole pose
		// releases from tick 12 to 18.
		float curl = ease(t / 2f);
		tenraiPose(1f - ease((t - 12f) / 6f), curl, 1f - ease(t / 10f), age);
	}

	/** Idle play: right forearm raised, head tipped toward it. */
	private void sparkPlay(float t, float age) {
		// In over 8 ticks and out from tick 70 to 80. The forearm sway uses age, so it continues
		// through the hold.
		float set = ease(t / 8f) * (1f - ease((t - 70f) / 10f));
		float breathe = Mth.sin(age * 0.9f) * 0.040f;
		armR.xRot = Mth.lerp(set, armR.xRot, -1.000f);
		armR.yRot = Mth.lerp(set, armR.yRot, 0.350f);
		forearmR.xRot = Mth.lerp(set, forearmR.xRot, -1.550f + breathe);
		head.yRot = Mth.lerp(set, head.yRot, -0.250f);
		head.xRot = Mth.lerp(set, head.xRot, 0.120f);
		head.zRot += 0.080f * set;
	}

	/** Hair lifted and spread, scaled by {@code amount}, with a flutter. */
	private void hairFlare(float amount, float age) {
		// Returns at once for zero or negative amounts, so callers can pass a fading value without
		// guarding it. Sideways hair terms carry hairSide.
		if (amount <= 0f) return;
		float flutter = Mth.sin(age * 0.35f) * 0.05f * amount;
		backHair.xRot += 0.30f * amount + flutter;
		sideLockL.zRot -= (0.30f * amount + flutter) * hairSide;
		sideLockR.zRot += (0.30f * amount - flutter) * hairSide;
		sideLockL.xRot -= 0.10f * amount;
		sideLockR.xRot -= 0.10f * amount;
		ponytail.zRot -= (0.35f * amount + flutter) * hairSide;
		ponytail.xRot += 0.15f * amount;
		ahoge.xRot -= 0.20f * amount;
	}

	/** Rail shot: the braced hold with a short recoil and a fading hair flare. */
	private void railFire(float t, float age) {
		// The full hold at zero charge, then a hair flare fading over 8 ticks and a recoil on top.
		railHold(1f, age, 0f);
		hairFlare(1f - ease(t / 8f), age);
		// The product rises to full within half a tick and fades out over 6 ticks. For example, at
		// t 0.25 it is about 0.5, and at t 3 it is 0.5.
		float recoil = (1f - ease(t / 6f)) * ease(t * 2f);
		torso.xRot -= 0.3f * recoil;
		forearmR.xRot -= 0.25f * recoil;
		forearmL.xRot -= 0.25f * recoil;
		head.xRot -= 0.15f * recoil;
		backHair.xRot += 0.4f * recoil;
		ponytail.xRot += 0.5f * recoil;
		skirtBack.xRot += 0.3f * recoil;
	}

	/** Whip windup: arm raised overhead, body leaning back. */
	private void lashWindup(float t) {
		// A 6-tick overhead raise. The right forearm bend is set outright, so the walk's -0.3 is
		// replaced.
		float k = ease(t / 6f);
		armR.xRot = Mth.lerp(k, armR.xRot, -2.75f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.35f);
		forearmR.xRot = -0.5f * k;
		torso.xRot -= 0.18f * k;
		torso.yRot += 0.35f * k;
		armL.xRot = -0.8f * k;
		armL.zRot = -0.08f - 0.3f * k;
		legL.xRot = -0.35f * k;
		legR.xRot = 0.3f * k;
		ponytail.xRot -= 0.2f * k;
		head.xRot -= 0.1f * k;
	}

	/** Whip lash: the arm snaps forward and down, scaled by {@code weight}. */
	private void lash(float t, float weight) {
		// The snap lands in 2 ticks and holds until tick 3, then fades by tick 8. weight scales
		// the whole pose, and bind replays this at 0.6 speed.
		float snap = easeOut(t / 2f);
		float hold = (1f - ease((t - 3f) / 5f)) * weight;
		armR.xRot = Mth.lerp(hold, armR.xRot, Mth.lerp(snap, -2.75f, -1.15f));
		armR.zRot = Mth.lerp(hold, armR.zRot, 0.15f);
		forearmR.xRot = Mth.lerp(hold, forearmR.xRot, -0.1f);
		torso.xRot += 0.3f * snap * hold;
		torso.yRot += Mth.lerp(snap, 0.35f, -0.25f) * hold;
		hips.y += 0.8f * hold;
		legL.xRot = Mth.lerp(hold, legL.xRot, -0.55f);
		shinL.xRot = Mth.lerp(hold, shinL.xRot, 0.5f);
		legR.xRot = Mth.lerp(hold, legR.xRot, 0.45f);
		armL.xRot = Mth.lerp(hold, armL.xRot, 0.3f);
		armL.zRot = Mth.lerp(hold, armL.zRot, -0.5f);
		backHair.xRot += 0.35f * snap * hold;
		ponytail.xRot += 0.5f * snap * hold;
		skirtBack.xRot += 0.3f * snap * hold;
	}

	/** Side crack: a quick sideways flick of the arm. */
	private void crack(float t) {
		// Yaw flicks from 0.9 to -0.8 in 2 ticks and fades from tick 3 to 7. The legs keep their
		// walk values.
		float snap = easeOut(t / 2f);
		float hold = 1f - ease((t - 3f) / 4f);
		armR.xRot = Mth.lerp(hold, armR.xRot, -1.35f);
		armR.yRot = Mth.lerp(snap, 0.9f, -0.8f) * hold;
		forearmR.xRot = Mth.lerp(hold, forearmR.xRot, -0.2f);
		torso.yRot += Mth.lerp(snap, 0.35f, -0.4f) * hold;
		hips.y += 0.5f * hold;
	}

	/** Bind: a short lash, then both arms pull back against the caught target. */
	private void bind(float t) {
		// The first 5 ticks replay lash slowed to 0.6. The pull rises from tick 5 to 9 and lets go
		// from tick 14 to 18.
		if (t < 5f) {
			lash(t * 0.6f, 1f);
			return;
		}
		float k = ease((t - 5f) / 4f) * (1f - ease((t - 18f + 4f) / 4f));
		float tug = Mth.sin(t * 0.9f) * 0.08f;
		// Arm angles come straight from k instead of blending over the walk pose. At k = 0 the
		// right arm sits at -1.15, where lash ended, so the handover is smooth.
		armR.xRot = Mth.lerp(k, -1.15f, 0.45f + tug);
		armR.zRot = 0.2f;
		forearmR.xRot = -0.9f * k;
		armL.xRot = Mth.lerp(k, 0.2f, -0.7f);
		forearmL.xRot = -0.8f * k;
		armL.zRot = -0.3f;
		torso.xRot -= 0.25f * k;
		hips.y += 1.4f * k;
		legL.xRot = -0.6f * k;
		shinL.xRot = 0.5f * k;
		legR.xRot = 0.5f * k;
		shinR.xRot = 0.6f * k;
		ponytail.xRot -= 0.2f * k;
		skirtFront.xRot -= 0.2f * k;
	}

	/** Slam windup: arm raised overhead, circling. */
	private void slamWindup(float t, float age) {
		// The raise comes in over 5 ticks, and age drives a ±0.15 rad circle of the right arm for
		// as long as the windup lasts. The hips lift 0.6 instead of dropping.
		float k = ease(t / 5f);
		float circle = age * 1.4f;
		armR.xRot = Mth.lerp(k, armR.xRot, -2.9f + Mth.sin(circle) * 0.15f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.25f + Mth.cos(circle) * 0.15f);
		forearmR.xRot = -0.2f * k;
		torso.xRot -= 0.12f * k;
		hips.y -= 0.6f * k;
		armL.zRot = -0.08f - 0.5f * k;
		armL.xRot = -0.3f * k;
		head.xRot -= 0.25f * k;
		skirtLeft.zRot -= 0.15f * k;
		skirtRight.zRot += 0.15f * k;
	}

	/** Slam: the arm brought down hard, the body crouching with it. */
	private void slam(float t) {
		// The arm drives down in 2 ticks and the crouch releases from tick 8 to 13. The leg
		// targets scale with driven, so they bend as the blow lands.
		float driven = easeOut(t / 2f);
		float settle = 1f - ease((t - 8f) / 5f);
		armR.xRot = Mth.lerp(settle, armR.xRot, Mth.lerp(driven, -2.9f, -0.55f));
		armR.zRot = Mth.lerp(settle, armR.zRot, 0.1f);
		forearmR.xRot = Mth.lerp(settle, forearmR.xRot, -0.2f);
		torso.xRot += 0.6f * driven * settle;
		hips.y += 2.6f * driven * settle;
		legL.xRot = Mth.lerp(settle, legL.xRot, -0.9f * driven);
		shinL.xRot = Mth.lerp(settle, shinL.xRot, 1.2f * driven);
		legR.xRot = Mth.lerp(settle, legR.xRot, 0.4f * driven);
		shinR.xRot = Mth.lerp(settle, shinR.xRot, 1.1f * driven);
		armL.xRot = Mth.lerp(settle, armL.xRot, 0.4f);
		armL.zRot = Mth.lerp(settle, armL.zRot, -0.7f);
		backHair.xRot -= 0.3f * driven * settle;
		ponytail.xRot -= 0.6f * driven * settle;
		skirtBack.xRot += 0.4f * driven * settle;
		skirtFront.xRot -= 0.3f * driven * settle;
	}

	/** Crafting: both hands working in front, alternating. */
	private void crafting(float age) {
		// The arms pitch in opposite directions. Each forearm bends only on its own half of the
		// beat, so the hands alternate.
		float beat = age * 0.45f;
		torso.xRot += 0.12f;
		head.xRot = 0.2f;
		armL.xRot = -0.9f + Mth.sin(beat) * 0.25f;
		armR.xRot = -0.9f - Mth.sin(beat) * 0.25f;
		armL.zRot = -0.18f;
		armR.zRot = 0.18f;
		forearmL.xRot = -0.6f - Math.max(0f, Mth.sin(beat)) * 0.4f;
		forearmR.xRot = -0.6f - Math.max(0f, -Mth.sin(beat)) * 0.4f;
	}

	/** Mining: the left arm swings up and down. */
	private void mining(float age) {
		float swing = Mth.sin(age * 0.32f);
		// The upswing is squared and the downswing scaled by 0.6, so the arm snaps up and drops
		// back more softly.
		float stroke = swing > 0f ? swing * swing : swing * 0.6f;
		torso.xRot += 0.1f;
		head.xRot = 0.25f;
		armL.xRot = -1.5f + stroke;
		armL.zRot = -0.12f;
		forearmL.xRot = -0.45f;
		armR.xRot = -0.25f;
		armR.zRot = 0.18f;
		forearmR.xRot = -0.3f;
	}

	/** Low power: slumped forward, arms hanging. */
	private void lowPower() {
		// Fixed offsets with no time input. The elbows are zeroed so the arms hang straight.
		torso.xRot += 0.3f;
		head.xRot += 0.55f;
		armL.zRot = -0.02f;
		armR.zRot = 0.05f;
		forearmL.xRot = 0f;
		forearmR.xRot = 0f;
		ponytail.xRot -= 0.15f;
	}

	/** Solar charging: the left arm raised to the sky, head tipped up. */
	private void solar(float t, float age) {
		// Comes in over 8 ticks. solarFold drives this with a falling argument to play it
		// backwards.
		float k = ease(t / 8f);
		armL.xRot = Mth.lerp(k, armL.xRot, -3.3f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.48f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, 0.1f);
		head.xRot -= 0.3f * k;
		head.yRot += 0.25f * k;
		head.zRot -= 0.06f * k;
		torso.xRot -= 0.06f * k + Mth.sin(age * 0.06f) * 0.01f;
		armR.zRot = Mth.lerp(k, armR.zRot, 0.18f);
	}

	/** The solar pose run backwards. */
	private void solarFold(float t, float age) {
		// The argument stays at 8 until tick 9, then falls to 0 by tick 19. For example, at tick
		// 14 the inner ease is 0.5, giving solar(4), and k = 0.5.
		solar(8f * (1f - ease((t - 9f) / 10f)), age);
	}

	/** Resting: sitting on the ground with legs folded. */
	private void resting(float t, float age) {
		// Sits down over 12 ticks. Hips and both legs drop 10.5 pixels together because the legs
		// are root children. The thighs lift to -1.5 and the shins fold to 2.9.
		float k = ease(t / 12f);
		hips.y += 10.5f * k;
		legL.y += 10.5f * k;
		legR.y += 10.5f * k;
		legL.xRot = -1.5f * k;
		legR.xRot = -1.5f * k;
		legL.yRot = 0.2f * k;
		legR.yRot = -0.2f * k;
		shinL.xRot = 2.9f * k;
		shinR.xRot = 2.9f * k;
		shinL.zRot = 0.6f * k;
		shinR.zRot = -0.6f * k;
		torso.xRot += 0.15f * k;
		head.xRot = Mth.lerp(k, head.xRot, 0.25f + Mth.sin(age * 0.05f) * 0.03f);
		head.zRot += 0.14f * k;
		armL.xRot = Mth.lerp(k, armL.xRot, -0.45f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.22f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.2f);
		armR.xRot = Mth.lerp(k, armR.xRot, -0.45f);
		armR.zRot = Mth.lerp(k, armR.zRot, -0.22f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.2f);
		skirtFront.xRot -= 1f * k;
		skirtLeft.zRot -= 0.6f * k;
		skirtRight.zRot += 0.6f * k;
		skirtBack.xRot += 0.35f * k;
		skirtTail.xRot += 0.4f * k;
		skirtTail.zRot += 0.3f * k;
	}

	/** Floating: arms spread out, legs drifting. */
	private void floatingRest(float t, float age) {
		// Sets in over 14 ticks. One slow drift wave moves arms, legs and head together.
		float k = ease(t / 14f);
		float drift = Mth.sin(age * 0.06f);
		armL.zRot = Mth.lerp(k, armL.zRot, -1.25f - 0.08f * drift);
		armR.zRot = Mth.lerp(k, armR.zRot, 1.25f + 0.08f * drift);
		armL.xRot = Mth.lerp(k, armL.xRot, 0.1f);
		armR.xRot = Mth.lerp(k, armR.xRot, 0.1f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.25f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.25f);
		legL.xRot = Mth.lerp(k, legL.xRot, 0.05f);
		legR.xRot = Mth.lerp(k, legR.xRot, 0.05f);
		legL.zRot = -(0.12f + 0.03f * drift) * k;
		legR.zRot = (0.12f + 0.03f * drift) * k;
		shinL.xRot = 0.15f * k;
		shinR.xRot = 0.15f * k;
		head.xRot = Mth.lerp(k, head.xRot, -0.35f + 0.04f * drift);
		skirtFront.xRot -= 0.15f * k;
	}

	/** Seabed rest: sitting with knees drawn up, arms around them. */
	private void seabedRest(float t, float age) {
		// Like resting, hips and legs drop 10.5 together. The thighs lift higher (-2.2) so the
		// knees come up, and the arms reach forward around them.
		float k = ease(t / 14f);
		float drift = Mth.sin(age * 0.05f);
		hips.y += 10.5f * k;
		legL.y += 10.5f * k;
		legR.y += 10.5f * k;
		legL.xRot = -2.2f * k;
		legR.xRot = -2.2f * k;
		legL.yRot = 0.08f * k;
		legR.yRot = -0.08f * k;
		shinL.xRot = 2.3f * k;
		shinR.xRot = 2.3f * k;
		torso.xRot += (0.35f + 0.04f * drift) * k;
		armL.xRot = Mth.lerp(k, armL.xRot, -1.1f);
		armR.xRot = Mth.lerp(k, armR.xRot, -1.1f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.35f);
		armR.zRot = Mth.lerp(k, armR.zRot, -0.35f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.5f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.5f);
		head.xRot = Mth.lerp(k, head.xRot, 0.3f + 0.03f * drift);
		skirtFront.xRot -= 1.2f * k;
		skirtLeft.zRot -= 0.5f * k;
		skirtRight.zRot += 0.5f * k;
		skirtBack.xRot += 0.3f * k;
	}

	/** Sitting on a chair, legs swinging a little. */
	private void sittingOnChair(float t, float age) {
		// Drops 11.5 pixels over 10 ticks. The two shins swing in opposite phase on the same slow
		// sine.
		float k = ease(t / 10f);
		hips.y += 11.5f * k;
		legL.y += 11.5f * k;
		legR.y += 11.5f * k;
		legL.xRot = -1.5f * k;
		legR.xRot = -1.5f * k;
		legL.yRot = -0.025f * k;
		legR.yRot = 0.025f * k;
		shinL.xRot = 1.45f * k + Mth.sin(age * 0.05f) * 0.05f * k;
		shinR.xRot = 1.45f * k - Mth.sin(age * 0.05f) * 0.05f * k;
		torso.xRot -= 0.05f * k;
		armL.xRot = Mth.lerp(k, armL.xRot, -0.55f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.12f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.35f);
		armR.xRot = Mth.lerp(k, armR.xRot, -0.55f);
		armR.zRot = Mth.lerp(k, armR.zRot, -0.12f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.35f);
		skirtFront.xRot -= 1.2f * k;
		skirtLeft.zRot -= 0.3f * k;
		skirtRight.zRot += 0.3f * k;
		skirtBack.xRot += 0.2f * k;
	}

	/** Tending: bent over, the right hand working. */
	private void tending(float t, float age) {
		// Settles over 8 ticks. Only the right arm's roll keeps moving, from age.
		float k = ease(t / 8f);
		torso.xRot += 0.35f * k;
		hips.y += 1.2f * k;
		legL.xRot = -0.35f * k;
		legR.xRot = -0.35f * k;
		shinL.xRot = 0.6f * k;
		shinR.xRot = 0.6f * k;
		head.xRot = Mth.lerp(k, head.xRot, 0.5f);
		armR.xRot = Mth.lerp(k, armR.xRot, -1.1f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.1f + Mth.sin(age * 0.12f) * 0.15f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.2f);
	}

	/** Sweeping: both arms and the torso swing side to side. */
	private void sweeping(float age) {
		// One stroke wave drives torso yaw and both arm rolls in the same direction.
		float stroke = Mth.sin(age * 0.35f);
		torso.xRot += 0.2f;
		torso.yRot += stroke * 0.25f;
		head.xRot = 0.35f;
		armL.xRot = -0.6f;
		armL.zRot = -0.25f + stroke * 0.25f;
		forearmL.xRot = -0.3f;
		armR.xRot = -0.45f;
		armR.zRot = 0.35f + stroke * 0.25f;
		forearmR.xRot = -0.25f;
	}

	/** Charging: kneeling with hands resting. */
	private void charging(float t, float age) {
		// Kneels over 10 ticks. Hips and legs drop 8.5 together, and the shins fold 2.95 rad,
		// almost fully back.
		float k = ease(t / 10f);
		hips.y += 8.5f * k;
		legL.y += 8.5f * k;
		legR.y += 8.5f * k;
		legL.xRot = -1.5f * k;
		legR.xRot = -1.5f * k;
		shinL.xRot = 2.95f * k;
		shinR.xRot = 2.95f * k;
		legL.zRot = -0.08f * k;
		legR.zRot = 0.08f * k;
		torso.xRot += 0.1f * k;
		head.xRot = 0.15f * k + Mth.sin(age * 0.06f) * 0.03f;
		armL.xRot = -0.55f * k;
		forearmL.xRot = -0.65f * k;
		armL.zRot = 0.15f * k;
		armR.xRot = -0.45f * k;
		forearmR.xRot = -0.55f * k;
		armR.zRot = -0.1f * k;
		skirtFront.xRot -= 1f * k;
		skirtLeft.zRot -= 0.5f * k;
		skirtRight.zRot += 0.5f * k;
		skirtBack.xRot += 0.3f * k;
	}

	/** Dash windup: crouched low, leaning forward. */
	private void dashWindup(float t, float age) {
		// A 6-tick crouch. The right arm swings back (+1.1) while the left comes forward. age
		// drives a fast torso shiver.
		float k = ease(t / 6f);
		hips.y += 2.2f * k;
		torso.xRot += 0.45f * k;
		torso.zRot += Mth.sin(age * 2.2f) * 0.02f * k;
		head.xRot -= 0.35f * k;
		legL.xRot = -0.7f * k;
		shinL.xRot = 1.1f * k;
		legR.xRot = 0.35f * k;
		shinR.xRot = 1f * k;
		armR.xRot = 1.1f * k;
		armR.zRot = 0.12f + 0.4f * k;
		forearmR.xRot = -0.3f - 0.5f * k;
		armL.xRot = -0.9f * k;
		armL.zRot = -0.08f - 0.2f * k;
		forearmL.xRot = -0.15f - 0.5f * k;
		skirtBack.xRot += 0.35f * k;
		skirtTail.xRot += 0.3f * k;
		ponytail.xRot += 0.2f * k;
	}

	/** Dash: leaning hard forward, the blade arm trailing, hair and skirt streaming. */
	private void dash() {
		// Fixed offsets with no time input. The blend from the windup state supplies the
		// transition.
		hips.y += 1.5f;
		torso.xRot += 0.75f;
		head.xRot -= 0.6f;
		legL.xRot = -1f;
		shinL.xRot = 0.5f;
		legR.xRot = 0.9f;
		shinR.xRot = 0.9f;
		armR.xRot = 1.4f;
		armR.zRot = 0.6f;
		forearmR.xRot = 0f;
		armL.xRot = -0.4f;
		armL.zRot = -0.5f;
		backHair.xRot += 0.9f;
		ponytail.xRot += 1.1f;
		sideLockL.xRot += 0.6f;
		sideLockR.xRot += 0.6f;
		skirtBack.xRot += 0.8f;
		skirtTail.xRot += 0.9f;
		skirtFront.xRot += 0.1f;
		skirtLeft.zRot -= 0.2f;
		skirtRight.zRot += 0.2f;
	}

	/** Horizontal slash over {@code len} ticks, scaled by {@code weight}. */
	private void slash(float t, float len, float weight) {
		// The cut runs over len ticks and hold stays full until tick len, then fades over 4.
		// weight scales the whole pose. For example, len 4 at weight 1 fully releases by tick 8.
		float cut = easeOut(t / len);
		float hold = (1f - ease((t - len) / 4f)) * weight;
		armR.xRot = Mth.lerp(hold, armR.xRot, Mth.lerp(cut, -1.9f, -1.15f));
		// Right arm yaw sweeps from 1.25 to -0.95 and is multiplied by hold, so it returns to 0 as
		// the slash ends.
		armR.yRot = Mth.lerp(cut, 1.25f, -0.95f) * hold;
		armR.zRot = Mth.lerp(hold, armR.zRot, 0.2f);
		forearmR.xRot = Mth.lerp(hold, forearmR.xRot, -0.15f);
		torso.yRot += Mth.lerp(cut, 0.5f, -0.6f) * hold;
		torso.xRot += 0.15f * hold;
		hips.yRot += Mth.lerp(cut, 0.15f, -0.2f) * hold;
		hips.y += 1f * hold;
		legL.xRot = Mth.lerp(hold, legL.xRot, -0.6f);
		shinL.xRot = Mth.lerp(hold, shinL.xRot, 0.6f);
		legR.xRot = Mth.lerp(hold, legR.xRot, 0.5f);
		shinR.xRot = Mth.lerp(hold, shinR.xRot, 0.3f);
		armL.xRot = Mth.lerp(hold, armL.xRot, -0.3f);
		armL.zRot = Mth.lerp(hold, armL.zRot, -0.6f);
		ponytail.zRot -= 0.5f * cut * hold * hairSide;
		backHair.xRot += 0.3f * hold;
		skirtTail.zRot += 0.4f * cut * hold;
		skirtLeft.zRot -= 0.25f * cut * hold;
	}

	/** Spin windup: arms spread, body turned. */
	private void spinWindup(float t) {
		// Arms spread over 5 ticks. The right elbow straightens as k rises, ready for the spin.
		float k = ease(t / 5f);
		hips.y += 1.2f * k;
		torso.yRot += 0.6f * k;
		armR.zRot = 0.12f + 1.25f * k;
		forearmR.xRot = -0.3f * (1f - k);
		armL.zRot = -0.08f - 0.7f * k;
		legL.xRot = -0.3f * k;
		legR.xRot = 0.3f * k;
		shinL.xRot = 0.4f * k;
		shinR.xRot = 0.4f * k;
	}

	/** Spin: one full turn of the whole body, skirt and hair flaring out. */
	private void spin(float t) {
		// The root turns a full -2π over 7 ticks, then the rest fades from tick 7 to 10. resetPose
		// puts root.yRot back to its initial value next frame, and the blend's angle wrap sees -2π
		// and 0 as the same.
		float turn = ease(t / 7f);
		float hold = 1f - ease((t - 7f) / 3f);
		root.yRot = -Mth.TWO_PI * turn;
		hips.y += 1.2f * hold;
		armR.zRot = 0.12f + 1.33f * hold;
		forearmR.xRot = 0f;
		armL.zRot = -0.08f - 0.9f * hold;
		// The flare is a sine bump over the first 8 ticks, peaking at tick 4, scaled by hold.
		float flare = Mth.sin((float) Math.PI * Mth.clamp(t / 8f, 0f, 1f)) * hold;
		skirtFront.xRot -= 0.6f * flare;
		skirtBack.xRot += 0.6f * flare;
		skirtLeft.zRot -= 0.7f * flare;
		skirtRight.zRot += 0.7f * flare;
		skirtTail.zRot += 0.9f * flare;
		ponytail.zRot -= 1.1f * flare * hairSide;
		backHair.xRot += 0.6f * flare;
		sideLockL.zRot -= 0.5f * flare * hairSide;
		sideLockR.zRot += 0.5f * flare * hairSide;
	}

	/** Cast: dropping to one knee, head nodding down then up. */
	private void cast(float t) {
		// Kneels in over 5 ticks and up from tick 14 to 18. The nod flips from down to up at tick
		// 8.
		float k = ease(t / 5f) * (1f - ease((t - 14f) / 4f));
		hips.y += 5f * k;
		legL.xRot = -1.45f * k;
		shinL.xRot = 1.45f * k;
		legR.xRot = -0.1f * k;
		shinR.xRot = 1.57f * k;
		torso.xRot += 0.4f * k;
		armL.xRot = -0.35f * k;
		armL.zRot = -0.08f - 0.25f * k;
		forearmL.xRot = -0.25f * k;
		armR.xRot = 0.5f * k;
		armR.zRot = 0.12f + 0.35f * k;
		float nod = t < 8f ? 0.35f : -0.15f;
		head.xRot += nod * k;
		skirtFront.xRot -= 0.5f * k;
		skirtBack.xRot += 0.2f * k;
	}

	/** Katana maintenance: reaching to the hip, then wiping the blade while watching it. */
	private void maintainKatana(float t) {
		// The overall weight comes in over ticks 0–10 and out over ticks 86–96. The left-hand
		// reach runs from 8 to 86 but is cut back wherever handBlend rises. The head then follows
		// the wipe position.
		float k = KatanaMotion.ease(t, 0f, 10f) * (1f - KatanaMotion.ease(t, 86f, 96f));
		float handBlend = KatanaMotion.handBlend(80, t, false, false);
		float reach = KatanaMotion.ease(t, 8f, 18f) * (1f - KatanaMotion.ease(t, 76f, 86f));
		float look = k * (1f - KatanaMotion.clothUnfold(t));
		reachHip(reach * (1f - handBlend));
		head.yRot = Mth.lerp(k, head.yRot, -0.58f * look + (0.15f - 0.43f * KatanaMotion.wipePosition(t)) * handBlend);
		head.xRot = Mth.lerp(k, head.xRot, 0.12f + 0.27f * handBlend);
		head.zRot -= 0.07f * k;
		torso.xRot += 0.1f * handBlend;
		legL.xRot -= 0.15f * k;
		shinL.xRot += 0.15f * k;
		ponytail.zRot -= 0.1f * look * hairSide;
	}

	/** Drawn katana guard stance, blended in by {@code k}. */
	private void katanaGuard(float k) {
		// Every channel blends toward the guard by k, the legs at only half of k. katanaGrip must
		// exist, so this is only reached on the katana layer.
		armR.xRot = Mth.lerp(k, armR.xRot, -0.55f);
		armR.yRot = Mth.lerp(k, armR.yRot, -0.15f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.1f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.55f);
		katanaGrip.xRot = Mth.lerp(k, katanaGrip.xRot, 0.04f);
		katanaGrip.zRot = Mth.lerp(k, katanaGrip.zRot, 0.72f);
		armL.xRot = Mth.lerp(k, armL.xRot, -0.75f);
		armL.yRot = Mth.lerp(k, armL.yRot, 0.55f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.15f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.8f);
		legL.xRot = Mth.lerp(k * 0.5f, legL.xRot, -0.25f);
		legR.xRot = Mth.lerp(k * 0.5f, legR.xRot, 0.2f);
		hips.y += 0.4f * k;
	}

	/** The left hand reaching to the hip sheath, body turned toward it. */
	private void reachHip(float k) {
		// Turns the torso toward the hip sheath and lowers the left hand to it, scaled by k.
		armL.xRot = Mth.lerp(k, armL.xRot, -0.35f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.55f);
		torso.yRot -= 0.57f * k;
		torso.xRot += 0.18f * k;
		torso.zRot += 0.14f * k;
		head.xRot -= 0.08f * k;
		head.zRot -= 0.12f * k;
	}

	/** Draw: reach to the hip, then into the guard with a small flourish. */
	private void katanaDraw(float t) {
		// reachHip fades as handBlend rises, and the guard takes over. The flourish adds a short
		// twist while handBlend is up, and it ends between ticks 8 and 10.
		float handBlend = KatanaMotion.handBlend(70, t, false, false);
		reachHip(ease(t / 2f) * (1f - handBlend));
		katanaGuard(handBlend);
		float flourish = handBlend * (1f - ease((t - 8f) / 2f));
		armR.yRot += 0.65f * flourish;
		armR.zRot += 0.55f * flourish;
		ponytail.zRot -= 0.3f * flourish * hairSide;
	}

	/** Sheathe: out of the guard, back to the hip. */
	private void katanaSheathe(float t) {
		// The guard fades with handBlend while the hip reach comes in, and done removes the reach
		// from tick 8 to 12.
		float handBlend = KatanaMotion.handBlend(71, t, false, true);
		float done = ease((t - 8f) / 4f);
		katanaGuard(handBlend);
		reachHip((1f - handBlend) * (1f - done));
	}

	/** Overhead cut: lift, then a diagonal cut down. */
	private void katanaCut(float t) {
		// The lift takes 2 ticks. The cut starts at tick 1.5 and lands by tick 4, and the pose
		// fades from tick 5 to 8. The nested lerp lets the arm rise from the guard (-0.55) before
		// the cut brings it to -0.45.
		float lift = ease(t / 2f);
		float cut = easeOut((t - 1.5f) / 2.5f);
		float hold = 1f - ease((t - 5f) / 3f);
		armR.xRot = Mth.lerp(hold, armR.xRot, Mth.lerp(cut, Mth.lerp(lift, -0.55f, -2.7f), -0.45f));
		armR.yRot = Mth.lerp(hold, armR.yRot, Mth.lerp(cut, 0.35f, -0.85f));
		armR.zRot = Mth.lerp(hold, armR.zRot, Mth.lerp(cut, 0.55f, -0.15f));
		forearmR.xRot = Mth.lerp(hold, forearmR.xRot, Mth.lerp(cut, -0.7f, -0.15f));
		armL.xRot = Mth.lerp(hold, armL.xRot, Mth.lerp(cut, -2.3f, -0.6f));
		armL.yRot = Mth.lerp(hold, armL.yRot, Mth.lerp(cut, 0.25f, 0.7f));
		forearmL.xRot = Mth.lerp(hold, forearmL.xRot, -0.6f);
		torso.yRot += Mth.lerp(cut, 0.35f, -0.45f) * hold;
		torso.xRot += 0.2f * cut * hold;
		hips.y += 1f * hold;
		legL.xRot = Mth.lerp(hold, legL.xRot, -0.6f);
		shinL.xRot = Mth.lerp(hold, shinL.xRot, 0.55f);
		legR.xRot = Mth.lerp(hold, legR.xRot, 0.45f);
		shinR.xRot = Mth.lerp(hold, shinR.xRot, 0.3f);
		ponytail.zRot -= 0.45f * cut * hold * hairSide;
		skirtTail.zRot += 0.35f * cut * hold;
	}

	/** Return cut: the blade swept back up across the body. */
	private void katanaReturnCut(float t) {
		// Starts from the values katanaCut ended at (-0.45, -0.85, -0.15) and sweeps up in 3
		// ticks. It fades from tick 4 to 8.
		float cut = easeOut(t / 3f);
		float hold = 1f - ease((t - 4f) / 4f);
		armR.xRot = Mth.lerp(hold, armR.xRot, Mth.lerp(cut, -0.45f, -2.35f));
		armR.yRot = Mth.lerp(hold, armR.yRot, Mth.lerp(cut, -0.85f, 0.55f));
		armR.zRot = Mth.lerp(hold, armR.zRot, Mth.lerp(cut, -0.15f, 0.6f));
		forearmR.xRot = Mth.lerp(hold, forearmR.xRot, Mth.lerp(cut, -0.15f, -0.35f));
		armL.xRot = Mth.lerp(hold, armL.xRot, -0.5f);
		armL.zRot = Mth.lerp(hold, armL.zRot, -0.55f);
		torso.yRot += Mth.lerp(cut, -0.45f, 0.4f) * hold;
		torso.xRot -= 0.12f * cut * hold;
		hips.y += 0.8f * hold;
		legL.xRot = Mth.lerp(hold, legL.xRot, -0.5f);
		legR.xRot = Mth.lerp(hold, legR.xRot, 0.4f);
		ponytail.zRot += 0.45f * cut * hold * hairSide;
		skirtTail.zRot -= 0.3f * cut * hold;
	}

	/** Step-in: a low lunge forward, then a quick slash. */
	private void katanaStep(float t) {
		// For the first 3 ticks, a lunge that is fully in by tick 1.5. After that, a 2-tick
		// full-weight slash with its clock shifted to start at 0.
		if (t < 3f) {
			float k = ease(t / 1.5f);
			hips.y += 1.8f * k;
			torso.xRot += 0.6f * k;
			head.xRot -= 0.45f * k;
			legL.xRot = -0.95f * k;
			shinL.xRot = 0.6f * k;
			legR.xRot = 0.85f * k;
			shinR.xRot = 0.8f * k;
			armR.xRot = Mth.lerp(k, armR.xRot, 1.1f);
			armR.zRot = Mth.lerp(k, armR.zRot, 0.55f);
			forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.2f);
			armL.xRot = Mth.lerp(k, armL.xRot, -0.6f);
			backHair.xRot += 0.7f * k;
			ponytail.xRot += 0.9f * k;
			skirtBack.xRot += 0.6f * k;
			return;
		}
		slash(t - 3f, 2f, 1f);
	}

	/** Iai stance: coiling in, the updraft building over time. */
	private void iaiStance(float t, float age) {
		// The coil comes in over 6 ticks. The wind builds from tick 3 to tick 34 and drives the
		// tremor and updraft.
		iaiCoil(ease(t / 6f), Mth.clamp((t - 3f) / 31f, 0f, 1f), age);
	}

	/** Crouched iai coil, blended in by {@code k}; {@code wind} drives the tremor and updraft. */
	private void iaiCoil(float k, float wind, float age) {
		// The tremor is ±0.018 rad of torso pitch at full wind. The legs blend toward a deep
		// split, and the updraft runs last so it adds to the coiled hair and skirt.
		float tremor = Mth.sin(age * 2.6f) * 0.018f * wind;
		wakigamae(k);
		head.zRot += 0.06f * k;
		hips.y += 2.6f * k;
		torso.xRot += 0.42f * k + tremor;
		torso.yRot += 0.3f * k;
		head.xRot -= 0.4f * k;
		head.yRot -= 0.25f * k;
		legL.xRot = Mth.lerp(k, legL.xRot, -0.95f);
		shinL.xRot = Mth.lerp(k, shinL.xRot, 1.15f);
		legR.xRot = Mth.lerp(k, legR.xRot, 0.6f);
		shinR.xRot = Mth.lerp(k, shinR.xRot, 0.95f);
		updraft(wind, age);
	}

	/** Right arm held low and back. */
	private void wakigamae(float k) {
		// Only the right arm and forearm blend by k. The caller handles the legs and torso.
		armR.xRot = Mth.lerp(k, armR.xRot, 0.75f);
		armR.yRot = Mth.lerp(k, armR.yRot, 0.2f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.5f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.35f);
	}

	/** Hair and skirt lifted by an updraft, scaled by {@code amount}. */
	private void updraft(float amount, float age) {
		// Returns at once for zero or negative amounts. The flutter adds to the back hair,
		// ponytail and skirt tail, and enters the side locks in opposite signs.
		if (amount <= 0f) return;
		float flutter = Mth.sin(age * 0.5f) * 0.06f * amount;
		backHair.xRot += 0.45f * amount + flutter;
		ponytail.xRot += 0.7f * amount + flutter;
		ponytail.zRot -= 0.2f * amount * hairSide;
		sideLockL.xRot -= 0.35f * amount;
		sideLockR.xRot -= 0.35f * amount;
		sideLockL.zRot -= (0.2f * amount + flutter) * hairSide;
		sideLockR.zRot += (0.2f * amount - flutter) * hairSide;
		skirtFront.xRot -= 0.35f * amount;
		skirtBack.xRot += 0.35f * amount;
		skirtLeft.zRot -= 0.3f * amount;
		skirtRight.zRot += 0.3f * amount;
		skirtTail.xRot += 0.5f * amount + flutter;
		ahoge.xRot -= 0.25f * amount;
	}

	/** Iai flash: from the coil straight into the crossing cut. */
	private void iaiFlash(float t, float age) {
		// The coil and its wind fade out as handBlend rises, and the crossing cut comes in by the
		// same amount, so the two always add to one whole pose.
		float handBlend = KatanaMotion.handBlend(76, t, true, true);
		iaiCoil(1f - handBlend, 1f - handBlend, age);
		iaiCross(handBlend);
	}

	/** The pose after the crossing cut, blended in by {@code k}. */
	private void iaiCross(float k) {
		// Hips, torso and head add offsets scaled by k. The limbs and both grips blend toward
		// fixed targets, so both katana grips must exist.
		hips.y += 1.8f * k;
		torso.xRot += 0.55f * k;
		torso.yRot -= 0.2f * k;
		head.xRot -= 0.45f * k;
		legL.xRot = Mth.lerp(k, legL.xRot, -1.05f);
		shinL.xRot = Mth.lerp(k, shinL.xRot, 0.55f);
		legR.xRot = Mth.lerp(k, legR.xRot, 0.95f);
		shinR.xRot = Mth.lerp(k, shinR.xRot, 0.9f);
		armR.xRot = Mth.lerp(k, armR.xRot, -1.35f);
		armR.yRot = Mth.lerp(k, armR.yRot, -1.2f);
		armR.zRot = Mth.lerp(k, armR.zRot, -0.1f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.05f);
		katanaGrip.xRot = Mth.lerp(k, katanaGrip.xRot, -0.13f);
		katanaGrip.zRot = Mth.lerp(k, katanaGrip.zRot, 0.16f);
		armL.xRot = Mth.lerp(k, armL.xRot, -0.95f);
		armL.yRot = Mth.lerp(k, armL.yRot, 0.95f);
		armL.zRot = Mth.lerp(k, armL.zRot, 0.35f);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.1f);
		katanaGripL.xRot = Mth.lerp(k, katanaGripL.xRot, 0.265f);
		backHair.xRot += 0.95f * k;
		ponytail.xRot += 1.2f * k;
		sideLockL.xRot += 0.6f * k;
		sideLockR.xRot += 0.6f * k;
		skirtBack.xRot += 0.85f * k;
		skirtTail.xRot += 0.95f * k;
		skirtLeft.zRot -= 0.25f * k;
		skirtRight.zRot += 0.25f * k;
	}

	/** Zanshin: rising out of the cross, the left blade presented. */
	private void zanshin(float t, float age) {
		// The cross fades out from tick 3 to 7. The guard fades as handBlend rises, and the left
		// blade is presented as rise × handBlend. The finish lift ends between ticks 24 and 30.
		float rise = ease((t - 3f) / 4f);
		float handBlend = KatanaMotion.handBlend(77, t, true, true);
		float present = rise * handBlend;
		iaiCross(1f - rise);
		katanaGuard(1f - handBlend);
		presentCrimson(present, 0f, 0f);
		finishSlash(present, rise * (1f - ease((t - 24f) / 6f)), age);
	}

	/** Upright finish with the right arm out low, blended in by {@code k}. */
	private void finishSlash(float k, float lift, float age) {
		// Scales away the forward lean in proportion to k instead of setting a target, so at k = 1
		// the torso pitch is 0.
		torso.xRot *= 1f - k;
		armR.xRot = Mth.lerp(k, armR.xRot, 0.25f);
		armR.zRot = Mth.lerp(k, armR.zRot, 0.65f);
		forearmR.xRot = Mth.lerp(k, forearmR.xRot, -0.25f);
		head.yRot += 0.22f * k;
		head.xRot += 0.12f * lift;
		updraft(0.35f * lift, age);
	}

	/** The left blade held out to the side; {@code raise} and {@code tilt} adjust it. */
	private void presentCrimson(float k, float raise, float tilt) {
		// raise lifts and turns the blade arm up, and tilt rolls both arm and grip. Both are 0 in
		// zanshin, giving the plain side presentation.
		armL.xRot = Mth.lerp(k, armL.xRot, -0.55f - 0.14f * raise + 0.12f * tilt);
		armL.yRot = Mth.lerp(k, armL.yRot, 0.08f - 0.46f * raise);
		armL.zRot = Mth.lerp(k, armL.zRot, -1.1f - 0.34f * raise + 0.12f * tilt);
		forearmL.xRot = Mth.lerp(k, forearmL.xRot, -0.65f - 0.55f * raise);
		katanaGripL.xRot = Mth.lerp(k, katanaGripL.xRot, 0.5f - 0.15f * raise);
		katanaGripL.zRot = Mth.lerp(k, katanaGripL.zRot, -1.27f + 0.04f * raise + 0.6f * tilt);
	}

	/** Left-blade pose during the first 30 ticks of the iai victory. */
	void iaiVictoryBlade(float t) {
		// Does nothing from tick 30 on. Before that it zeroes forearm and grip yaw and roll, then
		// presents the blade fully, with a tilt that peaks around tick 4 and a raise from tick 4
		// to 13.
		if (t >= 30f) return;
		float tilt = ease(t / 4f) * (1f - ease((t - 4f) / 7f));
		forearmL.yRot = 0f;
		forearmL.zRot = 0f;
		katanaGripL.yRot = 0f;
		presentCrimson(1f, ease((t - 4f) / 9f), tilt);
	}

	/** Iai victory: finish pose, a turn and a short bow. */
	private void iaiVictory(float t, float age) {
		// The guard hands over to the finish as handBlend rises, and the finish's lift fades over
		// 12 ticks. The turn runs from tick 4 to 46, with a bow nested inside from tick 13 to 30.
		float handBlend = KatanaMotion.handBlend(79, t, true, true);
		katanaGuard(1f - handBlend);
		finishSlash(handBlend, 1f - ease(t / 12f), age);
		float turn = ease((t - 4f) / 9f) * (1f - ease((t - 39f) / 7f));
		float bow = ease((t - 13f) / 5f) * (1f - ease((t - 24f) / 6f));
		torso.yRot -= 0.2f * turn;
		torso.xRot += 0.13f * bow;
		head.xRot = Mth.lerp(bow, head.xRot, 0.27f);
		head.yRot = Mth.lerp(turn, head.yRot, -0.14f);
		armR.xRot = Mth.lerp(turn, armR.xRot, 0.12f);
		armR.zRot = Mth.lerp(turn, armR.zRot, 0.39f);
		katanaGrip.xRot = Mth.lerp(turn, katanaGrip.xRot, -0.28f);
		katanaGrip.zRot = Mth.lerp(turn, katanaGrip.zRot, 1.06f);
		legL.xRot = Mth.lerp(turn, legL.xRot, -0.22f);
		legR.xRot = Mth.lerp(turn, legR.xRot, 0.16f);
		ponytail.xRot -= 0.16f * bow;
	}

	/** Victory salute: from the guard, a turn and a bow with the blade lowered. */
	private void victorySalute(float t) {
		// Starts from the full guard. The turn comes in over 13 ticks and leaves from tick 32 to
		// 40, and the bow runs from tick 13 to 31.
		katanaGuard(1f);
		float turn = ease(t / 13f) * (1f - ease((t - 32f) / 8f));
		float bow = ease((t - 13f) / 5f) * (1f - ease((t - 23f) / 8f));
		torso.yRot -= 0.36f * turn;
		torso.xRot += 0.35f * bow;
		head.yRot = Mth.lerp(turn, head.yRot, 0.22f);
		head.xRot = Mth.lerp(bow, head.xRot, 0.4f);
		// Scales the head roll toward zero as the turn comes in, so the head is level while facing
		// the side.
		head.zRot *= 1f - turn;
		armR.xRot = Mth.lerp(turn, armR.xRot, -0.26f);
		armR.zRot = Mth.lerp(turn, armR.zRot, 0.28f);
		forearmR.xRot = Mth.lerp(turn, forearmR.xRot, -0.32f);
		katanaGrip.zRot = Mth.lerp(turn, katanaGrip.zRot, 1.1f);
		legL.xRot = Mth.lerp(turn, legL.xRot, -0.15f);
		legR.xRot = Mth.lerp(turn, legR.xRot, 0.12f);
		ponytail.xRot -= 0.22f * bow;
		sideLockL.xRot -= 0.18f * bow;
		sideLockR.xRot -= 0.18f * bow;
	}
}
