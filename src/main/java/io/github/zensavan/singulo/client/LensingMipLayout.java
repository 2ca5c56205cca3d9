package io.github.zensavan.singulo.client;

/**
 * Dimension policy for LOD0 plus a 2×2 reduction chain ending at 1×1.
 */
final class LensingMipLayout {
    private LensingMipLayout() {
    }

    static int levels(int width, int height) {
        if (width < 1 || height < 1) {
            throw new IllegalArgumentException("Positive texture dimensions required");
        }
        // Levels follow the smaller side: 1080 has 11 significant bits, so 11 levels.
        return 32 - Integer.numberOfLeadingZeros(Math.min(width, height));
    }
}
