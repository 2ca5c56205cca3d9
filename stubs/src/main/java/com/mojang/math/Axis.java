// Stand-in for Mojang's Axis; the real interface ships with the game.
package com.mojang.math;

import org.joml.Quaternionf;

/** A rotation axis that builds quaternions from angles. */
@FunctionalInterface
public interface Axis {
    Axis XP = radians -> new Quaternionf().rotateX(radians);
    Axis YP = radians -> new Quaternionf().rotateY(radians);
    Axis ZP = radians -> new Quaternionf().rotateZ(radians);

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
