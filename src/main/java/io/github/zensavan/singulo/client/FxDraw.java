package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Effect geometry shared by the renderers: beams, rings, sectors, boxes,
 * billboards, flares, spheres and crescents, all written as quads into any
 * entity-format consumer. Angles in the horizontal shapes run from +X (0
 * degrees) toward +Z (90 degrees), the convention the callers use.
 */
public final class FxDraw {

    /** A plain white texture, so that the vertex colour alone decides what an effect shows. */
    public static final Identifier WHITE = Singulo.id("textures/misc/white.png");

    /** Packed full-bright light: effects ignore world lighting. */
    private static final int FULL_BRIGHT = 0xF000F0;

    private FxDraw() {}

    /** Blends two RGB colours channel by channel; {@code t} 0 gives {@code a}, 1 gives {@code b}. */
    public static int lerpRgb(int a, int b, float t) {
        int r = (int) Mth.lerp(t, a >> 16 & 0xFF, b >> 16 & 0xFF);
        int g = (int) Mth.lerp(t, a >> 8 & 0xFF, b >> 8 & 0xFF);
        int bl = (int) Mth.lerp(t, a & 0xFF, b & 0xFF);
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | bl & 0xFF;
    }

    /** The additive emissive buffer that glows draw into (depth-tested through {@link GlowDepth}). */
    public static VertexConsumer glow(MultiBufferSource buffers) {
        return GlowDepth.of(buffers, WHITE);
    }

