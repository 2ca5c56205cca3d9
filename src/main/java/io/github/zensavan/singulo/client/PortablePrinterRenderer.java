package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.PortableAndroidPrinterItem;
import io.github.zensavan.singulo.android.PortablePrinterEntity;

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
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.sprite.SpriteId;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;

/** The portable printer entity: base, a lid that swings open and a bed that rises as it opens. */
public class PortablePrinterRenderer extends SnapshotEntityRenderer<PortablePrinterEntity> {
  public static final ModelLayerLocation LAYER =
      new ModelLayerLocation(Singulo.id("portable_printer"), "main");

  private static final Identifier TEXTURE = Singulo.id("textures/entity/portable_printer.png");
  private static final Identifier TEXTURE_2 = Singulo.id("textures/entity/portable_printer_2.png");
  private static final Identifier BED = Singulo.id("block/portable_printer_bed");
  /** Lid opening angle when fully open, degrees. */
  private static final float LID_OPEN = 110F;
  /** Bed height (model y) when closed and when fully open. */
  private static final float BED_CLOSED = 22.5F;
  private static final float BED_OPEN = 20F;

  private final ModelPart root;
  private final ModelPart lid;
  private final ModelPart bed;

  public PortablePrinterRenderer(EntityRendererProvider.Context context) {
    super(context);
    this.root = context.bakeLayer(LAYER);
    this.lid = root.getChild("lid");
    this.bed = root.getChild("bed");
    this.shadowRadius = 0.4F;
  }

  public static LayerDefinition createLayer() {
    MeshDefinition mesh = new MeshDefinition();
    PartDefinition root = mesh.getRoot();
    // 14x10 base plate, 2 high.
    root.addOrReplaceChild("base", CubeListBuilder.create()
        .texOffs(0, 0).addBox(-7.0F, 22.0F, -5.0F, 14.0F, 2.0F, 10.0F),
        PartPose.ZERO);
    // Hinged at its back edge (+Z), with a small tab at the front.
    root.addOrReplaceChild("lid", CubeListBuilder.create()
          .texOffs(0, 12).addBox(-7.0F, -2.0F, -10.0F, 14.0F, 2.0F, 10.0F)
          .texOffs(48, 0).addBox(-2.0F, -1.5F, -11.0F, 4.0F, 1.0F, 1.0F),
        PartPose.offset(0.0F, 22.0F, 5.0F));
    // A 12x8 plate seated in the base; it rises as the lid opens.
    root.addOrReplaceChild("bed", CubeListBuilder.create()
        .texOffs(0, 24).addBox(-6.0F, 0.0F, -4.0F, 12.0F, 1.0F, 8.0F),
        PartPose.offset(0.0F, 22.5F, 0.0F));
    return LayerDefinition.create(mesh, 64, 64);
  }

  @Override
  public void render(PortablePrinterEntity entity, float yaw, float partialTicks,
      PoseStack poseStack, MultiBufferSource buffers, int light) {
    float openness = entity.openness(partialTicks);
    this.lid.xRot = -openness * LID_OPEN * Mth.DEG_TO_RAD;
    this.bed.y = Mth.lerp(openness, BED_CLOSED, BED_OPEN);
    poseStack.pushPose();
    poseStack.mulPose(Axis.YP.rotationDegrees(180F - entity.getYRot()));
    poseStack.scale(-1.0F, -1.0F, 1.0F);
    poseStack.translate(0.0, -1.501, 0.0);
    VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(getTextureLocation(entity)));
    this.root.render(poseStack, buffer, light, OverlayTexture.NO_OVERLAY);
    if (openness > 0.02F) bedTop(poseStack, buffers, light);
    poseStack.popPose();
  }

  /**
   * Draws the bed sprite from the block atlas on the bed's top face, lifted slightly off the plate so it
   * does not z-fight.
   */
  private void bedTop(PoseStack poseStack, MultiBufferSource buffers, int light) {
    TextureAtlasSprite sprite = Minecraft.getInstance().getAtlasManager()
        .get(new SpriteId(TextureAtlas.LOCATION_BLOCKS, BED));
    VertexConsumer buffer = buffers.getBuffer(RenderTypes.entityCutout(TextureAtlas.LOCATION_BLOCKS));
    PoseStack.Pose pose = poseStack.last();
    float y = (this.bed.y - 0.02F) / 16.0F; // the bed's local top face, converted to blocks, lifted 0.02
    float x0 = -0.375F, x1 = 0.375F, z0 = -0.25F, z1 = 0.25F; // the 12x8 plate's footprint
    float u0 = sprite.getU(0.125F), u1 = sprite.getU(0.875F); // the centre 12x8 of the sprite
    float v0 = sprite.getV(0.25F), v1 = sprite.getV(0.75F);
    vertex(buffer, pose, x0, y, z0, u0, v0, light);
    vertex(buffer, pose, x0, y, z1, u0, v1, light);
    vertex(buffer, pose, x1, y, z1, u1, v1, light);
    vertex(buffer, pose, x1, y, z0, u1, v0, light);
  }

  private static void vertex(VertexConsumer buffer, PoseStack.Pose pose, float x, float y, float z,
      float u, float v, int light) {
    buffer.addVertex(pose, x, y, z).setColor(-1).setUv(u, v).setOverlay(OverlayTexture.NO_OVERLAY)
        .setLight(light).setNormal(pose, 0F, -1F, 0F);
  }

  private Identifier getTextureLocation(PortablePrinterEntity entity) {
    return PortableAndroidPrinterItem.units(entity.shownItem()) > 1 ? TEXTURE_2 : TEXTURE;
  }
}
