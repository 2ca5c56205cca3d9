// Stand-in for Minecraft's LivingEntityRenderState; the real class ships with the game.
package net.minecraft.client.renderer.entity.state;

/** The captured state of a living entity. */
public class LivingEntityRenderState extends EntityRenderState {
}
