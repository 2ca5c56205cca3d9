/*
 * Static helpers plus the seven structure piece types that draw the underground lab chunk by
 * chunk. Each postProcess writes only inside the chunk box it is given, either through put or
 * through template settings clipped to it, so a piece that spans several chunks draws its share in
 * each of them. Every piece has a second constructor that rebuilds it from the tag that its
 * addAdditionalSaveData writes, so a saved structure draws the same blocks again. Bounding boxes
 * travel as six-int arrays through LabPower.write and LabPower.read. Room also passes facility
 * boxes to the reactor consoles and guardian cores it places, and Hull, AccessShaft and Shaft
 * share the same two-layer sealed hull count.
 */
package io.github.zensavan.singulo.ruin.lab;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloWorldgen;
import io.github.zensavan.singulo.ruin.GuardianCoreBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.StructureManager;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePieceSerializationContext;
import net.minecraft.world.level.levelgen.structure.templatesystem.BlockIgnoreProcessor;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;

import org.jspecify.annotations.Nullable;

/**
 * The structure pieces of the android lab ({@link LabStructure}): the pressure hull around the
 * whole facility, the rooms from their templates, the corridors and doors between them, the sealed
 * access shaft over the freight lift, the entrance building on the surface and the main shaft
 * down to the entrance room. Each piece saves what it needs to draw itself again.
 */
public final class LabPieces {
    /**
     * Holds only nested types and static helpers, so it is never instantiated.
     */
    private LabPieces() {
    }

    /** Writes {@code state} at {@code pos} when the position lies in the chunk being generated. */
    private static void put(WorldGenLevel level, BoundingBox chunkBox, BlockPos pos, BlockState state) {
        // Positions outside the chunk box are skipped; the postProcess call for the chunk that
        // contains them draws them.
        if (chunkBox.isInside(pos)) {
            level.setBlock(pos, state, Block.UPDATE_CLIENTS);
        }
    }

    private static BlockState sealed(Block block) {
        // Every hull and hatch drawn by these pieces is placed with SEALED already set.
        return block.defaultBlockState().setValue(PressureHullBlock.SEALED, true);
    }

    private static int[] box(BoundingBox box) {
        // Packs a box as six ints in the format LabPower defines; the reading overload below
        // reverses it.
        return LabPower.write(box);
    }

    private static BoundingBox box(CompoundTag tag, String key) {
        // A missing key, or an array that is not exactly six long, gives a box built from six
        // zeros instead of failing.
        int[] raw = tag.getIntArray(key).orElseGet(() -> new int[6]);
        return LabPower.read(raw.length == 6 ? raw : new int[6]);
    }

    /**
     * The pressure hull: two sealed layers of hull around every room and corridor, inside the
     * facility's box. The cavities themselves and everything farther away are left alone.
     */
    public static final class Hull extends StructurePiece {
        /** Layers of hull around each cavity. */
        static final int LAYERS = 2;

        /**
         * An unchangeable copy, so later changes to the caller's list do not reach the piece.
         */
        private final List<BoundingBox> cavities;

        public Hull(BoundingBox facility, List<BoundingBox> cavities) {
            // The piece's own box is the whole facility, so postProcess runs for every chunk that
            // the facility touches.
            super(SinguloWorldgen.LAB_HULL.get(), 0, facility);
            this.cavities = List.copyOf(cavities);
        }

        public Hull(StructurePieceSerializationContext context, CompoundTag tag) {
            // A missing cavities array gives an empty list, and the hull then draws nothing.
            this(box(tag, "facility"), cavities(tag.getIntArray("cavities").orElseGet(() -> new int[0])));
        }

