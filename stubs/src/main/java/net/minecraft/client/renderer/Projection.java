// Stand-in for Minecraft's Projection; the real class ships with the game.
package net.minecraft.client.renderer;

import org.joml.Matrix4f;

/** A projection of the view; here the identity until set. */
public class Projection {
    private final Matrix4f matrix = new Matrix4f();

    /** Writes the projection matrix into {@code out} and returns it. */
    public Matrix4f getMatrix(Matrix4f out) {
        return out.set(matrix);
    }
}
