/*
 * Decides where a meteor crater may spawn during world generation. findGenerationPoint picks a
 * random column in the chunk and gets its dry surface height from dryGround. It then probes eight
 * points around that column and gives up at the first one that is underwater or differs too much
 * in height. Only a site that passes every probe yields a stub, which adds one MeteorCraterPiece
 * with the center position and a seed drawn from the context random after the checks.
 */
package io.github.zensavan.singulo.nature;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.registry.SinguloWorldgen;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.LevelHeightAccessor;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.RandomState;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;

/**
 * 隕石クレーターの生成点を定める構造体。
 *
 * 生成点はチャンク内のランダムな乾いた地表(水面下でない地点)に取り、周囲8方位
 * {@link #SLOPE_REACH} ブロック先も乾いた地表で、その高さが中心から {@link #MAX_SLOPE}
 * 以上ずれていないときだけ生成する。
 */
public class MeteorCraterStructure extends Structure {
    /**
     * Built with simpleCodec, so the structure serializes only its StructureSettings and adds no
     * fields of its own.
     */
    public static final MapCodec<MeteorCraterStructure> CODEC = simpleCodec(MeteorCraterStructure::new);
    static final int SLOPE_REACH = 7;     // 生成点から8方位へ7ブロックの地点を見る
    static final int MAX_SLOPE = 5;       // 中心との標高差の許容上限
    public MeteorCraterStructure(StructureSettings settings) {
        super(settings);
    }

    @Override
    protected Optional<GenerationStub> findGenerationPoint(GenerationContext context) {
        ChunkPos chunk = context.chunkPos();
        // nextInt(16) gives 0 to 15, so the column always lies inside this chunk.
        int x = chunk.getMinBlockX() + context.random().nextInt(16);
        int z = chunk.getMinBlockZ() + context.random().nextInt(16);
        ChunkGenerator generator = context.chunkGenerator();
        LevelHeightAccessor world = context.heightAccessor();
        RandomState random = context.randomState();
        int center = dryGround(generator, x, z, world, random);
        if (center == Integer.MIN_VALUE) {
            return Optional.empty();      // 水面下など乾いた地表でない場所はハズレ
        }
        for (int i = 0; i < 8; i++) {
            // The probes step by 45 degrees; with a reach of 7 the rounded offsets are (7,0),
            // (5,5), (0,7), (-5,5) and so on, so diagonal probes also sit about 7 blocks away.
            double angle = Math.PI * 2 * i / 8.0;
            int nx = x + (int) Math.round(Math.cos(angle) * SLOPE_REACH);
            int nz = z + (int) Math.round(Math.sin(angle) * SLOPE_REACH);
            int height = dryGround(generator, nx, nz, world, random);
            // The limit is inclusive: with the center at 64, a probe at 69 passes while one at 70
            // rejects the site.
            if (height == Integer.MIN_VALUE || Math.abs(height - center) > MAX_SLOPE) {
                return Optional.empty();  // 周囲が水面下か、中心との高低差が大きすぎる
            }
        }
        long seed = context.random().nextLong();
        BlockPos centerPos = new BlockPos(x, center, z);
        return Optional.of(new GenerationStub(centerPos, builder -> builder.addPiece(new MeteorCraterPiece(centerPos, seed))));
    }

    /**
     * (x, z) の乾いた地表高さ。水面下の地点(地表と海底の高さが異なる)はセンチネルを返す。
     */
    private static int dryGround(ChunkGenerator generator, int x, int z, LevelHeightAccessor world, RandomState random) {
        int ground = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.WORLD_SURFACE_WG, world, random);
        int floor = generator.getFirstOccupiedHeight(x, z, Heightmap.Types.OCEAN_FLOOR_WG, world, random);
        return ground == floor ? floor : Integer.MIN_VALUE;
    }

    @Override
    public StructureType<?> type() {
        return SinguloWorldgen.METEOR_CRATER.get();
    }
}