        private static List<BoundingBox> cavities(int[] raw) {
            List<BoundingBox> out = new ArrayList<>();
            // Reads six ints per box and ignores an incomplete trailing group, e.g. 13 ints give 2
            // boxes.
            for (int i = 0; i + 5 < raw.length; i += 6) {
                out.add(new BoundingBox(raw[i], raw[i + 1], raw[i + 2], raw[i + 3], raw[i + 4], raw[i + 5]));
            }
            return out;
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putIntArray("facility", box(boundingBox));
            // Cavity i occupies ints i*6 to i*6+5, which is the layout that cavities(int[]) reads
            // back.
            int[] raw = new int[cavities.size() * 6];
            for (int i = 0; i < cavities.size(); i++) {
                System.arraycopy(box(cavities.get(i)), 0, raw, i * 6, 6);
            }
            tag.putIntArray("cavities", raw);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            BlockState hull = sealed(SinguloBlocks.PRESSURE_HULL.get());
            // Only cavities that reach this chunk (with their hull) can put hull in it.
            List<BoundingBox> near = new ArrayList<>();
            for (BoundingBox cavity : cavities) {
                // A cavity whose box, grown by 2 on every side, misses this chunk cannot put hull
                // here, so it is left out of the scan below.
                if (cavity.inflatedBy(LAYERS).intersects(chunkBox)) {
                    near.add(cavity);
                }
            }
            // A chunk of the facility with no nearby cavity is skipped without scanning any
            // positions.
            if (near.isEmpty()) {
                return;
            }
            // Scans only the overlap of the facility box and the chunk box, so hull never lands
            // outside the facility even where a cavity's wrap reaches past it.
            for (BlockPos pos : BlockPos.betweenClosed(
                    Math.max(boundingBox.minX(), chunkBox.minX()), Math.max(boundingBox.minY(), chunkBox.minY()),
                    Math.max(boundingBox.minZ(), chunkBox.minZ()), Math.min(boundingBox.maxX(), chunkBox.maxX()),
                    Math.min(boundingBox.maxY(), chunkBox.maxY()), Math.min(boundingBox.maxZ(), chunkBox.maxZ()))) {
                boolean inside = false;
                boolean wrapped = false;
                // A position inside any cavity is never hull, even if it lies within another
                // cavity's wrap, so rooms and corridors stay open where they meet.
                for (BoundingBox cavity : near) {
                    if (cavity.isInside(pos)) {
                        inside = true;
                        break;
                    }
                    wrapped |= cavity.inflatedBy(LAYERS).isInside(pos);
                }
                // For a cavity spanning x 10 to 20, x 8, 9, 21 and 22 become hull, while x 7 and
                // everything from 10 to 20 are left as they are.
                if (!inside && wrapped) {
                    level.setBlock(pos, hull, Block.UPDATE_CLIENTS);
                }
            }
        }
    }

    /**
     * A room drawn from its template {@code singulo:lab/<name>}, placed so that its rotated box
     * starts at the given corner. Its reactor console and guardian core learn the facility they
     * belong to.
     */
    public static final class Room extends StructurePiece {
        private final String name;
        private final BlockPos origin;
        private final Rotation rotation;
        private final BoundingBox facility;
        private final BoundingBox accessShaft;
        /**
         * Loaded once, when the piece is built; it serves both placement and the block lookups
         * below.
         */
        private final StructureTemplate template;

        public Room(StructureTemplateManager templates, String name, BlockPos corner, Rotation rotation,
                BoundingBox facility, BoundingBox accessShaft) {
            // The template origin is worked out so that the rotated box begins at the corner
            // given.
            this(templates.getOrCreate(id(name)), name, origin(templates.getOrCreate(id(name)), corner, rotation),
                    rotation, facility, accessShaft);
        }

        public Room(StructurePieceSerializationContext context, CompoundTag tag) {
            // Saved pieces store the origin itself, so nothing is recomputed; a missing room name
            // is read as an empty string.
            this(context.structureTemplateManager().getOrCreate(id(tag.getStringOr("room", ""))),
                    tag.getStringOr("room", ""),
                    new BlockPos(tag.getIntOr("x", 0), tag.getIntOr("y", 0), tag.getIntOr("z", 0)),
                    Rotation.valueOf(tag.getStringOr("rotation", Rotation.NONE.name())),
                    box(tag, "facility"), box(tag, "access"));
        }

