package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.machine.SideConfig;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.function.Function;

import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.util.Mth;

import org.joml.Vector3f;
import org.jspecify.annotations.Nullable;

/**
 * A small rotatable cube for the side-configuration popup: each face of the machine is one face
 * of the cube, drawn in its mode's colour, and a click picks the face under the mouse. Dragging
 * turns the cube so the back and bottom can be reached.
 *
 * <p>The cube is projected orthographically: the front faces the viewer at no rotation, and only
 * faces turned toward the viewer are drawn and picked, nearest last.
 */
final class SideCube {
    /** One visible face on screen: its four corners in screen space and its depth (larger is nearer). */
    record Quad(SideConfig.Face face, float[] xs, float[] ys, float depth) {
        /** Whether the point lies inside the (convex) quad, whichever way it winds. */
        boolean contains(double x, double y) {
            int sign = 0;
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                double cross = (xs[j] - xs[i]) * (y - ys[i]) - (ys[j] - ys[i]) * (x - xs[i]);
                int s = cross > 0 ? 1 : cross < 0 ? -1 : 0;
                if (s == 0) {
                    continue;
                }
                if (sign == 0) {
                    sign = s;
                } else if (s != sign) {
                    return false;
                }
            }
            return true;
        }
    }

    /** Radians per pixel dragged. */
    private static final float TURN = 0.02f;

    /** Turned so that the front, top and one side show at first. */
    private float yaw = -0.6f;
    private float pitch = -0.45f;

    /** The faces turned toward the viewer, projected about (cx, cy) for a cube of half-size {@code half}; far first. */
    List<Quad> visible(float cx, float cy, float half) {
        List<Quad> out = new ArrayList<>();
        for (SideConfig.Face face : SideConfig.Face.values()) {
            Vector3f n = turn(normal(face));
            // The viewer looks along +Z, so faces with a normal toward -Z face the viewer.
            if (n.z >= -1e-3f) {
                continue;
            }
            float[][] corners = corners(face);
            float[] xs = new float[4];
            float[] ys = new float[4];
            for (int i = 0; i < 4; i++) {
                Vector3f p = turn(new Vector3f(corners[i][0], corners[i][1], corners[i][2]));
                xs[i] = cx + p.x * half;
                ys[i] = cy - p.y * half;
            }
            out.add(new Quad(face, xs, ys, -n.z));
        }
        out.sort(Comparator.comparingDouble(Quad::depth));
        return out;
    }

    /** The nearest visible face under the point, or null when the point misses the cube. */
    SideConfig.@Nullable Face pick(List<Quad> quads, double mouseX, double mouseY) {
        for (int i = quads.size() - 1; i >= 0; i--) {
            if (quads.get(i).contains(mouseX, mouseY)) {
                return quads.get(i).face();
            }
        }
        return null;
    }

    /**
     * Draws the faces far to near in their colours (the hovered one lighter), a dot on faces
     * that eject, and each face's label at its centre.
     */
    void draw(GuiGraphicsExtractor graphics, Font font, List<Quad> quads, Function<SideConfig.Face, Integer> color,
              Function<SideConfig.Face, Boolean> eject, Function<SideConfig.Face, String> label,
              SideConfig.@Nullable Face hover) {
        for (Quad quad : quads) {
            int rgb = color.apply(quad.face());
            if (quad.face() == hover) {
                rgb = 0xFF000000 | FxDraw.lerpRgb(rgb & 0xFFFFFF, 0xFFFFFF, 0.35f);
            }
            fill(graphics, quad, rgb);
            int mx = Math.round((quad.xs()[0] + quad.xs()[1] + quad.xs()[2] + quad.xs()[3]) / 4f);
            int my = Math.round((quad.ys()[0] + quad.ys()[1] + quad.ys()[2] + quad.ys()[3]) / 4f);
            if (eject.apply(quad.face())) {
                graphics.fill(mx - 5, my - 5, mx - 2, my - 2, 0xFFFFFFFF);
            }
            graphics.centeredText(font, label.apply(quad.face()), mx, my - 4, 0xFFFFFFFF);
        }
    }

    /** Turns the cube by a mouse drag: sideways turns about the vertical, up and down tilts. */
    void rotate(double dx, double dy) {
        yaw += (float) dx * TURN;
        pitch = Mth.clamp(pitch + (float) dy * TURN, -Mth.HALF_PI, Mth.HALF_PI);
    }

    /** Fills a convex quad row by row, since the extractor fills only rectangles. */
    private static void fill(GuiGraphicsExtractor graphics, Quad quad, int argb) {
        float top = Float.MAX_VALUE, bottom = -Float.MAX_VALUE;
        for (float y : quad.ys()) {
            top = Math.min(top, y);
            bottom = Math.max(bottom, y);
        }
        for (int y = Mth.floor(top); y < Mth.ceil(bottom); y++) {
            float row = y + 0.5f;
            float left = Float.MAX_VALUE, right = -Float.MAX_VALUE;
            for (int i = 0; i < 4; i++) {
                int j = (i + 1) % 4;
                float y0 = quad.ys()[i], y1 = quad.ys()[j];
                if ((row < y0) == (row < y1)) {
                    continue;
                }
                float x = quad.xs()[i] + (row - y0) / (y1 - y0) * (quad.xs()[j] - quad.xs()[i]);
                left = Math.min(left, x);
                right = Math.max(right, x);
            }
            if (left < right) {
                graphics.fill(Math.round(left), y, Math.round(right), y + 1, argb);
            }
        }
    }

    private Vector3f turn(Vector3f v) {
        return v.rotateY(yaw).rotateX(pitch);
    }

    /** The face's outward normal; the front faces the viewer (-Z), left is the viewer's left. */
    private static Vector3f normal(SideConfig.Face face) {
        return switch (face) {
            case FRONT -> new Vector3f(0, 0, -1);
            case BACK -> new Vector3f(0, 0, 1);
            case LEFT -> new Vector3f(-1, 0, 0);
            case RIGHT -> new Vector3f(1, 0, 0);
            case TOP -> new Vector3f(0, 1, 0);
            case BOTTOM -> new Vector3f(0, -1, 0);
        };
    }

    /** The four corners of the face on the unit cube (-1..1), in order around it. */
    private static float[][] corners(SideConfig.Face face) {
        Vector3f n = normal(face);
        // two axes spanning the face
        Vector3f u = Math.abs(n.y) > 0.5f ? new Vector3f(1, 0, 0) : new Vector3f(0, 1, 0);
        Vector3f v = new Vector3f(n).cross(u);
        float[][] out = new float[4][];
        float[][] signs = {{-1, -1}, {1, -1}, {1, 1}, {-1, 1}};
        for (int i = 0; i < 4; i++) {
            out[i] = new float[] {n.x + u.x * signs[i][0] + v.x * signs[i][1],
                    n.y + u.y * signs[i][0] + v.y * signs[i][1], n.z + u.z * signs[i][0] + v.z * signs[i][1]};
        }
        return out;
    }
}
