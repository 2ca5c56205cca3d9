// Stand-in for Minecraft's CubeDeformation; the real class ships with the game.
package net.minecraft.client.model.geom.builders;

/** How far a box grows on each side, per axis (negative shrinks it). */
public record CubeDeformation(float growX, float growY, float growZ) {
    public static final CubeDeformation NONE = new CubeDeformation(0.0F);

    public CubeDeformation(float grow) {
        this(grow, grow, grow);
    }
}