        private Room(StructureTemplate template, String name, BlockPos origin, Rotation rotation,
                BoundingBox facility, BoundingBox accessShaft) {
            // The piece's box is the template's extent under this rotation, placed at the origin.
            super(SinguloWorldgen.LAB_ROOM.get(), 0, template.getBoundingBox(settings(rotation), origin));
            this.template = template;
            this.name = name;
            this.origin = origin;
            this.rotation = rotation;
            this.facility = facility;
            this.accessShaft = accessShaft;
            setRotation(rotation);
        }

        /** The template id of a lab room. */
        public static Identifier id(String room) {
            // A room name becomes the path lab/<name> under the mod's namespace.
            return Singulo.id("lab/" + room);
        }

        /** The room's template name. */
        public String name() {
            return name;
        }

        private static StructurePlaceSettings settings(Rotation rotation) {
            // Rotation turns the template about its origin, and the processor leaves structure
            // blocks stored in the template unplaced.
            return new StructurePlaceSettings().setRotation(rotation).addProcessor(BlockIgnoreProcessor.STRUCTURE_BLOCK);
        }

        /** The template origin whose rotated box has its lowest corner at {@code corner}. */
        private static BlockPos origin(StructureTemplate template, BlockPos corner, Rotation rotation) {
            BoundingBox atZero = template.getBoundingBox(settings(rotation), BlockPos.ZERO);
            // If the rotated box at zero starts at (-4, 0, -2) and the corner is (100, 40, 50),
            // the origin is (104, 40, 52), and the box then starts at (100, 40, 50).
            return corner.offset(-atZero.minX(), -atZero.minY(), -atZero.minZ());
        }

        /** Whether this is the boss hall whose guardian core stands at {@code anchor}. */
        public boolean isBossAnchor(ServerLevel level, BlockPos anchor) {
            // Only the room named LabLayout.BOSS can match; the guardian core positions in its
            // template are compared with the anchor in world coordinates.
            return name.equals(LabLayout.BOSS) && template.filterBlocks(origin, settings(rotation),
                    SinguloBlocks.GUARDIAN_CORE.get()).stream().anyMatch(info -> info.pos().equals(anchor));
        }

