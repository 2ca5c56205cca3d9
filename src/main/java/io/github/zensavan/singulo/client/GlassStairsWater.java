/*
 * Splits fluid geometry into the parts of a block left open by glass. Capture collects the
 * vertices that the vanilla fluid renderer writes, and finish regroups them into quads. It clips
 * each quad against every empty octant box with clip and re-emits the pieces as quads through
 * emitPolygon. When any octant is filled, borders adds water-textured faces where open water meets
 * glass, and outsideWater adds faces where filled octants touch same-type fluid next door. Capture
 * must receive all vertices before finish is called, since finish reads them through done.
 */
package io.github.zensavan.singulo.client;

import com.mojang.blaze3d.vertex.VertexConsumer;

import io.github.zensavan.singulo.block.GlassJoin;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.FluidModel;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.CardinalLighting;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;

/**
 * 階段型ガラス内の水を描画する。バニラの水ジオメトリを取り込み、ガラスで埋まっていない
 * オクタントごとにクリップして出力し、ガラスとの境界面を補う。
 */
public final class GlassStairsWater {

    /** クリップ境界に持たせる余裕。 */
    private static final float EPS = 1.0E-4f;

    private GlassStairsWater() {}

    /** バニラの水描画が出力する頂点を取り込み、クワッド単位でクリップできるようにする。 */
    public static final class Capture implements VertexConsumer {
        /**
         * Vertices completed so far, in emission order; finish reads them four at a time as quads.
         */
        final List<V> verts = new ArrayList<>();
        private float x, y, z, u, v, nx, ny, nz;
        /**
         * Colour defaults to opaque white and light to zero, and none of these fields is reset
         * after a vertex is stored, so a vertex that skips a setter inherits the previous vertex's
         * value.
         */
        private int r = 255, g = 255, b = 255, a = 255, l0, l1;
        private boolean open;

        /**
         * A vertex is stored only when the next one starts or done is called, because the setters
         * for a vertex arrive after its addVertex call.
         */
        private void flush() {
            if (!open) {
                return;
            }
            verts.add(new V(x, y, z, r, g, b, a, u, v, l0, l1, nx, ny, nz));
            open = false;
        }

        @Override
        public VertexConsumer addVertex(float px, float py, float pz) {
            flush();
            x = px;
            y = py;
            z = pz;
            open = true;
            return this;
        }

        @Override
        public VertexConsumer setColor(int r, int g, int b, int a) {
            this.r = r;
            this.g = g;
            this.b = b;
            this.a = a;
            return this;
        }

        @Override
        public VertexConsumer setUv(float u, float v) {
            this.u = u;
            this.v = v;
            return this;
        }

        /**
         * The overlay coordinates are dropped, and emit never writes any back.
         */
        @Override
        public VertexConsumer setUv1(int u, int v) {
            return this;
        }

        @Override
        public VertexConsumer setUv2(int u, int v) {
            l0 = u;
            l1 = v;
            return this;
        }

        @Override
        public VertexConsumer setNormal(float nx, float ny, float nz) {
            this.nx = nx;
            this.ny = ny;
            this.nz = nz;
            return this;
        }

        @Override
        public VertexConsumer setColor(int argb) {
            // Unpacks ARGB: 0x80FF2010 gives r 255, g 32, b 16 and a 128, and the unsigned shift
            // keeps alpha positive.
            return setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, argb >>> 24);
        }

        @Override
        public VertexConsumer setLineWidth(float ignored) {
            return this;
        }

