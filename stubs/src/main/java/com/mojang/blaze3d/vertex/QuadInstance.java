// Stand-in for Mojang's QuadInstance; the real class ships with the game.
package com.mojang.blaze3d.vertex;

import java.util.Arrays;

/** Per-vertex colour and light of one quad being written, plus its overlay. */
public class QuadInstance {
    private final int[] colors = {-1, -1, -1, -1};
    private final int[] lightCoords = new int[4];
    private int overlayCoords;

    public void setColor(int color) {
        Arrays.fill(colors, color);
    }

    public int getColor(int vertex) {
        return colors[vertex];
    }

    public void setLightCoords(int light) {
        Arrays.fill(lightCoords, light);
    }

    public void setLightCoords(int vertex, int light) {
        lightCoords[vertex] = light;
    }

    public int getLightCoords(int vertex) {
        return lightCoords[vertex];
    }

    public void setOverlayCoords(int overlay) {
        overlayCoords = overlay;
    }

    public int getOverlayCoords() {
        return overlayCoords;
    }
}