        /** Where the hall's ruin cache stands, or null if the template has none. */
        public @Nullable BlockPos bossCache(ServerLevel level) {
            // Returns the first ruin cache found in the template, in world coordinates.
            return template.filterBlocks(origin, settings(rotation), SinguloBlocks.RUIN_CACHE.get()).stream()
                    .map(StructureTemplate.StructureBlockInfo::pos).findFirst().orElse(null);
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            // The origin is saved rather than the corner, which is why the tag constructor can
            // pass it straight on.
            tag.putString("room", name);
            tag.putInt("x", origin.getX());
            tag.putInt("y", origin.getY());
            tag.putInt("z", origin.getZ());
            tag.putString("rotation", rotation.name());
            tag.putIntArray("facility", box(facility));
            tag.putIntArray("access", box(accessShaft));
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            // Clipping the settings to the chunk box keeps the template from writing outside this
            // chunk.
            StructurePlaceSettings settings = settings(rotation).setBoundingBox(chunkBox);
            // The origin serves both as the position and as the rotation pivot, which matches the
            // box worked out in origin(...).
            template.placeInWorld(level, origin, origin, settings, random, Block.UPDATE_CLIENTS);
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(origin, settings,
                    SinguloBlocks.REACTOR_CONSOLE.get())) {
                // filterBlocks lists every console in the template; only those inside this chunk
                // can have a block entity here yet, and any position without a
                // ReactorConsoleBlockEntity is skipped.
                if (chunkBox.isInside(info.pos()) && level.getBlockEntity(info.pos()) instanceof ReactorConsoleBlockEntity console) {
                    console.setFacility(facility);
                }
            }
            // The guardian's defeat unseals the hull of the whole facility and its access shaft.
            BoundingBox guarded = new BoundingBox(Math.min(facility.minX(), accessShaft.minX()),
                    Math.min(facility.minY(), accessShaft.minY()), Math.min(facility.minZ(), accessShaft.minZ()),
                    Math.max(facility.maxX(), accessShaft.maxX()), Math.max(facility.maxY(), accessShaft.maxY()),
                    Math.max(facility.maxZ(), accessShaft.maxZ()));
            // Cores receive the union of the facility and access shaft boxes, e.g. a facility
            // spanning y 10 to 40 and a shaft spanning y 41 to 70 give y 10 to 70.
            for (StructureTemplate.StructureBlockInfo info : template.filterBlocks(origin, settings,
                    SinguloBlocks.GUARDIAN_CORE.get())) {
                if (chunkBox.isInside(info.pos()) && level.getBlockEntity(info.pos()) instanceof GuardianCoreBlockEntity core) {
                    core.setFacility(guarded);
                }
            }
        }
    }

    /**
     * A corridor along its bend points: lab tiles underfoot, panel walls and ceiling with lamps,
     * and a clear passage three blocks wide and high.
     */
    public static final class Corridor extends StructurePiece {
        /** Cells between ceiling lamps along the run. */
        static final int LAMP_SPACING = 6;

        /**
         * Consecutive bend points mark the ends of straight legs.
         */
        private final List<BlockPos> points;
        private final int floor;

        public Corridor(List<BlockPos> points, int floor) {
            // The piece's box is the union of all leg boxes, so postProcess runs for every chunk
            // that any leg reaches.
            super(SinguloWorldgen.LAB_CORRIDOR.get(), 0, bounds(points, floor));
            this.points = List.copyOf(points);
            this.floor = floor;
        }

        public Corridor(StructurePieceSerializationContext context, CompoundTag tag) {
            // Points are stored as packed longs; BlockPos.of reverses BlockPos.asLong.
            this(points(tag.getLongArray("points").orElseGet(() -> new long[0])), tag.getIntOr("floor", 0));
        }

        private static List<BlockPos> points(long[] raw) {
            List<BlockPos> out = new ArrayList<>();
            for (long packed : raw) {
                out.add(BlockPos.of(packed));
            }
            return out;
        }

        private static BoundingBox bounds(List<BlockPos> points, int floor) {
            // With one point, the box is that point's segmentBox with itself; with more, it starts
            // from the first leg.
            BoundingBox box = LabLayout.segmentBox(points.get(0), points.get(points.size() > 1 ? 1 : 0), floor);
            for (int i = 1; i + 1 < points.size(); i++) {
                BoundingBox next = LabLayout.segmentBox(points.get(i), points.get(i + 1), floor);
                box = new BoundingBox(Math.min(box.minX(), next.minX()), Math.min(box.minY(), next.minY()),
                        Math.min(box.minZ(), next.minZ()), Math.max(box.maxX(), next.maxX()),
                        Math.max(box.maxY(), next.maxY()), Math.max(box.maxZ(), next.maxZ()));
            }
            return box;
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putLongArray("points", points.stream().mapToLong(BlockPos::asLong).toArray());
            tag.putInt("floor", floor);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            List<BoundingBox> segments = new ArrayList<>();
            // n points give n - 1 legs, so a single point draws nothing.
            for (int i = 0; i + 1 < points.size(); i++) {
                segments.add(LabLayout.segmentBox(points.get(i), points.get(i + 1), floor));
            }
            BlockState tiles = SinguloBlocks.LAB_TILES.get().defaultBlockState();
            BlockState panel = SinguloBlocks.LAB_PANEL.get().defaultBlockState();
            // Shells first, then every passage, so one leg's wall never closes the next leg at a bend.
            for (BoundingBox s : segments) {
                for (BlockPos pos : BlockPos.betweenClosed(s.minX(), s.minY(), s.minZ(), s.maxX(), s.maxY(), s.maxZ())) {
                    // Every leg box is first filled solid: tiles on its bottom layer and panel
                    // everywhere above.
                    put(level, chunkBox, pos, pos.getY() == s.minY() ? tiles : panel);
                }
            }
            for (int i = 0; i < segments.size(); i++) {
                BoundingBox s = segments.get(i);
                // Equal z at both ends means the leg runs along x. The side walls across the leg
                // are then kept one block thick, while the ends stay open so that each leg joins
                // the next.
                boolean alongX = points.get(i).getZ() == points.get(i + 1).getZ();
                int sx = alongX ? 0 : 1;
                int sz = alongX ? 1 : 0;
                // Keeping min y + 1 to max y - 1 leaves the floor and ceiling layers in place.
                for (BlockPos pos : BlockPos.betweenClosed(s.minX() + sx, s.minY() + 1, s.minZ() + sz,
                        s.maxX() - sx, s.maxY() - 1, s.maxZ() - sz)) {
                    put(level, chunkBox, pos, Blocks.AIR.defaultBlockState());
                }
                // Lamps hang in the middle of the ceiling, emergency and facility lights in turn.
                BlockPos a = points.get(i);
                BlockPos b = points.get(i + 1);
                // Legs lie along one axis, so one of the two terms is zero and this is the leg's
                // length in blocks.
                int length = Math.abs(b.getX() - a.getX()) + Math.abs(b.getZ() - a.getZ());
                int stepX = Integer.signum(b.getX() - a.getX());
                int stepZ = Integer.signum(b.getZ() - a.getZ());
                // Lamps go every 3 cells; a multiple of 6 gets a facility light and any other step
                // an emergency light, e.g. length 13 gives emergency at 3, facility at 6,
                // emergency at 9 and facility at 12.
                for (int t = LAMP_SPACING / 2; t <= length; t += LAMP_SPACING / 2) {
                    Block lamp = t % LAMP_SPACING == 0 ? SinguloBlocks.FACILITY_LIGHT.get() : SinguloBlocks.EMERGENCY_LIGHT.get();
                    // Lamps sit in the ceiling layer, on the line between the two bend points.
                    put(level, chunkBox, new BlockPos(a.getX() + stepX * t, s.maxY(), a.getZ() + stepZ * t),
                            lamp.defaultBlockState());
                }
            }
        }
    }

    /** The doors in the room walls where corridors and annexes meet them, at corridor height. */
    public static final class Doors extends StructurePiece {
        private final List<LabLayout.Door> doors;
        private final int floor;

        public Doors(List<LabLayout.Door> doors, int floor) {
            // The box covers each door column from the floor to 3 above it.
            super(SinguloWorldgen.LAB_DOOR.get(), 0, bounds(doors, floor));
            this.doors = List.copyOf(doors);
            this.floor = floor;
        }

        public Doors(StructurePieceSerializationContext context, CompoundTag tag) {
            this(doors(tag.getIntArray("doors").orElseGet(() -> new int[0])), tag.getIntOr("floor", 0));
        }

        /** The doors of a layout. */
        public static List<LabLayout.Door> walls(LabLayout layout) {
            // Hands back the layout's own list, without copying it.
            return layout.doors;
        }

        private static List<LabLayout.Door> doors(int[] raw) {
            List<LabLayout.Door> out = new ArrayList<>();
            // Six ints per door: wall x, y and z, the 3D value of the outward direction, the
            // bulkhead flag and the hull flag; an incomplete trailing group is ignored.
            for (int i = 0; i + 5 < raw.length; i += 6) {
                out.add(new LabLayout.Door(new BlockPos(raw[i], raw[i + 1], raw[i + 2]),
                        Direction.from3DDataValue(raw[i + 3]), raw[i + 4] != 0, raw[i + 5] != 0));
            }
            return out;
        }

        private static BoundingBox bounds(List<LabLayout.Door> doors, int floor) {
            List<BlockPos> corners = new ArrayList<>();
            for (LabLayout.Door door : doors) {
                corners.add(new BlockPos(door.wall().getX(), floor, door.wall().getZ()));
                corners.add(new BlockPos(door.wall().getX(), floor + 3, door.wall().getZ()));
            }
            // With no doors the box shrinks to the single block (0, floor, 0).
            return BoundingBox.encapsulatingPositions(corners).orElseGet(() -> new BoundingBox(0, floor, 0, 0, floor, 0));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            int[] raw = new int[doors.size() * 6];
            for (int i = 0; i < doors.size(); i++) {
                LabLayout.Door door = doors.get(i);
                raw[i * 6] = door.wall().getX();
                // The wall's y is saved, but placement uses the corridor floor instead.
                raw[i * 6 + 1] = door.wall().getY();
                raw[i * 6 + 2] = door.wall().getZ();
                raw[i * 6 + 3] = door.out().get3DDataValue();
                raw[i * 6 + 4] = door.bulkhead() ? 1 : 0;
                raw[i * 6 + 5] = door.hullWall() ? 1 : 0;
            }
            tag.putIntArray("doors", raw);
            tag.putInt("floor", floor);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            for (LabLayout.Door door : doors) {
                // The lower door block sits one above the corridor floor.
                BlockPos lower = new BlockPos(door.wall().getX(), floor + 1, door.wall().getZ());
                if (door.bulkhead()) {
                    // Bulkheads go in as two stacked blocks in their default, closed state.
                    BlockState bulkhead = SinguloBlocks.BULKHEAD.get().defaultBlockState();
                    put(level, chunkBox, lower, bulkhead);
                    put(level, chunkBox, lower.above(), bulkhead);
                } else {
                    // Both halves of a sliding door are written here directly, with the same
                    // facing and only HALF differing, so the door gets no separate placement step.
                    BlockState state = SinguloBlocks.LAB_DOOR.get().defaultBlockState()
                            .setValue(SlidingDoorBlock.FACING, door.out());
                    put(level, chunkBox, lower, state);
                    put(level, chunkBox, lower.above(), state.setValue(SlidingDoorBlock.HALF, DoubleBlockHalf.UPPER));
                }
            }
        }
    }

    /**
     * The freight shaft from the freight lift's ceiling to the surface: welded shut at both ends
     * with sealed hatches, lined with lab panels and with sealed hull where it passes the hull.
     */
    public static final class AccessShaft extends StructurePiece {
        public AccessShaft(BoundingBox box) {
            // The box is given whole; its bottom layer is the freight lift room's ceiling.
            super(SinguloWorldgen.LAB_ACCESS.get(), 0, box);
        }

        public AccessShaft(StructurePieceSerializationContext context, CompoundTag tag) {
            this(box(tag, "box"));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putIntArray("box", box(boundingBox));
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            BoundingBox b = boundingBox;
            BlockState hatch = sealed(SinguloBlocks.WELDED_HATCH.get());
            BlockState hull = sealed(SinguloBlocks.PRESSURE_HULL.get());
            BlockState panel = SinguloBlocks.LAB_PANEL.get().defaultBlockState();
            for (BlockPos pos : BlockPos.betweenClosed(b.minX(), b.minY(), b.minZ(), b.maxX(), b.maxY(), b.maxZ())) {
                // Height above the bottom of the box, which decides what each layer of the shaft
                // becomes.
                int up = pos.getY() - b.minY();
                // Any column on the box's outer edge counts as wall.
                boolean wall = pos.getX() == b.minX() || pos.getX() == b.maxX()
                        || pos.getZ() == b.minZ() || pos.getZ() == b.maxZ();
                if (wall) {
                    // The bottom layer is the room's own ceiling.
                    if (up > 0) {
                        // Wall layers 1 and 2 become sealed hull and every higher layer becomes
                        // panel, matching the two hull layers around the cavities.
                        put(level, chunkBox, pos, up <= Hull.LAYERS ? hull : panel);
                    }
                } else {
                    // Inside the walls, sealed hatches go at layer 0 and at one below the top
                    // layer, with air elsewhere, e.g. a span of 10 puts hatches at layers 0 and 8
                    // and leaves layer 9 open.
                    put(level, chunkBox, pos, up == 0 || up == b.getYSpan() - 2 ? hatch : Blocks.AIR.defaultBlockState());
                }
            }
        }
    }

    /**
     * The entrance building over the main shaft: a tiled hall with the shaft's mouth behind an
     * elevator door, an entrance gate, a reception counter, a doorway to the south and a roof.
     */
    public static final class Entrance extends StructurePiece {
        /** Half width of the hall along x. */
        static final int HALF_WIDTH = 5;
        /** The hall's north and south walls, relative to the shaft. */
        static final int NORTH = -4;
        static final int SOUTH = 9;
        /** Wall height; the roof lies one above. */
        static final int HEIGHT = 4;

        private final int x;
        private final int z;
        private final int y;
        private final long seed;

        public Entrance(int x, int z, int y, long seed) {
            // The box spans x - 5 to x + 5, z - 4 to z + 9, and y to y + 5 for the roof.
            super(SinguloWorldgen.LAB_ENTRANCE.get(), 0, new BoundingBox(x - HALF_WIDTH, y, z + NORTH,
                    x + HALF_WIDTH, y + HEIGHT + 1, z + SOUTH));
            this.x = x;
            this.z = z;
            this.y = y;
            this.seed = seed;
        }

        public Entrance(StructurePieceSerializationContext context, CompoundTag tag) {
            this(tag.getIntOr("x", 0), tag.getIntOr("z", 0), tag.getIntOr("y", 0), tag.getLongOr("seed", 0L));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putInt("x", x);
            tag.putInt("z", z);
            tag.putInt("y", y);
            tag.putLong("seed", seed);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            BlockState tiles = SinguloBlocks.LAB_TILES.get().defaultBlockState();
            BlockState panel = SinguloBlocks.LAB_PANEL.get().defaultBlockState();
            BlockState lined = SinguloBlocks.LAB_PANEL_LINED.get().defaultBlockState();
            BlockState frame = SinguloBlocks.LAB_FRAME.get().defaultBlockState();
            BlockState air = Blocks.AIR.defaultBlockState();
            // Every column of the footprint is drawn from the floor (h 0) to the roof (h HEIGHT +
            // 1), so each position is written once by the chain below.
            for (int dx = -HALF_WIDTH; dx <= HALF_WIDTH; dx++) {
                for (int dz = NORTH; dz <= SOUTH; dz++) {
                    // True on the perimeter ring of the hall.
                    boolean outer = Math.abs(dx) == HALF_WIDTH || dz == NORTH || dz == SOUTH;
                    for (int h = 0; h <= HEIGHT + 1; h++) {
                        BlockState state;
                        if (h == 0) {
                            // The shaft's mouth opens through the floor.
                            state = Math.abs(dx) <= 1 && Math.abs(dz) <= 1 ? air : tiles;
                        } else if (h == HEIGHT + 1) {
                            // The roof is lined panel over the perimeter and plain panel inside
                            // it.
                            state = outer ? lined : panel;
                        } else if (outer) {
                            // The doorway in the south wall, two blocks high.
                            state = dz == SOUTH && Math.abs(dx) <= 1 && h <= 2 ? air : panel;
                        } else if (Math.abs(dx) <= 3 && Math.abs(dz) <= 3 && (Math.abs(dx) == 3 || Math.abs(dz) == 3)) {
                            // The elevator shaft's walls, with a framed door facing the hall.
                            if (dz == 3 && Math.abs(dx) <= 1 && h <= 3) {
                                // On the south side of the elevator ring (dz 3), the middle three
                                // columns stay open up to h 3, and columns dx ±2 become frame.
                                state = air;
                            } else if (dz == 3 && Math.abs(dx) == 2 && h <= 3) {
                                state = frame;
                            } else {
                                state = panel;
                            }
                        } else {
                            // The rest of the hall interior is cleared to air.
                            state = air;
                        }
                        put(level, chunkBox, new BlockPos(x + dx, y + h, z + dz), state);
                    }
                }
            }
            // The entrance gate: two posts across the hall.
            put(level, chunkBox, new BlockPos(x - 1, y + 1, z + 6), frame);
            // The two posts stand at x - 1 and x + 1 on row z + 6, leaving a one-block gap between
            // them.
            put(level, chunkBox, new BlockPos(x + 1, y + 1, z + 6), frame);
            // The reception counter to the west of the doorway, with papers left on it.
            for (int dx = -4; dx <= -2; dx++) {
                // Three lined panels from x - 4 to x - 2 on row z + 8 form the counter.
                put(level, chunkBox, new BlockPos(x + dx, y + 1, z + 8), lined);
            }
            // Seeded from the saved seed rather than the per-chunk random, so every chunk that
            // draws this piece puts the papers in the same place. nextInt(3) gives 0 to 2, which
            // sets them on top of the counter between x - 4 and x - 2.
            RandomSource papers = RandomSource.create(seed);
            put(level, chunkBox, new BlockPos(x - 4 + papers.nextInt(3), y + 2, z + 8),
                    SinguloBlocks.PAPER_STACK.get().defaultBlockState());
        }
    }

    /**
     * The main shaft from the entrance room's ceiling up to the entrance building: a clear 3 by 3
     * passage in panel walls, with sealed hull where it passes the hull.
     */
    public static final class Shaft extends StructurePiece {
        private final int x;
        private final int z;
        private final int floor;
        private final int surface;
        private final long seed;

        public Shaft(int x, int z, int floor, int surface, long seed) {
            // The box covers a 5 by 5 column from just above the floor to one below the surface.
            super(SinguloWorldgen.LAB_SHAFT.get(), 0, new BoundingBox(x - 2, floor + 1, z - 2,
                    x + 2, surface - 1, z + 2));
            this.x = x;
            this.z = z;
            this.floor = floor;
            this.surface = surface;
            this.seed = seed;
        }

        public Shaft(StructurePieceSerializationContext context, CompoundTag tag) {
            this(tag.getIntOr("x", 0), tag.getIntOr("z", 0), tag.getIntOr("floor", 0), tag.getIntOr("surface", 0),
                    tag.getLongOr("seed", 0L));
        }

        @Override
        protected void addAdditionalSaveData(StructurePieceSerializationContext context, CompoundTag tag) {
            tag.putInt("x", x);
            tag.putInt("z", z);
            tag.putInt("floor", floor);
            tag.putInt("surface", surface);
            tag.putLong("seed", seed);
        }

        @Override
        public void postProcess(WorldGenLevel level, StructureManager structureManager, ChunkGenerator generator,
                RandomSource random, BoundingBox chunkBox, ChunkPos chunkPos, BlockPos pivot) {
            // Drawing starts at the entrance room's ceiling layer so that the shaft opens through
            // it.
            int ceiling = floor + LabStructure.ENTRANCE_H - 1;
            BlockState hull = sealed(SinguloBlocks.PRESSURE_HULL.get());
            BlockState panel = SinguloBlocks.LAB_PANEL.get().defaultBlockState();
            // Stops one below the surface, where the entrance building's floor opening continues
            // the shaft.
            for (int yy = ceiling; yy < surface; yy++) {
                int up = yy - ceiling;
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dz = -2; dz <= 2; dz++) {
                        BlockPos pos = new BlockPos(x + dx, yy, z + dz);
                        // The inner 3 by 3 is cleared at every height, including the ceiling
                        // layer.
                        if (Math.abs(dx) <= 1 && Math.abs(dz) <= 1) {
                            put(level, chunkBox, pos, Blocks.AIR.defaultBlockState());
                        } else if (up > 0) {
                            put(level, chunkBox, pos, up <= Hull.LAYERS ? hull : panel);
                        }
                    }
                }
            }
        }
    }
}
