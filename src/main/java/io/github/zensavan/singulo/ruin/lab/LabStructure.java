package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.registry.SinguloWorldgen;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.IntBinaryOperator;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.Structure;
import net.minecraft.world.level.levelgen.structure.StructureType;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

/** Android-lab ruin: a room-and-corridor layout buried below the surface, reached by shafts. */
public class LabStructure extends Structure {
    public static final MapCodec<LabStructure> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
        settingsCodec(instance),
        Codec.INT.fieldOf("floor_min").forGetter(s -> s.floorMin),
        Codec.INT.fieldOf("floor_max").forGetter(s -> s.floorMax))
        .apply(instance, LabStructure::new));

    /** Boss hall footprint side. */
    public static final int BOSS_SIZE = 31;
    /** Boss hall height. */
    public static final int BOSS_H = 19;
    /** Entrance room height. */
    public static final int ENTRANCE_H = 9;

    /** Minimum depth of the lab floor below the surface. */
    static final int MIN_SHAFT = 24;

    /** How far the boss hall sits below the lab floor. */
    public static final int BOSS_DEPTH = 4;
    /** Hull margin around the whole assembly. */
    public static final int HULL = 2;
    public static final int HULL_TOP = 16;

    final int floorMin, floorMax;

    public LabStructure(Structure.StructureSettings settings, int floorMin, int floorMax) {
        super(settings);
        this.floorMin = floorMin;
        this.floorMax = floorMax;
    }

    @Override
    protected Optional<Structure.GenerationStub> findGenerationPoint(Structure.GenerationContext context) {
        ChunkPos pos = context.chunkPos();
        // Middle block of the chunk; the lab is centred here horizontally.
        int cx = pos.getMinBlockX() + 8, cz = pos.getMinBlockZ() + 8;
        // Skip columns under water.
        int surface = context.chunkGenerator().getFirstOccupiedHeight(
            cx, cz, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        if (surface != context.chunkGenerator().getFirstOccupiedHeight(
                cx, cz, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState())) {
            return Optional.empty();
        }
        RandomSource random = context.random();
        // Random floor depth within the configured range.
        int floor = floorMin + random.nextInt(Math.max(1, floorMax - floorMin + 1));
        if (surface < floor + MIN_SHAFT) {
            return Optional.empty();
        }

        // The same seed goes to addPieces, so it rebuilds this exact layout.
        long seed = random.nextLong();
        StructureTemplateManager templates = context.structureTemplateManager();
        // Lay out once here to find where the freight lift room ends up.
        LabLayout.Placed hub = accessRoom(LabLayout.create(seed, id ->
            templates.getOrCreate(LabPieces.Room.id(id)).getSize(), cx, cz, floor), cx, cz);
        // Every layout box is offset from floor, so the lift room's X and Z stay the same when
        // addPieces rebuilds at shaftFloor.
        int roomX = hub.box().getCenter().getX(), roomZ = hub.box().getCenter().getZ();
        // The access shaft rises above that room; its column must not be under water either.
        int roomSurface = context.chunkGenerator().getFirstOccupiedHeight(
            roomX, roomZ, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState());
        if (roomSurface != context.chunkGenerator().getFirstOccupiedHeight(
                roomX, roomZ, Heightmap.Types.OCEAN_FLOOR_WG, context.heightAccessor(), context.randomState())) {
            return Optional.empty();
        }
        // The floor chosen here makes the depth checks in addPieces pass.
        int shaftFloor = floorForShafts(floor, surface, roomSurface, hub.box().getYSpan());
        // shaftFloor - BOSS_DEPTH - HULL is the bottom of the hull under the sunk boss hall, and
        // it must stay above the world's minimum Y.
        if (shaftFloor < floorMin || shaftFloor - BOSS_DEPTH - HULL <= context.heightAccessor().getMinY()) {
            return Optional.empty();
        }
        // The stub's Y is shaftFloor, the same floor addPieces builds at.
        return Optional.of(new Structure.GenerationStub(new BlockPos(cx, shaftFloor, cz),
            builder -> addPieces(builder, templates, seed, cx, cz, shaftFloor, surface,
                (x, z) -> context.chunkGenerator().getFirstOccupiedHeight(
                    x, z, Heightmap.Types.WORLD_SURFACE_WG, context.heightAccessor(), context.randomState()))));
    }

    /** Lowest of the chosen floor and the floors that leave enough depth for both shafts. */
    public static int floorForShafts(int floor, int surface, int roomSurface, int roomHeight) {
        // The third term keeps the lift room's ceiling HULL + 6 blocks below roomSurface, matching
        // the check in addPieces. For floor 10, surface 30, roomSurface 28 and roomHeight 9 this
        // gives min(10, 6, 12) = 6.
        return Math.min(floor, Math.min(surface - MIN_SHAFT,
            roomSurface - (roomHeight - 1) - HULL - 6));
    }

    /** The freight lift room, which the access shaft opens into. */
    public static LabLayout.Placed accessRoom(LabLayout layout, int x, int z) {
        // A built layout always contains this room, because FREIGHT_LIFT is required and build
        // fails without it.
        return layout.rooms.stream().filter(r -> r.name().equals(LabLayout.FREIGHT_LIFT))
            .findFirst().orElseThrow();
    }

    /** Variant that takes {@code surface} as the terrain height everywhere. */
    public static void addPieces(StructurePiecesBuilder builder, StructureTemplateManager templates,
                                 long seed, int cx, int cz, int floor, int surface) {
        addPieces(builder, templates, seed, cx, cz, floor, surface, (x, z) -> surface);
    }

    public static void addPieces(StructurePiecesBuilder builder, StructureTemplateManager templates,
                                 long seed, int cx, int cz, int floor, int surface,
                                 IntBinaryOperator roomSurface) {
        // This must match the layout from findGenerationPoint, which means the same seed and size
        // function.
        LabLayout layout = LabLayout.create(seed, id -> templates.getOrCreate(LabPieces.Room.id(id)).getSize(), cx, cz, floor);
        BoundingBox bounds = layout.bounds(HULL);

        List<BoundingBox> cavities = new ArrayList<>();
        for (LabLayout.Placed p : layout.rooms) {
            cavities.add(p.box());
        }
        cavities.addAll(layout.corridorBoxes());
        // Hull around every room and corridor cavity.
        builder.addPiece(new LabPieces.Hull(bounds, cavities));

        LabLayout.Placed access = accessRoom(layout, cx, cz);
        int ax = access.box().getCenter().getX(), az = access.box().getCenter().getZ();
        int accessCeiling = access.box().maxY();
        // Terrain height above the freight lift room.
        int accessSurface = roomSurface.applyAsInt(ax, az);
        // These are the limits floorForShafts keeps, so a stub from findGenerationPoint passes.
        // Callers of the constant-surface overload get this exception on shallow terrain.
        if (surface < floor + MIN_SHAFT || accessSurface < accessCeiling + HULL + 6) {
            throw new IllegalArgumentException("Lab requires sufficient terrain depth for both shafts");
        }
        // 5x5 shaft from the lift room's ceiling up to the surface.
        BoundingBox accessShaft = new BoundingBox(ax - 2, accessCeiling, az - 2, ax + 2, accessSurface, az + 2);

        for (LabLayout.Placed room : layout.rooms) {
            BlockPos bottomCorner = new BlockPos(room.box().minX(), room.box().minY(), room.box().minZ());
            builder.addPiece(new LabPieces.Room(templates, room.name(), bottomCorner, room.rotation(),
                bounds, accessShaft));
        }
        for (LabLayout.Corridor c : layout.corridors) {
            builder.addPiece(new LabPieces.Corridor(c.points(), floor));
        }
        builder.addPiece(new LabPieces.Doors(LabPieces.Doors.walls(layout), floor));
        builder.addPiece(new LabPieces.AccessShaft(accessShaft));
        builder.addPiece(new LabPieces.Entrance(cx, cz, surface, seed));
        builder.addPiece(new LabPieces.Shaft(cx, cz, floor, surface, seed));
    }

    @Override
    public StructureType<?> type() {
        return SinguloWorldgen.ANDROID_LAB.get();
    }
}
