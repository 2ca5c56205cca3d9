/*
 * Carves a meteor crater into the world as a single structure piece: a bowl whose radius wobbles
 * with direction, a raised rim around it, a thinning spray of debris beyond, and a tilted, lumpy
 * meteor body buried near the bowl floor. Every shape parameter is drawn from the seed in the
 * constructor, so only the center and seed are saved, and a reloaded piece rebuilds the same
 * crater. postProcess runs once per chunk: it shapes each column inside that chunk and records the
 * floor height of bowl columns, then places the meteor and uses those heights to decorate around
 * it. Block choices use random sources keyed by position, seed and a salt, so each block comes out
 * the same whichever chunk is processed first.
 */
package io.github.zensavan.singulo.nature;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloWorldgen;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;

/**
 * 隕石の穴の地形。
 *
 * 方位ごとに半径の揺らぐ皿形の穴、その周りの盛り上がった縁、外側への地表撒布、
 * そして穴の底付近に埋まった隕石本体を生成する。
 */
public class MeteorCraterPiece extends StructurePiece {

    /** 地形改変の最大半径。 */
    static final int REACH = 15;
    /** 盛り上がった縁の幅。 */
    static final double RIM = 2.8;
    /**
     * Update flag passed to every setBlock call in this class.
     */
    private static final int SET = 2;

    /**
     * Crater center; the inner half of the bowl is dug relative to its Y, and the meteor sits a
     * little below it.
     */
    private final BlockPos center;
    /**
     * Only this and center are stored; every random shape value below is derived from it.
     */
    private final long seed;
    /**
     * Mean bowl radius in blocks, from 4.8 to just under 5.9; radius() adds up to ±1.35 of wobble
     * that depends on direction.
     */
    private final double baseRadius;
    /**
     * Scales the three semi-axes of the meteor ellipsoid; it ranges from 1.9 to just under 2.25.
     */
    private final double meteorSize;
    /** 半径・撒布・隕石形状の揺らぎに使う位相。 */
    private final double[] phase = new double[6];
    /** 隕石本体の中心と傾き。 */
    private final double mx, my, mz, tilt;

    public MeteorCraterPiece(BlockPos center, long seed) {
        // The bounding box is computed from the center alone, so it is identical when the piece is
        // rebuilt from saved data.
        super(SinguloWorldgen.METEOR_CRATER_PIECE.get(), 0, box(center));
        this.center = center;
        this.seed = seed;
        // The draws below must keep their order, because a reloaded piece repeats them from the
        // saved seed and reordering would give saved pieces a different shape.
        RandomSource rng = RandomSource.create(seed);
        this.baseRadius = 4.8 + rng.nextDouble() * 1.1;
        this.meteorSize = 1.9 + rng.nextDouble() * 0.35;
        for (int i = 0; i < phase.length; i++) {
            phase[i] = rng.nextDouble() * Math.PI * 2;
        }
        // 隕石の中心は穴の中心から少しずらす
        this.mx = center.getX() + 0.5 + (rng.nextDouble() - 0.5) * 1.2;
        // Each horizontal offset is at most ±0.6 blocks from the middle of the center column.
        this.mz = center.getZ() + 0.5 + (rng.nextDouble() - 0.5) * 1.2;
        // 隕石は中心の Y より少し下に埋まっている
        this.my = center.getY() - 3 + 0.7;
        // Rotation of the ellipsoid in the X–Y plane, within ±0.35 radians; inside() applies it.
        this.tilt = (rng.nextDouble() - 0.5) * 0.7;
    }

    public MeteorCraterPiece(StructurePieceSerializationContext context, CompoundTag tag) {
        // Rebuilds the piece from the saved center and seed through the main constructor; missing
        // keys fall back to zero.
        this(new BlockPos(tag.getIntOr("cx", 0), tag.getIntOr("cy", 0), tag.getIntOr("cz", 0)),
                tag.getLongOr("seed", 0L));
    }

    private static BoundingBox box(BlockPos c) {
        // Spans the full REACH square and runs from 10 below to 28 above the center Y; the meteor
        // scan cube reaches about 9 below the center Y, inside the 10-block margin.
        return new BoundingBox(c.getX() - REACH, c.getY() - 10, c.getZ() - REACH,
                c.getX() + REACH, c.getY() + 28, c.getZ() + REACH);
    }

