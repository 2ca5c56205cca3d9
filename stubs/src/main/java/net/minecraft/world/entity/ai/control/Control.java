// Stand-in for Minecraft's Control; the real interface ships with the game.
package net.minecraft.world.entity.ai.control;

/** Steering helpers shared by the mob controls. */
public interface Control {
    default float rotateTowards(float from, float to, float maxStep) {
        float delta = net.minecraft.util.Mth.degreesDifference(from, to);
        float step = Math.clamp(delta, -maxStep, maxStep);
        return from + step;
    }
}
