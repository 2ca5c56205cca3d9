// Stand-in for Minecraft's ModelState; the real interface ships with the game.
package net.minecraft.client.renderer.block.dispatch;

/** The rotation a model is baked with; the defaults are the identity. */
public interface ModelState {
}
