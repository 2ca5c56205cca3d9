// Stand-in for Minecraft's EntityRenderer; the real class ships with the game.
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.core.BlockPos;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.entity.Entity;

/** Captures an entity into a render state each frame, then submits the state's drawing. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
    }

    public abstract S createRenderState();

    /** Whether the entity is drawn this frame: its culling box meets the view. */
    public boolean shouldRender(T entity, Frustum frustum, double camX, double camY, double camZ) {
        return frustum.isVisible(getBoundingBoxForCulling(entity));
    }

    protected AABB getBoundingBoxForCulling(T entity) {
        return entity.getBoundingBox().inflate(0.5);
    }

    /** Fills the base fields: interpolated position and light. */
    public void extractRenderState(T entity, S state, float partialTick) {
        state.x = entity.xOld + (entity.getX() - entity.xOld) * partialTick;
        state.y = entity.yOld + (entity.getY() - entity.yOld) * partialTick;
        state.z = entity.zOld + (entity.getZ() - entity.zOld) * partialTick;
        state.lightCoords = getPackedLightCoords(entity, partialTick);
        state.outlineColor = 0;
    }

    /** Submits what every entity draws besides itself (name tags and the like); nothing here. */
    public void submit(S state, PoseStack pose, SubmitNodeCollector collector, CameraRenderState camera) {
    }

    /** The packed light at the block holding the entity's light probe. */
    public final int getPackedLightCoords(T entity, float partialTick) {
        BlockPos pos = BlockPos.containing(entity.getLightProbePosition(partialTick));
        return LevelRenderer.getLightCoords(entity.level(), pos);
    }
}
