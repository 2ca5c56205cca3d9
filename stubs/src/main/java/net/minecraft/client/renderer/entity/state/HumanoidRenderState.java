// Stand-in for Minecraft's HumanoidRenderState; the real class ships with the game.
package net.minecraft.client.renderer.entity.state;

/** The captured state of a humanoid entity. */
public class HumanoidRenderState extends LivingEntityRenderState {
}
