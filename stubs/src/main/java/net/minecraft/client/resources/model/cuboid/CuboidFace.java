// Stand-in for Minecraft's CuboidFace; the real record ships with the game.
package net.minecraft.client.resources.model.cuboid;

/** A face of a model cuboid. */
public final class CuboidFace {
    private CuboidFace() {
    }

    /** The face's texture rectangle in 0..16 sprite units. */
    public record UVs(float minU, float minV, float maxU, float maxV) {
    }

    /** A rotation of the whole cuboid about one axis. */
    public record Rotation(org.joml.Vector3fc origin, net.minecraft.core.Direction.Axis axis, float angle) {
    }
}