    @Override
    protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
        // Only center and seed are written, since the constructor rederives every other field from
        // them.
        tag.putInt("cx", center.getX());
        tag.putInt("cy", center.getY());
        tag.putInt("cz", center.getZ());
        tag.putLong("seed", seed);
    }

    // ---- 形状 ----------------------------------------------------------------

    /** 隕石コアのブロック位置。 */
    public BlockPos corePos() {
        // Block containing the meteor center; meteor() puts the single core block here and
        // cluster() refuses to attach to it.
        return BlockPos.containing(mx, my, mz);
    }

    /** 中心から角度 theta 方向の皿の半径。 */
    public double radius(double theta) {
        // Sums the 3rd, 5th and 7th harmonics with integer frequencies, so the outline closes
        // without a seam where atan2 wraps at ±π; the wobble stays within ±1.35 of baseRadius.
        return baseRadius
                + 0.7 * Math.sin(3 * theta + phase[0])
                + 0.4 * Math.sin(5 * theta + phase[1])
                + 0.25 * Math.sin(7 * theta + phase[2]);
    }

    /** 方位ごとの撒布の強さ (0〜1)。 */
    private double rays(double theta) {
        // Ranges from -0.1 to 1.1 before clamping, so the ends flatten to 0 and 1; integer
        // frequencies 7 and 11 give repeating streaks of stronger and weaker spray around the
        // crater.
        double v = 0.5
                + 0.35 * Math.cos(7 * theta + phase[3])
                + 0.25 * Math.cos(11 * theta + phase[4]);
        return Mth.clamp(v, 0.0, 1.0);
    }

    // ---- 本編 --------------------------------------------------------------

    private RandomSource rand(int x, int y, int z, int salt) {
        // The multiply binds before the XOR, so the salt is spread across the bits before mixing;
        // distinct salts (1 for columns, 2 for meteor blocks, 3 for attachments, 4 for clusters)
        // keep those draws independent at the same position.
        return RandomSource.create(Mth.getSeed(x, y, z) ^ seed ^ salt * -7046029254386353131L);
    }

    /** 地表の土質の種類。 */
    private enum Soil { DIRT, SAND, RED_SAND, TERRACOTTA, STONE }

    private static Soil soil(BlockState surface) {
        // Red sand is tested first so it keeps its own kind, and pickSand can then return red sand
        // for it.
        if (surface.is(Blocks.RED_SAND)) return Soil.RED_SAND;
        if (surface.is(BlockTags.SAND) || surface.is(Blocks.SANDSTONE)) return Soil.SAND;
        if (surface.is(BlockTags.TERRACOTTA)) return Soil.TERRACOTTA;
        // Snow and ice count as stone here; surface() still avoids copying snow blocks onto the
        // rim.
        if (surface.is(BlockTags.BASE_STONE_OVERWORLD) || surface.is(Blocks.GRAVEL)
                || surface.is(Blocks.CALCITE) || surface.is(Blocks.SNOW_BLOCK)
                || surface.is(Blocks.PACKED_ICE) || surface.is(Blocks.POWDER_SNOW)) {
            return Soil.STONE;
        }
        // Any block not listed above is treated as dirt.
        return Soil.DIRT;
    }

    /** 地面とはみなさない柔らかい表面物 (空気・草・植物・木など)。 */
    private static boolean soft(BlockState s) {
        // Used both to skip vegetation when finding the ground and to decide what may be cleared;
        // because it accepts any replaceable state, callers that must keep liquids check the fluid
        // state separately.
        return s.isAir() || s.canBeReplaced() || s.is(BlockTags.LEAVES)
                || s.is(BlockTags.LOGS) || s.is(BlockTags.FLOWERS)
                || s.is(BlockTags.SAPLINGS) || s.is(BlockTags.REPLACEABLE_BY_TREES)
                || s.is(Blocks.BAMBOO) || s.is(Blocks.SUGAR_CANE) || s.is(Blocks.CACTUS)
                || s.is(Blocks.SWEET_BERRY_BUSH) || s.is(Blocks.PUMPKIN) || s.is(Blocks.MELON)
                || s.is(Blocks.BROWN_MUSHROOM_BLOCK) || s.is(Blocks.RED_MUSHROOM_BLOCK)
                || s.is(Blocks.MUSHROOM_STEM) || s.is(Blocks.BEE_NEST)
                || s.is(Blocks.MOSS_CARPET) || s.is(Blocks.SNOW);
    }

    private static int ground(WorldGenLevel level, int x, int z) {
        // Takes the higher of the generation-time and live surface heightmaps, minus one so the
        // scan starts at the topmost block rather than the air above it.
        int surface = Math.max(
                level.getHeight(Heightmap.Types.WORLD_SURFACE_WG, x, z),
                level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z)) - 1;
        int minY = level.getMinY();
        BlockPos.MutableBlockPos m = new BlockPos.MutableBlockPos(x, surface, z);
        // Walks down past vegetation, logs and leaves to the first solid block; the loop stops
        // above minY, so the bottom layer is never returned.
        for (int y = surface; y > minY; y--) {
            BlockState s = level.getBlockState(m.setY(y));
            // A fluid anywhere above the first solid block, such as a lake or river, leaves the
            // whole column untouched.
            if (!s.getFluidState().isEmpty()) {
                return Integer.MIN_VALUE;
            }
            if (!soft(s)) {
                return y;
            }
        }
        return Integer.MIN_VALUE;
    }

    /**
     * Called for each chunk the bounding box touches; every write in this call stays inside the X
     * and Z range of chunkBB.
     */
    @Override
    public void postProcess(WorldGenLevel level, StructureManager sm, ChunkGenerator generator,
                            RandomSource random, BoundingBox chunkBB, ChunkPos chunkPos, BlockPos pivot) {
        int cx = center.getX();
        int cz = center.getZ();

        // 各列を整えながら、皿底になった列の Y を記録する
        Map<Long, Integer> surface = new HashMap<>();
        // Covers only the part of the crater inside the current chunk, so the map holds floor
        // heights for this chunk alone, and attachment() limits itself to the same chunk.
        for (int x = Math.max(chunkBB.minX(), cx - REACH);
             x <= Math.min(chunkBB.maxX(), cx + REACH); x++) {
            for (int z = Math.max(chunkBB.minZ(), cz - REACH);
                 z <= Math.min(chunkBB.maxZ(), cz + REACH); z++) {
                // column() shapes the terrain as a side effect; its return value is a floor height
                // only for bowl columns.
                int g = column(level, x, z);
                if (g != Integer.MIN_VALUE) {
                    surface.put(BlockPos.asLong(x, 0, z), g);
                }
            }
        }
        // The meteor comes after all columns so it overwrites the freshly dug floor rather than
        // being carved away.
        meteor(level, chunkBB, surface);
    }

    /**
     * 1列分。中心からの距離で皿・縁・外側の3区間に分けて地形を整える。
     * 皿の内側なら皿底の Y、それ以外は Integer.MIN_VALUE を返す。
     */
    private int column(WorldGenLevel level, int x, int z) {
        // The +0.5 terms cancel, so distance is measured between column centers and the center
        // column gets r = 0.
        double rawDx = (x + 0.5) - (center.getX() + 0.5);
        double rawDz = (z + 0.5) - (center.getZ() + 0.5);
        double r = Math.sqrt(rawDx * rawDx + rawDz * rawDz);
        double theta = Math.atan2(rawDz, rawDx);
        double avg = radius(theta);
        double ray = rays(theta);
        // Outer limit of the debris zone: with avg = 5 and ray = 0.5 it is 5 + 2.8 + 2.5 + 1.5 =
        // 11.8, making r below 5 bowl, 5 to 7.8 rim and 7.8 to 11.8 debris. Where it exceeds
        // REACH, the loop bounds in postProcess cut it off.
        double outer = avg + RIM + 2.5 + 3.0 * ray;
        if (r >= outer) {
            return Integer.MIN_VALUE;
        }

        // Columns with no solid ground or with liquid over it are skipped entirely, even inside
        // the bowl, so they record no floor height.
        int g = ground(level, x, z);
        if (g == Integer.MIN_VALUE) {
            return Integer.MIN_VALUE;
        }
        // One random source per column, drawn from in sequence by every zone helper below.
        RandomSource rand = rand(x, 0, z, 1);
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos(x, g, z);
        BlockState surfaceBlock = level.getBlockState(pos);
        Soil kind = soil(surfaceBlock);

        if (r < avg) {
            // t runs from 0 at the center to just under 1 at the bowl edge.
            return bowl(level, x, z, g, r / avg, rand);
        }
        if (r < avg + RIM) {
            // The rim gets u from 0 at the bowl edge to 1 at its outer edge; debris gets u scaled
            // the same way across the remaining band.
            rim(level, x, z, g, (r - avg) / RIM, theta, surfaceBlock, kind, rand);
        } else {
            ejecta(level, x, z, g, (r - avg - RIM) / (outer - avg - RIM), ray,
                    surfaceBlock, kind, rand);
        }
        return Integer.MIN_VALUE;
    }

    /**
     * 皿底の成形。
     *
     * @return 皿底の Y。
     */
    private int bowl(WorldGenLevel level, int x, int z, int g, double t, RandomSource rand) {
        // Extra depth below the reference height: about 3.4 at the center, falling to 0.4 at the
        // edge, with ±0.25 jitter.
        double depth = (3.0 * (1 - t * t) + 0.4) + (rand.nextDouble() - 0.5) * 0.5;
        // blend stays 0 over the inner half and rises to 1 at the edge, so the floor goes from
        // following the center Y to following local ground; for t = 0.75, center Y 64 and g = 66:
        // smoothstep 0.5, depth about 1.71, floor = round(32 + 33 - 1.71) = 63.
        double blend = Mth.clamp((t - 0.5) / 0.5, 0.0, 1.0);
        double smooth = blend * blend * (3 - 2 * blend); // smoothstep
        // The cap at g means the bowl only ever digs; where the terrain lies below the reference
        // height, the floor stays at ground level.
        int floor = Math.min(g, (int) Math.round((1 - smooth) * center.getY()
                + smooth * g - depth));

        BlockPos.MutableBlockPos slot = new BlockPos.MutableBlockPos(x, floor, z);
        // 皿底より上を空にし、その上の柔らかい表面物も取り除く
        for (int y = floor + 1; y <= g; y++) {
            level.setBlock(slot.setY(y), Blocks.AIR.defaultBlockState(), SET);
        }
        // floor never exceeds g, so clearing starts just above the original ground and removes
        // plants or trunks standing on it, up to 24 blocks.
        clearAbove(level, x, Math.max(floor, g), z, 24);

        level.setBlock(slot.setY(floor), floorBlock(t, rand), SET);
        // 皿底の下1〜2段に空洞や柔らかいブロックがあれば石で埋める
        for (int y = floor - 1; y >= floor - 2; y--) {
            BlockState s = level.getBlockState(slot.setY(y));
            if (s.isAir() || !s.getFluidState().isEmpty() || soft(s)) {
                // About one in three of these fillers is tuff.
                level.setBlock(slot, rand.nextInt(3) == 0
                        ? Blocks.TUFF.defaultBlockState() : Blocks.STONE.defaultBlockState(), SET);
            }
        }
        return floor;
    }

    /** 皿底の素材。中心ほど玄武岩系、外側ほど砂利や粗い土になる。 */
    private static BlockState floorBlock(double t, RandomSource rand) {
        // Thresholds on one draw from 0 to 9: at the center, half is smooth basalt, 3 in 10
        // blackstone and 1 in 10 each basalt and tuff; the outer bands shift toward gravel and
        // coarse dirt.
        int r = rand.nextInt(10);
        if (t < 0.35) {   // 中心部
            return (r < 5 ? Blocks.SMOOTH_BASALT
                    : r < 8 ? Blocks.BLACKSTONE
                    : r < 9 ? Blocks.BASALT : Blocks.TUFF).defaultBlockState();
        }
        if (t < 0.70) {   // 中間
            return (r < 4 ? Blocks.TUFF
                    : r < 8 ? Blocks.GRAVEL : Blocks.BLACKSTONE).defaultBlockState();
        }               // 外周
        return (r < 5 ? Blocks.GRAVEL
                : r < 8 ? Blocks.TUFF : Blocks.COARSE_DIRT).defaultBlockState();
    }

    /** 皿の外側の盛り上がった縁。 */
    private void rim(WorldGenLevel level, int x, int z, int g, double u, double theta,
                     BlockState surfaceBlock, Soil kind, RandomSource rand) {
        double mod = 1.9;
        // The sine term varies the rim height around the crater between 0.4 and 1.2 times the
        // base, and (1-u)^1.2 brings it down to zero toward the outer edge.
        double sharp = Math.pow(1 - u, 1.2) * (0.8 + 0.4 * Math.sin(2 * theta + phase[5]));
        // With ±0.3 jitter, h is at most 3; for example, u = 0 with a sine factor of 1 gives 1.9,
        // which rounds to 2 for any jitter.
        int h = (int) Math.round(mod * sharp + (rand.nextDouble() - 0.5) * 0.6);
        BlockPos.MutableBlockPos slot = new BlockPos.MutableBlockPos(x, g + 1, z);
        // 盛り上がらない列や木の幹の上では撒布だけにする
        if (h <= 0 || level.getBlockState(slot).is(BlockTags.LOGS)) {
            // Rim columns that stay flat still get a fairly dense debris sprinkle at 60%.
            scatter(level, x, z, g, 0.6, surfaceBlock, kind, rand);
            return;
        }
        // 盛り上げる範囲の柔らかい表面物を取り除く (幹と葉は残す)
        for (int y = g + 1; y <= g + h + 2; y++) {
            BlockState s = level.getBlockState(slot.setY(y));
            if (!s.isAir() && soft(s) && !s.is(BlockTags.LOGS)
                    && !s.is(BlockTags.LEAVES)) {
                level.setBlock(slot, Blocks.AIR.defaultBlockState(), SET);
            }
        }
        // The old ground block becomes subsoil, and the raised blocks stack from g + 1 to g + h,
        // with only the top one using the surface palette.
        level.setBlock(slot.setY(g), sub(kind, surfaceBlock, rand), SET);
        for (int i = 1; i <= h; i++) {
            level.setBlock(slot.setY(g + i), i == h ? surface(kind, surfaceBlock, rand)
                    : sub(kind, surfaceBlock, rand), SET);
        }
    }

    /** 縁の外側の撒布。方位ごとの強さと距離で確率を決める。 */
    private void ejecta(WorldGenLevel level, int x, int z, int g, double u, double ray,
                        BlockState surfaceBlock, Soil kind, RandomSource rand) {
        // The probability falls from at most 0.65 at the rim edge to zero at the outer limit; u =
        // 0.3 with ray = 0.5 gives 0.65 × 0.586 × 0.675 ≈ 0.26.
        double p = 0.65 * Math.pow(1 - u, 1.5) * (0.35 + 0.65 * ray);
        scatter(level, x, z, g, p, surfaceBlock, kind, rand);
    }

    /** 確率 chance で地表を崩れた素材に置き換え、まれにその上へ岩や隕石片を置く。 */
    private void scatter(WorldGenLevel level, int x, int z, int g, double chance,
                         BlockState surfaceBlock, Soil kind, RandomSource rand) {
        BlockPos.MutableBlockPos slot = new BlockPos.MutableBlockPos(x, g, z);
        // The ground block itself is replaced with probability chance.
        if (rand.nextDouble() < chance) {
            level.setBlock(slot, debris(kind, rand), SET);
        }
        // 地表の上が空気か置き換え可能 (幹以外) のときだけ上に置く
        BlockPos.MutableBlockPos above = new BlockPos.MutableBlockPos(x, g + 1, z);
        BlockState aboveState = level.getBlockState(above);
        // && binds tighter than ||, so plain air always passes, and any other block must be
        // replaceable and not a log.
        if (!(aboveState.isAir() || aboveState.canBeReplaced() && !aboveState.is(BlockTags.LOGS))) {
            return;
        }
        // A single draw picks the topper: rocks below 8% of chance and meteor fragments from 8% to
        // 11%, so a rim column at 0.6 gets a rock 4.8% of the time and a fragment 1.8%.
        double c = rand.nextDouble();
        if (c < chance * 0.08) {   // 岩
            // The block above is cleared first so the top half of a two-block plant is not left
            // over the new rock.
            clearPlant(level, above);
            int r = rand.nextInt(5);
            level.setBlock(above, (r < 2 ? Blocks.TUFF
                    : r < 4 ? Blocks.COBBLED_DEEPSLATE : Blocks.BLACKSTONE).defaultBlockState(), SET);
        } else if (c < chance * 0.11) {
            clearPlant(level, above);
            // 隕石片
            level.setBlock(above, rand.nextBoolean()
                    ? SinguloBlocks.METEORITE_CRUST.get().defaultBlockState()
                    : SinguloBlocks.METEORIC_IRON_CHUNK.get().defaultBlockState(), SET);
        }
    }

    /** 指定位置のひとつ上にある置き換え可能な表面物 (植物の上半分など) を取り除く。 */
    private static void clearPlant(WorldGenLevel level, BlockPos.MutableBlockPos slot) {
        // Looks at the block over the spot that scatter() is about to fill.
        BlockPos up = slot.above();
        BlockState us = level.getBlockState(up);
        if (us.canBeReplaced() && !us.isAir()) {
            level.setBlock(up, Blocks.AIR.defaultBlockState(), SET);
        }
    }

    /**
     * start の上の柔らかい表面物を上へ順に取り除く。空気が2個続くか limit 段で終了し、
     * 固いブロックや液体に当たった時点で中断する。
     */
    private static void clearAbove(WorldGenLevel level, int x, int start, int z, int limit) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos(x, start + 1, z);
        // Counts consecutive air blocks; each removed block resets it, so clearing continues
        // through a one-block gap, for example between layers of leaves.
        int air = 0;
        // Ends after limit blocks or after two airs in a row.
        for (int i = 0; i < limit && air < 2; i++) {
            BlockState s = level.getBlockState(p);
            if (s.isAir()) {
                air++;
            } else if (soft(s) && s.getFluidState().isEmpty()) {
                air = 0;
                level.setBlock(p, Blocks.AIR.defaultBlockState(), SET);
            } else {
                return; // 固いブロックで止める
            }
            p.move(Direction.UP);
        }
    }

    // ---- 素材 ----------------------------------------------------------

    /** 土質に合わせて赤い砂か砂を選ぶ。 */
    private static BlockState pickSand(Soil kind) {
        return (kind == Soil.RED_SAND ? Blocks.RED_SAND : Blocks.SAND).defaultBlockState();
    }

    /**
     * Subsoil palette from one draw of 0 to 7; for dirt that is 3 in 8 dirt, 3 in 8 coarse dirt,
     * and 1 in 8 each rooted dirt and gravel. These switches have no default, so a new Soil
     * constant needs a case in each of the three palettes.
     */
    private static BlockState sub(Soil kind, BlockState surfaceBlock, RandomSource rand) {
        int r = rand.nextInt(8);
        return switch (kind) {
            case DIRT -> (r < 3 ? Blocks.DIRT
                    : r < 6 ? Blocks.COARSE_DIRT
                    : r < 7 ? Blocks.ROOTED_DIRT : Blocks.GRAVEL).defaultBlockState();
            case SAND, RED_SAND -> r < 6 ? pickSand(kind)
                    : (r < 7 ? Blocks.GRAVEL : Blocks.TUFF).defaultBlockState();
            // Terracotta keeps the exact original block half the time, so its colour is preserved.
            case TERRACOTTA -> r < 4 ? surfaceBlock
                    : (r < 6 ? Blocks.RED_SAND
                    : r < 7 ? Blocks.COARSE_DIRT : Blocks.GRAVEL).defaultBlockState();
            case STONE -> (r < 3 ? Blocks.STONE
                    : r < 5 ? Blocks.GRAVEL
                    : r < 7 ? Blocks.COBBLESTONE : Blocks.TUFF).defaultBlockState();
        };
    }

    private static BlockState surface(Soil kind, BlockState surfaceBlock, RandomSource rand) {
        int r = rand.nextInt(10);
        return switch (kind) {
            // The original surface is kept only when it is in the dirt tag; otherwise draws below
            // 5 fall through to coarse dirt, raising its share to 8 in 10.
            case DIRT -> (r < 5 && surfaceBlock.is(BlockTags.DIRT)) ? surfaceBlock
                    : (r < 8 ? Blocks.COARSE_DIRT : Blocks.DIRT).defaultBlockState();
            case SAND, RED_SAND -> r < 8 ? pickSand(kind) : Blocks.GRAVEL.defaultBlockState();
            case TERRACOTTA -> r < 5 ? surfaceBlock
                    : (r < 8 ? Blocks.RED_SAND : Blocks.COARSE_DIRT).defaultBlockState();
            // Snow surfaces are never copied up, so the rim top there becomes gravel or
            // cobblestone instead.
            case STONE -> (r < 4 && !surfaceBlock.is(Blocks.SNOW_BLOCK)
                    && !surfaceBlock.is(Blocks.POWDER_SNOW)) ? surfaceBlock
                    : (r < 7 ? Blocks.GRAVEL : Blocks.COBBLESTONE).defaultBlockState();
        };
    }

    /** 地表に撒く崩れた素材。 */
    private static BlockState debris(Soil kind, RandomSource rand) {
        // Each kind gives half the draws to its first entry and 3 in 10 to its second; the last 2
        // in 10 go to the third entry, or for dirt are split between rooted dirt and tuff.
        int r = rand.nextInt(10);
        return switch (kind) {
            case DIRT -> (r < 5 ? Blocks.COARSE_DIRT
                    : r < 8 ? Blocks.GRAVEL
                    : r < 9 ? Blocks.ROOTED_DIRT : Blocks.TUFF).defaultBlockState();
            case SAND, RED_SAND -> (r < 5 ? Blocks.GRAVEL
                    : r < 8 ? Blocks.COARSE_DIRT : Blocks.TUFF).defaultBlockState();
            case TERRACOTTA -> (r < 5 ? Blocks.RED_SAND
                    : r < 8 ? Blocks.COARSE_DIRT : Blocks.GRAVEL).defaultBlockState();
            case STONE -> (r < 5 ? Blocks.GRAVEL
                    : r < 8 ? Blocks.TUFF : Blocks.COBBLESTONE).defaultBlockState();
        };
    }

    // ---- 隕石本体 -----------------------------------------------------------

    /**
     * 点が隕石の内部にあるかの指標 (1以下で内部)。
     * 傾けた楕円体に揺らぎを加えた形。
     */
    public double insideMeteor(BlockPos pos) {
        // Public entry to the same shape test that meteor() and cluster() use.
        return inside(pos.getX(), pos.getY(), pos.getZ());
    }

    private double inside(int x, int y, int z) {
        // Semi-axes along the tilted x, the tilted y and z; a size of 2 gives 2.2, 1.7 and 1.9.
        double e1 = meteorSize * 1.1, e2 = meteorSize * 0.85, e3 = meteorSize * 0.95;
        // Measured from block centers, matching the half-block offset already included in mx, my
        // and mz.
        double dx = x + 0.5 - mx, dy = y + 0.5 - my, dz = z + 0.5 - mz;
        // Rotates the offset about the Z axis by tilt, so the long axis leans in the X–Y plane.
        double rx = dx * Math.cos(tilt) - dy * Math.sin(tilt);
        double ry = dx * Math.sin(tilt) + dy * Math.cos(tilt);
        // The ripple shifts the value by up to ±0.18, bulging or denting the surface; with tilt 0
        // and size 2, an offset of 2 along x gives (2/2.2)² ≈ 0.83 before the ripple, so that
        // block may fall on either side of 1.
        return (rx / e1) * (rx / e1) + (ry / e2) * (ry / e2) + (dz / e3) * (dz / e3)
                - 0.18 * Math.sin(3 * rx + phase[0]) * Math.cos(2 * dz + phase[1]);
    }

    /**
     * 隕石本体を置く。内部はコア・外殻・鉄塊で埋め、外側の空気にはまれにクラスタを生やす。
     * その後、隕石の周りの皿底に飾りを置く。
     */
    private void meteor(WorldGenLevel level, BoundingBox chunkBB, Map<Long, Integer> surface) {
        // ceil(1.1 × size) is 3 for every size the constructor draws, so reach is 6 and a 13-block
        // cube around the meteor center is scanned; the rippled shape stays well inside it.
        int reach = (int) Math.ceil(meteorSize * 1.1) + 3;
        BlockPos coreAt = corePos();
        // The body crust carries the natural flag, while the fragments from scatter() and
        // attachment() use the default state.
        BlockState crust = SinguloBlocks.METEORITE_CRUST.get().defaultBlockState()
                .setValue(MeteoriteCrustBlock.NATURAL, true);
        BlockState iron = SinguloBlocks.METEORIC_IRON_CHUNK.get().defaultBlockState();
        BlockPos.MutableBlockPos pos = new BlockPos.MutableBlockPos();
        for (int x = (int) Math.floor(mx) - reach; x <= (int) Math.floor(mx) + reach; x++) {
            for (int z = (int) Math.floor(mz) - reach; z <= (int) Math.floor(mz) + reach; z++) {
                // Only X and Z are clipped to the chunk being generated.
                if (x < chunkBB.minX() || x > chunkBB.maxX()
                        || z < chunkBB.minZ() || z > chunkBB.maxZ()) {
                    continue;
                }
                for (int y = (int) Math.floor(my) - reach; y <= (int) Math.floor(my) + reach; y++) {
                    double in = inside(x, y, z);
                    pos.set(x, y, z);
                    if (in <= 1.0) {
                        RandomSource rand = rand(x, y, z, 2);
                        BlockState state;
                        // The block containing the center is within half a block of it on each
                        // axis, so its value stays well below 1 and it always becomes the single
                        // core block.
                        if (pos.equals(coreAt)) {            // コアは1ブロックだけ
                            state = SinguloBlocks.METEORITE_CORE.get().defaultBlockState();
                        } else if (in > 0.45) {
                            state = rand.nextFloat() < 0.22f ? iron : crust;
                        } else {
                            state = rand.nextFloat() < 0.6f ? iron : crust;
                        }
                        level.setBlock(pos, state, SET);
                    } else if (in <= 1.9 && level.getBlockState(pos).isAir()
                            && rand(x, y, z, 4).nextFloat() < 0.16f) {
                        // Air positions just outside the surface, up to a value of 1.9, get a 16%
                        // chance of a cluster.
                        cluster(level, pos);
                    }
                }
            }
        }
        // Runs after the body so it can see which floor blocks the meteor replaced.
        attachment(level, chunkBB, surface);
    }

    /**
     * 隕石の周り (水平距離 1.5〜3.6) の皿底に、まれにマグマブロックか、
     * 上が空気なら隕石片を置く。隕石のブロックの上には置かない。
     */
    private void attachment(WorldGenLevel level, BoundingBox chunkBB, Map<Long, Integer> surface) {
        // Scans a 9×9 square around the meteor column; the 3.6 distance limit fits inside it.
        int cx = (int) Math.floor(mx);
        int cz = (int) Math.floor(mz);
        BlockPos.MutableBlockPos slot = new BlockPos.MutableBlockPos();
        for (int ddx = -4; ddx <= 4; ddx++) {
            for (int ddz = -4; ddz <= 4; ddz++) {
                int x = cx + ddx, z = cz + ddz;
                if (x < chunkBB.minX() || x > chunkBB.maxX()
                        || z < chunkBB.minZ() || z > chunkBB.maxZ()) {
                    continue;
                }
                double dist = Math.hypot(x + 0.5 - mx, z + 0.5 - mz);
                // Only bowl columns from this chunk have heights; rim, debris and skipped columns
                // give null.
                Integer g = surface.get(BlockPos.asLong(x, 0, z));
                if (dist < 1.5 || dist > 3.6 || g == null) {
                    continue;
                }
                slot.set(x, g, z);
                BlockState floorState = level.getBlockState(slot);
                // The floor height was recorded before the meteor was placed, so this reads the
                // current block and skips columns the meteor body took over.
                if (floorState.is(SinguloBlocks.METEORITE_CRUST.get())
                        || floorState.is(SinguloBlocks.METEORIC_IRON_CHUNK.get())
                        || floorState.is(SinguloBlocks.STARDUST_CLUSTER.get())
                        || floorState.is(SinguloBlocks.METEORITE_CORE.get())) {
                    continue;
                }
                RandomSource rand = rand(x, 0, z, 3);
                float r = rand.nextFloat();
                // 7% of these columns get magma in the floor, and another 7% get a fragment on top
                // when the block above is air.
                if (r < 0.07f) {
                    level.setBlock(slot, net.minecraft.world.level.block.Blocks.MAGMA_BLOCK
                            .defaultBlockState(), SET);
                } else if (r < 0.14f && level.getBlockState(slot.above()).isAir()) {
                    // move shifts slot itself up one block for this write.
                    level.setBlock(slot.move(net.minecraft.core.Direction.UP),
                            rand.nextBoolean()
                                    ? SinguloBlocks.METEORIC_IRON_CHUNK.get().defaultBlockState()
                                    : SinguloBlocks.METEORITE_CRUST.get().defaultBlockState(), SET);
                }
            }
        }
    }

    /** 隕石の外殻 (コア以外) に接している向きがあれば、その向きでクラスタを置く。 */
    private void cluster(WorldGenLevel level, BlockPos.MutableBlockPos pos) {
        // DOWN is not tried, so clusters grow up or sideways from the shell but never hang below
        // it; the first matching direction wins.
        for (Direction d : new Direction[]{Direction.UP, Direction.EAST,
                Direction.WEST, Direction.SOUTH, Direction.NORTH}) {
            // The supporting block is the neighbour opposite the facing, so a cluster facing UP
            // rests on the block below it.
            BlockPos from = pos.relative(d.getOpposite());
            // Support is judged from the shape formula rather than from the world, so the result
            // does not depend on whether that neighbour's chunk has been generated yet.
            double in = inside(from.getX(), from.getY(), from.getZ());
            // Only outer-shell positions count as support, and the core block is excluded.
            if (in <= 1.0 && in > 0.45 && !from.equals(corePos())) {
                level.setBlock(pos, SinguloBlocks.STARDUST_CLUSTER.get().defaultBlockState()
                        .setValue(AmethystClusterBlock.FACING, d)
                        .setValue(AmethystClusterBlock.WATERLOGGED, false), SET);
                return;
            }
        }
    }
}
