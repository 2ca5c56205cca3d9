// Stand-in for Minecraft's Camera; the real class ships with the game.
package net.minecraft.client;

import net.minecraft.world.level.material.FogType;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Where the view is and how it is turned; a run can place it. */
public class Camera {
    private Vec3 position = Vec3.ZERO;
    private final Quaternionf rotation = new Quaternionf();
    private FogType fluidInCamera = FogType.NONE;

    public Vec3 position() {
        return position;
    }

    public Quaternionf rotation() {
        return rotation;
    }

    public FogType getFluidInCamera() {
        return fluidInCamera;
    }
}
