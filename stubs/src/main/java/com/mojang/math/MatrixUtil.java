// Stand-in for Mojang's MatrixUtil; the real class ships with the game.
package com.mojang.math;

import org.joml.Matrix4f;

public final class MatrixUtil {
    private MatrixUtil() {
    }

    /** Multiplies every component of the matrix by the scalar. */
    public static void mulComponentWise(Matrix4f matrix, float scalar) {
        matrix.set(
                matrix.m00() * scalar, matrix.m01() * scalar, matrix.m02() * scalar, matrix.m03() * scalar,
                matrix.m10() * scalar, matrix.m11() * scalar, matrix.m12() * scalar, matrix.m13() * scalar,
                matrix.m20() * scalar, matrix.m21() * scalar, matrix.m22() * scalar, matrix.m23() * scalar,
                matrix.m30() * scalar, matrix.m31() * scalar, matrix.m32() * scalar, matrix.m33() * scalar);
    }
}