    /** One vertex in the entity format: colour, a centred UV, no overlay, the given light and normal. */
    public static void vertex(VertexConsumer vc, PoseStack.Pose pose, float x, float y, float z, int rgb, int alpha,
                              int light, float nx, float ny, float nz) {
        vc.addVertex(pose, x, y, z)
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, Mth.clamp(alpha, 0, 255))
                .setUv(0.5f, 0.5f)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, nx, ny, nz);
    }

    /** A rotation that turns +Z onto {@code dir}. */
    public static Quaternionf orient(Vec3 dir) {
        Vector3f to = new Vector3f((float) dir.x, (float) dir.y, (float) dir.z);
        if (to.lengthSquared() < 1e-12f) {
            return new Quaternionf();
        }
        return new Quaternionf().rotationTo(new Vector3f(0, 0, 1), to.normalize());
    }

    /**
     * A beam from {@code from} to {@code to}: two crossed quads of the given full width, so it
     * reads as a shaft from every side.
     */
    public static void beam(PoseStack.Pose pose, VertexConsumer vc, Vec3 from, Vec3 to, float width, int rgb,
                            int alpha) {
        Vec3 axis = to.subtract(from);
        if (axis.lengthSqr() < 1e-12) {
            return;
        }
        Vec3 dir = axis.normalize();
        // Any vector not parallel to the axis gives the first side; the second is square to both.
        Vec3 helper = Math.abs(dir.y) < 0.99 ? new Vec3(0, 1, 0) : new Vec3(1, 0, 0);
        Vec3 side1 = dir.cross(helper).normalize().scale(width / 2.0);
        Vec3 side2 = dir.cross(side1).normalize().scale(width / 2.0);
        for (Vec3 side : new Vec3[] {side1, side2}) {
            Vec3 n = dir.cross(side).normalize();
            quad(vc, pose, from.subtract(side), from.add(side), to.add(side), to.subtract(side),
                    rgb, alpha, alpha, FULL_BRIGHT, n);
        }
    }

    /** A flat ring in the XZ plane; alpha runs from {@code alphaInner} at the inner edge to {@code alphaOuter}. */
    public static void ring(PoseStack.Pose pose, VertexConsumer vc, float inner, float outer, int rgb, int alphaInner,
                            int alphaOuter) {
        sector(pose, vc, inner, outer, 0f, 360f, rgb, alphaInner, alphaOuter);
    }

    /** The part of a ring between two angles (degrees from +X toward +Z), in the XZ plane. */
    public static void sector(PoseStack.Pose pose, VertexConsumer vc, float inner, float outer, float fromDeg,
                              float toDeg, int rgb, int alphaInner, int alphaOuter) {
        float span = toDeg - fromDeg;
        if (span <= 0f) {
            return;
        }
        int steps = Math.max(1, Mth.ceil(span / 360f * 48f));
        for (int i = 0; i < steps; i++) {
            float a0 = (fromDeg + span * i / steps) * Mth.DEG_TO_RAD;
            float a1 = (fromDeg + span * (i + 1) / steps) * Mth.DEG_TO_RAD;
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            vertex(vc, pose, c0 * inner, 0, s0 * inner, rgb, alphaInner, FULL_BRIGHT, 0, 1, 0);
            vertex(vc, pose, c0 * outer, 0, s0 * outer, rgb, alphaOuter, FULL_BRIGHT, 0, 1, 0);
            vertex(vc, pose, c1 * outer, 0, s1 * outer, rgb, alphaOuter, FULL_BRIGHT, 0, 1, 0);
            vertex(vc, pose, c1 * inner, 0, s1 * inner, rgb, alphaInner, FULL_BRIGHT, 0, 1, 0);
        }
    }

    /**
     * A crescent in the XZ plane between two angles: the outer edge lies on {@code size}, and
     * the band is {@code width} thick in the middle, tapering to points at both ends.
     */
    public static void crescent(PoseStack.Pose pose, VertexConsumer vc, float fromDeg, float toDeg, float size,
                                float width, int rgb, int alpha) {
        float span = toDeg - fromDeg;
        if (span <= 0f) {
            return;
        }
        int steps = Math.max(2, Mth.ceil(span / 360f * 64f));
        for (int i = 0; i < steps; i++) {
            float u0 = (float) i / steps, u1 = (float) (i + 1) / steps;
            float a0 = (fromDeg + span * u0) * Mth.DEG_TO_RAD;
            float a1 = (fromDeg + span * u1) * Mth.DEG_TO_RAD;
            float in0 = size - width * Mth.sin(u0 * Mth.PI);
            float in1 = size - width * Mth.sin(u1 * Mth.PI);
            float c0 = Mth.cos(a0), s0 = Mth.sin(a0), c1 = Mth.cos(a1), s1 = Mth.sin(a1);
            vertex(vc, pose, c0 * in0, 0, s0 * in0, rgb, alpha, FULL_BRIGHT, 0, 1, 0);
            vertex(vc, pose, c0 * size, 0, s0 * size, rgb, alpha, FULL_BRIGHT, 0, 1, 0);
            vertex(vc, pose, c1 * size, 0, s1 * size, rgb, alpha, FULL_BRIGHT, 0, 1, 0);
            vertex(vc, pose, c1 * in1, 0, s1 * in1, rgb, alpha, FULL_BRIGHT, 0, 1, 0);
        }
    }

    /** An opaque-alpha axis-aligned box. */
    public static void box(PoseStack pose, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1,
                           float z1, int light, int rgb) {
        box(pose, vc, x0, y0, z0, x1, y1, z1, light, rgb, 255);
    }

    /** An axis-aligned box with all six faces in one colour and alpha. */
    public static void box(PoseStack pose, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1,
                           float z1, int light, int rgb, int alpha) {
        PoseStack.Pose p = pose.last();
        // down, up, north, south, west, east
        face(vc, p, x0, y0, z0, x1, y0, z0, x1, y0, z1, x0, y0, z1, rgb, alpha, light, 0, -1, 0);
        face(vc, p, x0, y1, z0, x0, y1, z1, x1, y1, z1, x1, y1, z0, rgb, alpha, light, 0, 1, 0);
        face(vc, p, x0, y0, z0, x0, y1, z0, x1, y1, z0, x1, y0, z0, rgb, alpha, light, 0, 0, -1);
        face(vc, p, x0, y0, z1, x1, y0, z1, x1, y1, z1, x0, y1, z1, rgb, alpha, light, 0, 0, 1);
        face(vc, p, x0, y0, z0, x0, y0, z1, x0, y1, z1, x0, y1, z0, rgb, alpha, light, -1, 0, 0);
        face(vc, p, x1, y0, z0, x1, y1, z0, x1, y1, z1, x1, y0, z1, rgb, alpha, light, 1, 0, 0);
    }

    /**
     * A textured box: the corners in block units, the matching corners in texels of a 16x16
     * texture. Each face takes its UV from the two axes it spans, as a block model face does.
     */
    public static void pixelBox(PoseStack pose, VertexConsumer vc, float x0, float y0, float z0, float x1, float y1,
                                float z1, float u0, float v0, float w0, float u1, float v1, float w1, int light,
                                int rgb) {
        PoseStack.Pose p = pose.last();
        float a0 = u0 / 16f, a1 = u1 / 16f, b0 = v0 / 16f, b1 = v1 / 16f, c0 = w0 / 16f, c1 = w1 / 16f;
        // down and up: x -> u, z -> v
        tex(vc, p, x0, y0, z0, a0, c0, x1, y0, z0, a1, c0, x1, y0, z1, a1, c1, x0, y0, z1, a0, c1, light, rgb, 0, -1, 0);
        tex(vc, p, x0, y1, z0, a0, c0, x0, y1, z1, a0, c1, x1, y1, z1, a1, c1, x1, y1, z0, a1, c0, light, rgb, 0, 1, 0);
        // north and south: x -> u, y -> v (texture top at the box top)
        tex(vc, p, x0, y0, z0, a0, 1 - b0, x0, y1, z0, a0, 1 - b1, x1, y1, z0, a1, 1 - b1, x1, y0, z0, a1, 1 - b0,
                light, rgb, 0, 0, -1);
        tex(vc, p, x0, y0, z1, a0, 1 - b0, x1, y0, z1, a1, 1 - b0, x1, y1, z1, a1, 1 - b1, x0, y1, z1, a0, 1 - b1,
                light, rgb, 0, 0, 1);
        // west and east: z -> u, y -> v
        tex(vc, p, x0, y0, z0, c0, 1 - b0, x0, y0, z1, c1, 1 - b0, x0, y1, z1, c1, 1 - b1, x0, y1, z0, c0, 1 - b1,
                light, rgb, -1, 0, 0);
        tex(vc, p, x1, y0, z0, c0, 1 - b0, x1, y1, z0, c0, 1 - b1, x1, y1, z1, c1, 1 - b1, x1, y0, z1, c1, 1 - b0,
                light, rgb, 1, 0, 0);
    }

    /** A square of half-size {@code size} facing the camera. */
    public static void billboard(PoseStack pose, VertexConsumer vc, Quaternionf camera, float size, int rgb,
                                 int alpha) {
        pose.pushPose();
        pose.mulPose(camera);
        PoseStack.Pose p = pose.last();
        face(vc, p, -size, -size, 0, size, -size, 0, size, size, 0, -size, size, 0, rgb, alpha, FULL_BRIGHT, 0, 0, 1);
        pose.popPose();
    }

    /**
     * A thin streak through the centre, facing the camera and turned by {@code angleDeg}: bright
     * in the middle, fading to its two tips {@code length} away.
     */
    public static void flare(PoseStack pose, VertexConsumer vc, Quaternionf camera, float length, float width,
                             float angleDeg, int rgb, int alpha) {
        pose.pushPose();
        pose.mulPose(camera);
        pose.mulPose(new Quaternionf().rotationZ(angleDeg * Mth.DEG_TO_RAD));
        PoseStack.Pose p = pose.last();
        float h = width / 2f;
        // two halves, each a quad from the bright waist to a faded tip
        vertex(vc, p, 0, -h, 0, rgb, alpha, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, length, 0, 0, rgb, 0, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, length, 0, 0, rgb, 0, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, 0, h, 0, rgb, alpha, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, 0, h, 0, rgb, alpha, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, -length, 0, 0, rgb, 0, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, -length, 0, 0, rgb, 0, FULL_BRIGHT, 0, 0, 1);
        vertex(vc, p, 0, -h, 0, rgb, alpha, FULL_BRIGHT, 0, 0, 1);
        pose.popPose();
    }

    /** Three rings on crossed axes, each turned by {@code angle} degrees at its own rate. */
    public static void gyroRings(PoseStack pose, VertexConsumer vc, float radius, float width, float angle, int rgb,
                                 int alpha) {
        Quaternionf[] tilts = {
                new Quaternionf().rotationY(angle * Mth.DEG_TO_RAD),
                new Quaternionf().rotationX(Mth.HALF_PI).rotateZ(angle * 1.3f * Mth.DEG_TO_RAD),
                new Quaternionf().rotationZ(Mth.HALF_PI).rotateX(-angle * 0.7f * Mth.DEG_TO_RAD)};
        for (Quaternionf tilt : tilts) {
            pose.pushPose();
            pose.mulPose(tilt);
            ring(pose.last(), vc, radius, radius + width, rgb, alpha, alpha);
            pose.popPose();
        }
    }

    /** A double pyramid: square waist of half-width {@code halfW}, tips {@code halfH} up and down. */
    public static void octahedron(PoseStack.Pose pose, VertexConsumer vc, float halfW, float halfH, int rgb,
                                  int alpha) {
        float[][] waist = {{halfW, 0}, {0, halfW}, {-halfW, 0}, {0, -halfW}};
        for (int i = 0; i < 4; i++) {
            float[] a = waist[i], b = waist[(i + 1) % 4];
            for (int tip = -1; tip <= 1; tip += 2) {
                Vector3f n = new Vector3f(a[0] + b[0], tip * halfW * halfW / Math.max(halfH, 1e-4f), a[1] + b[1])
                        .normalize();
                float y = tip * halfH;
                // a triangle written as a quad with the tip twice
                vertex(vc, pose, a[0], 0, a[1], rgb, alpha, FULL_BRIGHT, n.x, n.y, n.z);
                vertex(vc, pose, b[0], 0, b[1], rgb, alpha, FULL_BRIGHT, n.x, n.y, n.z);
                vertex(vc, pose, 0, y, 0, rgb, alpha, FULL_BRIGHT, n.x, n.y, n.z);
                vertex(vc, pose, 0, y, 0, rgb, alpha, FULL_BRIGHT, n.x, n.y, n.z);
            }
        }
    }

    /** An opaque sphere about the origin, with outward normals. */
    public static void sphere(PoseStack.Pose pose, VertexConsumer vc, float radius, int rgb, int light) {
        int rings = 12, segments = 20;
        for (int i = 0; i < rings; i++) {
            float t0 = Mth.PI * i / rings, t1 = Mth.PI * (i + 1) / rings;
            for (int j = 0; j < segments; j++) {
                float p0 = Mth.TWO_PI * j / segments, p1 = Mth.TWO_PI * (j + 1) / segments;
                spherePoint(vc, pose, radius, t0, p0, rgb, light);
                spherePoint(vc, pose, radius, t0, p1, rgb, light);
                spherePoint(vc, pose, radius, t1, p1, rgb, light);
                spherePoint(vc, pose, radius, t1, p0, rgb, light);
            }
        }
    }

    private static void spherePoint(VertexConsumer vc, PoseStack.Pose pose, float radius, float theta, float phi,
                                    int rgb, int light) {
        float nx = Mth.sin(theta) * Mth.cos(phi), ny = Mth.cos(theta), nz = Mth.sin(theta) * Mth.sin(phi);
        vertex(vc, pose, nx * radius, ny * radius, nz * radius, rgb, 255, light, nx, ny, nz);
    }

    private static void quad(VertexConsumer vc, PoseStack.Pose pose, Vec3 a, Vec3 b, Vec3 c, Vec3 d, int rgb,
                             int alphaAB, int alphaCD, int light, Vec3 n) {
        vertex(vc, pose, (float) a.x, (float) a.y, (float) a.z, rgb, alphaAB, light, (float) n.x, (float) n.y, (float) n.z);
        vertex(vc, pose, (float) b.x, (float) b.y, (float) b.z, rgb, alphaAB, light, (float) n.x, (float) n.y, (float) n.z);
        vertex(vc, pose, (float) c.x, (float) c.y, (float) c.z, rgb, alphaCD, light, (float) n.x, (float) n.y, (float) n.z);
        vertex(vc, pose, (float) d.x, (float) d.y, (float) d.z, rgb, alphaCD, light, (float) n.x, (float) n.y, (float) n.z);
    }

    private static void face(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az, float bx, float by,
                             float bz, float cx, float cy, float cz, float dx, float dy, float dz, int rgb, int alpha,
                             int light, float nx, float ny, float nz) {
        vertex(vc, p, ax, ay, az, rgb, alpha, light, nx, ny, nz);
        vertex(vc, p, bx, by, bz, rgb, alpha, light, nx, ny, nz);
        vertex(vc, p, cx, cy, cz, rgb, alpha, light, nx, ny, nz);
        vertex(vc, p, dx, dy, dz, rgb, alpha, light, nx, ny, nz);
    }

    private static void tex(VertexConsumer vc, PoseStack.Pose p, float ax, float ay, float az, float au, float av,
                            float bx, float by, float bz, float bu, float bv, float cx, float cy, float cz, float cu,
                            float cv, float dx, float dy, float dz, float du, float dv, int light, int rgb, float nx,
                            float ny, float nz) {
        texVertex(vc, p, ax, ay, az, au, av, light, rgb, nx, ny, nz);
        texVertex(vc, p, bx, by, bz, bu, bv, light, rgb, nx, ny, nz);
        texVertex(vc, p, cx, cy, cz, cu, cv, light, rgb, nx, ny, nz);
        texVertex(vc, p, dx, dy, dz, du, dv, light, rgb, nx, ny, nz);
    }

    private static void texVertex(VertexConsumer vc, PoseStack.Pose p, float x, float y, float z, float u, float v,
                                  int light, int rgb, float nx, float ny, float nz) {
        vc.addVertex(p, x, y, z)
                .setColor(rgb >> 16 & 0xFF, rgb >> 8 & 0xFF, rgb & 0xFF, 255)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(p, nx, ny, nz);
    }
}