        /**
         * Stores the last open vertex, which no later addVertex would flush.
         */
        List<V> done() {
            flush();
            return verts;
        }
    }

    /**
     * 取り込んだクワッドを空きオクタントごとにクリップして出力する。ガラスで埋まった
     * オクタントがある場合は境界面も描く。
     */
    public static void finish(
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer out,
            BlockState state,
            FluidState fluid,
            Capture capture,
            int light,
            FluidModel model) {
        // Bit q stands for the octant with x = q & 1, y = (q >> 1) & 1 and z = (q >> 2) & 1, so q
        // = 6 is x 0, y 1, z 1; a set bit marks an octant the water is kept out of.
        int mask = GlassJoin.filledOctants(state);
        // Masking with 0xF gives the block's offset inside its 16-block section, e.g. x 37 gives 5
        // and x -3 gives 13; this is the frame in which the clip bounds are compared against the
        // captured vertices.
        float ox = pos.getX() & 0xF;
        float oy = pos.getY() & 0xF;
        float oz = pos.getZ() & 0xF;
        var vertices = capture.done();

        // Steps by four, so a tail of fewer than four vertices is never emitted.
        for (int i = 0; i + 3 < vertices.size(); i += 4) {
            var quad = List.of(vertices.get(i), vertices.get(i + 1), vertices.get(i + 2), vertices.get(i + 3));
            // With nothing filled, the quad passes through untouched and no borders are added.
            if (mask == 0) {
                quad.forEach(v -> v.emit(out));
                continue;
            }
            // Each empty octant gets its own clipped copy of the quad, so a quad crossing several
            // empty octants is emitted in pieces that meet on the half-block planes.
            for (int q = 0; q < 8; q++) {
                if (((mask >> q) & 1) != 0) {
                    continue;
                }
                var cur = quad;
                var lo = new float[] {ox, oy, oz};
                var side = new int[] {q & 1, (q >> 1) & 1, (q >> 2) & 1};
                // Clipping stops early once fewer than three vertices remain, since nothing can
                // then be emitted.
                for (int ax = 0; ax < 3 && cur.size() >= 3; ax++) {
                    // For q = 5, side is {1, 0, 1}, so the box is x in [ox+0.5, ox+1], y in [oy,
                    // oy+0.5] and z in [oz+0.5, oz+1]; EPS widens each bound so that vertices
                    // lying exactly on a plane are kept.
                    float mn = lo[ax] + side[ax] * 0.5f;
                    cur = clip(cur, ax, mn - EPS, true);
                    cur = clip(cur, ax, mn + 0.5f + EPS, false);
                }
                emitPolygon(cur, out);
            }
        }
        // Border faces are only needed when some octant is filled.
        if (mask != 0) {
            borders(level, pos, out, state, fluid, mask, light, ox, oy, oz, model);
        }
    }

    /** 軸 a について upper なら >= t、そうでなければ <= t の側のポリゴンを残し、
        境界をまたぐ辺には補間した頂点を加える。 */
    private static List<V> clip(List<V> poly, int a, float t, boolean upper) {
        var out = new ArrayList<V>(poly.size() + 2);
        for (int i = 0; i < poly.size(); i++) {
            var p = poly.get(i);
            var q = poly.get((i + 1) % poly.size());
            // pv and qv are signed distances that are non-negative on the kept side, so the same
            // tests serve both the lower and the upper bound.
            float pv = upper ? p.axis(a) - t : t - p.axis(a);
            float qv = upper ? q.axis(a) - t : t - q.axis(a);
            // A vertex exactly on the plane, at distance 0, counts as kept.
            if (pv >= 0) {
                out.add(p);
            }
            if ((pv >= 0) != (qv >= 0)) {
                // t = pv / (pv - qv) is where the edge crosses the plane, e.g. pv 0.2 and qv -0.6
                // give t 0.25; the signs differ here, so the divisor is never zero.
                out.add(p.lerp(q, pv / (pv - qv)));
            }
        }
        return out;
    }

    /** 凸ポリゴンを扇状に分けてクワッドとして出力する。余った三角形は最後の頂点を重ねる。 */
    private static void emitPolygon(List<V> poly, VertexConsumer out) {
        // Fewer than three vertices is a degenerate leftover from clipping and is dropped.
        if (poly.size() < 3) {
            return;
        }
        // Each quad covers the triangles (0, i, i+1) and (0, i+1, i+2). Five vertices give 0,1,2,3
        // and then 0,3,4,4, and a triangle gives 0,1,2,2.
        for (int i = 1; i + 1 < poly.size(); i += 2) {
            var a = poly.get(0);
            var b = poly.get(i);
            var c = poly.get(i + 1);
            var d = i + 2 < poly.size() ? poly.get(i + 2) : c;
            a.emit(out);
            b.emit(out);
            c.emit(out);
            d.emit(out);
        }
    }

    /** 空きオクタントの水がガラスに接する面と、埋まったオクタントの外側で隣の水に
        接する面に水のテクスチャを描く。 */
    private static void borders(
            BlockAndTintGetter level,
            BlockPos pos,
            VertexConsumer out,
            BlockState state,
            FluidState fluid,
            int mask,
            int light,
            float ox,
            float oy,
            float oz,
            FluidModel model) {
        var still = model.stillMaterial().sprite();
        // Without a tint source the colour factors are all 1, so the sprite is drawn unchanged.
        int tint = model.fluidTintSource() == null
                ? 0xFFFFFFFF
                : model.fluidTintSource().colorInWorld(fluid, state, level, pos);
        var w = new Quad(
                out,
                ox,
                oy,
                oz,
                still,
                ((tint >> 16) & 0xFF) / 255f,
                ((tint >> 8) & 0xFF) / 255f,
                (tint & 0xFF) / 255f,
                light,
                level);

        // The fluid's height in this block caps the water in the upper octants.
        float level0 = fluid.getHeight(level, pos);
        for (int q = 0; q < 8; q++) {
            if (((mask >> q) & 1) != 0) {
                outsideWater(level, pos, w, fluid, q);
                continue;
            }
            int nx = q & 1;
            int ny = (q >> 1) & 1;
            int nz = (q >> 2) & 1;
            float x0 = nx * 0.5f;
            float y0 = ny * 0.5f;
            float z0 = nz * 0.5f;
            float x1 = x0 + 0.5f;
            float z1 = z0 + 0.5f;
            // Lower octants are always full up to the half-block plane, while upper ones reach the
            // fluid height; with height 0.4, an upper octant's top of 0.4 is <= its y0 of 0.5, so
            // it is skipped.
            float top = ny == 1 ? level0 : 0.5f;
            if (top <= y0) {
                continue;
            }
            for (var face : Direction.values()) {
                int ax = nx + face.getStepX();
                int ay = ny + face.getStepY();
                int az = nz + face.getStepZ();
                // Neighbour octant coordinates outside 0..1 mean the face lies on the block
                // boundary, so the test moves to the adjacent block through glassAcross.
                boolean inside = ax >= 0 && ax < 2 && ay >= 0 && ay < 2 && az >= 0 && az < 2;
                boolean glass = inside ? ((mask >> (ax + 2 * ay + 4 * az)) & 1) != 0 : glassAcross(level, pos, fluid, face, nx, ny, nz);
                if (glass) {
                    // The face is the open octant's own box side toward the glass, running from y0
                    // up to the water top.
                    w.face(x0, y0, z0, x1, top, z1, face);
                }
            }
        }
    }

    /** 埋まったオクタントの外周で、隣のブロックに同じ種類の水がある面に水面を描く。 */
    private static void outsideWater(BlockAndTintGetter level, BlockPos pos, Quad w, FluidState fluid, int q) {
        // Octant coordinates use the same bit layout as the mask.
        int ox = q & 1;
        int oy = (q >> 1) & 1;
        int oz = (q >> 2) & 1;
        float x0 = ox * 0.5f;
        float y0 = oy * 0.5f;
        float z0 = oz * 0.5f;
        float x1 = x0 + 0.5f;
        float y1 = y0 + 0.5f;
        float z1 = z0 + 0.5f;
        for (var face : Direction.values()) {
            int ax = ox + face.getStepX();
            int ay = oy + face.getStepY();
            int az = oz + face.getStepZ();
            if (ax >= 0 && ax < 2 && ay >= 0 && ay < 2 && az >= 0 && az < 2) {
                continue; // ブロック内部の面は対象外
            }
            var adjPos = pos.relative(face);
            var adj = level.getBlockState(adjPos);
            var adjFluid = adj.getFluidState();

            if (adj.getBlock() instanceof GlassJoin.Shaped) {
                continue; // 隣の階段型ガラスは対象外
            }
            if (adjFluid.isEmpty() || !adjFluid.getType().isSame(fluid.getType())) {
                continue; // 隣に同じ種類の水がない
            }
            // Vertical neighbours use the full octant height, while side neighbours are capped by
            // their own fluid height; on an upper octant, a neighbour height of 0.7 gives a face
            // from 0.5 to 0.7, and 0.4 gives none.
            float top = y1;
            if (face.getAxis() != Direction.Axis.Y) {
                top = Math.min(y1, adjFluid.getHeight(level, adjPos));
                if (top <= y0) {
                    continue;
                }
            }
            // Each face sits on the block boundary with the opposite direction, so its normal
            // points back into this block toward the filled octant.
            switch (face) {
                case UP ->
                    w.face(
                            x0,
                            1f,
                            z0,
                            x1,
                            1f,
                            z1,
                            Direction.DOWN); // 上の水の底面として描く
                case DOWN -> w.face(x0, 0f, z0, x1, 0f, z1, Direction.UP);
                case NORTH -> w.face(x0, y0, 0f, x1, top, 0f, Direction.SOUTH);
                case SOUTH -> w.face(x0, y0, 1f, x1, top, 1f, Direction.NORTH);
                case WEST -> w.face(0f, y0, z0, 0f, top, z1, Direction.EAST);
                case EAST -> w.face(1f, y0, z0, 1f, top, z1, Direction.WEST);
            }
        }
    }

    /** 隣の階段型ガラスが同じ種類の水を含み、向かい合うオクタントが埋まっているかを返す。
        上方向は常に false。 */
    private static boolean glassAcross(
            BlockAndTintGetter level, BlockPos pos, FluidState fluid, Direction face, int ox, int oy, int oz) {
        if (face == Direction.UP) {
            return false;
        }
        var adj = level.getBlockState(pos.relative(face));
        var adjFluid = adj.getFluidState();
        if (!(adj.getBlock() instanceof GlassJoin.Shaped) || adjFluid.isEmpty()) {
            return false;
        }
        if (!adjFluid.getType().isSame(fluid.getType())) {
            return false;
        }
        // Mirrors the coordinate on the face's axis to find the touching octant in the neighbour,
        // e.g. facing east from x 1 reaches x 0 there; only DOWN can hit the Y flip, since UP
        // returned above.
        int x = face.getAxis() == Direction.Axis.X ? 1 - ox : ox;
        int y = face.getAxis() == Direction.Axis.Y ? 1 - oy : oy;
        int z = face.getAxis() == Direction.Axis.Z ? 1 - oz : oz;
        return ((GlassJoin.filledOctants(adj) >> (x + 2 * y + 4 * z)) & 1) != 0;
    }

    /**
     * 面ごとに4頂点を出力し、面の向きに応じた明るさを色に掛ける。
     */
    private record Quad(VertexConsumer buffer, float ox, float oy, float oz, TextureAtlasSprite sprite, float r, float g, float b, int light, BlockAndTintGetter level) {

        /**
         * Each case lists the four corners of the box side on the given face; UP reads only y1 and
         * DOWN only y0, so a flat face passed with y0 equal to y1 works for either.
         */
        void face(float x0, float y0, float z0, float x1, float y1, float z1, Direction face) {
            switch (face) {
                case UP -> {
                    v(x0, y1, z0, face);
                    v(x0, y1, z1, face);
                    v(x1, y1, z1, face);
                    v(x1, y1, z0, face);
                }
                case DOWN -> {
                    v(x0, y0, z0, face);
                    v(x1, y0, z0, face);
                    v(x1, y0, z1, face);
                    v(x0, y0, z1, face);
                }
                case NORTH -> {
                    v(x0, y0, z0, face);
                    v(x0, y1, z0, face);
                    v(x1, y1, z0, face);
                    v(x1, y0, z0, face);
                }
                case SOUTH -> {
                    v(x0, y0, z1, face);
                    v(x1, y0, z1, face);
                    v(x1, y1, z1, face);
                    v(x0, y1, z1, face);
                }
                case WEST -> {
                    v(x0, y0, z0, face);
                    v(x0, y0, z1, face);
                    v(x0, y1, z1, face);
                    v(x0, y1, z0, face);
                }
                case EAST -> {
                    v(x1, y0, z0, face);
                    v(x1, y1, z0, face);
                    v(x1, y1, z1, face);
                    v(x1, y0, z1, face);
                }
            }
        }

        private void v(float x, float y, float z, Direction face) {
            // Side faces map x or z to u and flip height so that t = 1 - y, while flat faces use x
            // and z; an EAST vertex at y 0.5, z 0 samples u 0, t 0.5.
            float u = face.getAxis() == Direction.Axis.X ? z : x;
            float t = face.getAxis() == Direction.Axis.Y ? z : 1f - y;
            CardinalLighting lighting = this.level.cardinalLighting();
            // North and south share one shading value, as do west and east.
            float shade = switch (face) {
                case UP -> lighting.up();
                case DOWN -> lighting.down();
                case NORTH, SOUTH -> lighting.north();
                case WEST, EAST -> lighting.west();
            };
            // Adds the section offset back to the block-local position and writes alpha as 1.
            buffer.addVertex(ox + x, oy + y, oz + z)
                    .setColor(r * shade, g * shade, b * shade, 1f)
                    .setUv(sprite.getU(u), sprite.getV(t))
                    .setLight(light)
                    .setNormal(face.getStepX(), face.getStepY(), face.getStepZ());
        }
    }

    /** テクスチャ座標・光属性を含む頂点1つ。 */
    record V(float x, float y, float z, int r, int g, int b, int a, float u, float v, int l0, int l1, float nx, float ny, float nz) {

        /**
         * Index 0 is x, 1 is y and anything else is z, matching the axis numbers finish passes to
         * clip.
         */
        float axis(int a) {
            return a == 0 ? x : a == 1 ? y : z;
        }

        V lerp(V o, float t) {
            // 位置・色・UV・光を線形補間し、法線はそのまま保つ
            return new V(
                    x + (o.x - x) * t,
                    y + (o.y - y) * t,
                    z + (o.z - z) * t,
                    li(r, o.r, t),
                    li(g, o.g, t),
                    li(b, o.b, t),
                    li(a, o.a, t),
                    u + (o.u - u) * t,
                    v + (o.v - v) * t,
                    li(l0, o.l0, t),
                    li(l1, o.l1, t),
                    nx,
                    ny,
                    nz);
        }

        /**
         * Integer channels are rounded, e.g. 200 to 100 at t 0.25 gives 175.
         */
        private static int li(int a, int b, float t) {
            return Math.round(a + (b - a) * t);
        }

        /**
         * Writes the light pair back through setUv2 and sets no overlay, since Capture never
         * stored one.
         */
        void emit(VertexConsumer out) {
            out.addVertex(x, y, z)
                    .setColor(r, g, b, a)
                    .setUv(u, v)
                    .setUv2(l0, l1)
                    .setNormal(nx, ny, nz);
        }
    }
}
