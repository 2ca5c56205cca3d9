package io.github.zensavan.singulo.ruin.lab;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.levelgen.structure.BoundingBox;

import org.jspecify.annotations.Nullable;

/**
 * The lab room map: an entrance room at the center, further rooms attached through
 * straight or L-shaped corridors, then the reactor with the boss hall and substation
 * off it. Room footprints come from the supplied size function.
 *
 * <p>The result is a list of {@link Placed} rooms, {@link Corridor} point lists,
 * {@link Door}s, room links and corridor boxes, plus {@link #bounds(int)};
 * {@link io.github.zensavan.singulo.ruin.lab.LabStructure} turns them into pieces.</p>
 */
public final class LabLayout {
    public static final String BOSS = "boss_hall";
    public static final String REACTOR = "reactor";
    public static final String ENTRANCE = "entrance";
    public static final String FREIGHT_LIFT = "freight_lift";
    /** Rooms every layout must place. */
    public static final String[] REQUIRED = {"control", "loading_dock", FREIGHT_LIFT};
    /** Pool from which {@link #CHOSEN} rooms are drawn per layout. */
    public static final String[] OPTIONAL = {
        "research_lab", "meeting", "archive", "office", "server_room", "clean_room",
        "prototype", "mass_factory", "dorm", "body_storage", "test_ground",
        "bio_parts", "waste", "medical", "cafeteria", "private_rooms"
    };
    /** One of these is always placed; the other only sometimes. */
    public static final String[] OUTDOOR = {"solarium", "outdoor_test_ground"};
    /** Odds of the second outdoor room. */
    static final float SECOND_OUTDOOR = 0.4f;

    public static final String[] ANNEXES = {"annex_storage", "annex_locker", "annex_observation"};
    public static final String SUBSTATION = "annex_substation";
    /** Number of optional rooms attempted per layout. */
    public static final int CHOSEN = 9;
    /** Max horizontal distance of any room or corridor from the center. */
    public static final int REACH = 56;
    /** Span from which a room may get an annex. */
    static final int LARGE = 17;

    public record Placed(String name, BoundingBox box, Rotation rotation) {}
    public record Door(BlockPos wall, Direction out, boolean bulkhead, boolean hullWall) {}
    public record Corridor(List<BlockPos> points) {}

    public final List<Placed> rooms = new ArrayList<>();
    public final List<Corridor> corridors = new ArrayList<>();
    public final List<Door> doors = new ArrayList<>();
    /**
     * Each entry is {parent room index, child room index}, in placement order.
     */
    public final List<int[]> links = new ArrayList<>();
    final int floor, cx, cz;
    private final Function<String, Vec3i> sizes;
    private final RandomSource random;
    private final List<BoundingBox> corridorBoxes = new ArrayList<>();
    /**
     * Entries are removed by identity, so the exact array drawn from this list must be the one
     * passed back.
     */
    private final List<Object[]> open = new ArrayList<>(); // {roomIndex, Direction}

    private LabLayout(long seed, Function<String, Vec3i> sizes, int cx, int cz, int floor) {
        this.random = RandomSource.create(seed);
        this.sizes = sizes;
        this.cx = cx;
        this.cz = cz;
        this.floor = floor;
    }

    /** Tries up to 256 seeds derived from {@code seed} until a layout builds. */
    public static LabLayout create(long seed, Function<String, Vec3i> sizes, int cx, int cz, int floor) {
        for (int i = 0; i < 256; i++) {
            // Each retry gets its own derived seed, so a given seed and size function always give
            // the same layout. LabStructure relies on this when addPieces lays the map out a
            // second time.
            LabLayout layout = new LabLayout(seed + i * 7919L, sizes, cx, cz, floor);
            if (layout.build()) {
                return layout;
            }
        }
        throw new IllegalStateException("lab layout failed for seed " + seed);
    }

    /** The first room, centred on the layout origin. */
    public Placed entrance() {
        return rooms.get(0);
    }

    private boolean build() {
        // Entrance room first, centred on the origin with all four sides open.
        Vec3i entrance = sizes.apply(ENTRANCE);
        // Half the size is taken on each side of the centre, so an odd width of 9 spans
        // cx-4..cx+4, exactly nine blocks.
        rooms.add(new Placed(ENTRANCE, new BoundingBox(
            cx - entrance.getX() / 2, floor, cz - entrance.getZ() / 2,
            cx + entrance.getX() / 2, floor + entrance.getY() - 1, cz + entrance.getZ() / 2),
            Rotation.NONE));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            open.add(new Object[]{0, d});
        }

        List<String> optional = new ArrayList<>(List.of(OPTIONAL));
        // Shuffling with a java.util.Random seeded from the layout's own source keeps the order
        // reproducible per seed.
        Collections.shuffle(optional, new Random(random.nextLong()));
        List<String> todo = new ArrayList<>(List.of(REQUIRED));
        // Requires CHOSEN to be no more than OPTIONAL.length.
        todo.addAll(optional.subList(0, CHOSEN));
        String outdoor = OUTDOOR[random.nextInt(OUTDOOR.length)];
        todo.add(outdoor);
        // Sometimes add the other outdoor room as well.
        if (random.nextFloat() < SECOND_OUTDOOR) {
            // Picks whichever entry was not drawn above; this relies on OUTDOOR holding exactly
            // two rooms.
            todo.add(OUTDOOR[1 - (OUTDOOR[0].equals(outdoor) ? 0 : 1)]);
        }
        Collections.shuffle(todo, new Random(random.nextLong()));

        for (String room : todo) {
            int made = viaCorridor(room, true, false);
            if (made < 0) {
                // An optional room or the second outdoor room that does not fit is simply left
                // out.
                if (List.of(REQUIRED).contains(room) || room.equals(outdoor)) {
                    return false; // required rooms and the first outdoor room must fit
                }
                continue;
            }
            // An annex that finds no free wall is skipped without failing the build.
            if (large(rooms.get(made)) && random.nextFloat() < 0.6f) {
                annex(made, ANNEXES[random.nextInt(ANNEXES.length)]);
            }
        }

        // Reactor last, with the boss hall and the substation off it; undo and retry on failure.
        for (int attempt = 0; attempt < 48; attempt++) {
            // The reactor opens no further doors and faces its corridor; if it cannot be placed,
            // this seed fails.
            int reactor = viaCorridor(REACTOR, false, true);
            if (reactor < 0) {
                return false;
            }
            if (boss(reactor)) {
                if (annex(reactor, SUBSTATION)) {
                    return true;
                }
                // Removes the boss hall. It used no open door, so nothing is reopened.
                undoLast(false);
            }
            // Removes the reactor and returns its parent's door to the pool, so the next attempt
            // can take another door or path.
            undoLast(true);
        }
        return false;
    }

    private static boolean large(Placed p) {
        // Measured on the longer horizontal axis, so a 17 by 9 room qualifies.
        return Math.max(p.box.getXSpan(), p.box.getZSpan()) >= LARGE;
    }

    private Vec3i size(String id, Rotation rotation) {
        Vec3i raw = sizes.apply(id);
        // Quarter turns swap the X and Z extents; half turns keep them.
        return rotation == Rotation.CLOCKWISE_90 || rotation == Rotation.COUNTERCLOCKWISE_90
            ? new Vec3i(raw.getZ(), raw.getY(), raw.getX())
            : raw;
    }

    public static BlockPos wallCenter(BoundingBox r, Direction d) {
        // The result lies on the box's own edge at floor level, midway along that side.
        int mx = (r.minX() + r.maxX()) / 2, mz = (r.minZ() + r.maxZ()) / 2;
        return switch (d) {
            case NORTH -> new BlockPos(mx, r.minY(), r.minZ());
            case SOUTH -> new BlockPos(mx, r.minY(), r.maxZ());
            case WEST -> new BlockPos(r.minX(), r.minY(), mz);
            default -> new BlockPos(r.maxX(), r.minY(), mz);
        };
    }

    /**
     * Box of a room placed just beyond {@code wall}, extending towards
     * {@code side.getOpposite()} and centred on the wall across that direction.
     */
    private BoundingBox boxAt(BlockPos wall, Direction side, Vec3i size) {
        // The box starts one block beyond the wall and does not include it: facing NORTH with
        // depth 7 and wall z 0, it spans z -7..-1.
        Direction openToward = side.getOpposite();
        int w = size.getX(), d = size.getZ(), h = size.getY();
        int minX, minZ;
        switch (openToward) {
            case NORTH -> { minX = wall.getX() - w / 2; minZ = wall.getZ() - d; }
            case SOUTH -> { minX = wall.getX() - w / 2; minZ = wall.getZ() + 1; }
            case WEST -> { minX = wall.getX() - w; minZ = wall.getZ() - d / 2; }
            default -> { minX = wall.getX() + 1; minZ = wall.getZ() - d / 2; }
        }
        // Height counts up from the lab floor, not from the wall's Y.
        return new BoundingBox(minX, floor, minZ, minX + w - 1, floor + h - 1, minZ + d - 1);
    }

    /** Corridor segment box: padded by two blocks across the run, five blocks tall. */
    static BoundingBox segmentBox(BlockPos a, BlockPos b, int floor) {
        // Equal Z means the run goes along X, so the padding goes on Z. From x 0 to 10 at z 0 this
        // gives x 0..10 and z -2..2, five wide. When a equals b the run counts as an X run.
        boolean horizontal = a.getZ() == b.getZ();
        int sx = horizontal ? 0 : 2, sz = horizontal ? 2 : 0;
        return new BoundingBox(Math.min(a.getX(), b.getX()) - sx, floor,
            Math.min(a.getZ(), b.getZ()) - sz, Math.max(a.getX(), b.getX()) + sx,
            floor + 4, Math.max(a.getZ(), b.getZ()) + sz);
    }

    private boolean withinReach(BoundingBox box) {
        // Bounds are inclusive, and only X and Z are limited.
        return box.minX() >= cx - REACH && box.maxX() <= cx + REACH
            && box.minZ() >= cz - REACH && box.maxZ() <= cz + REACH;
    }

    /**
     * Whether {@code box} stays within reach and keeps a one-block gap to every room
     * except index {@code at} and to every corridor box not in {@code ownApproach}.
     */
    private boolean free(BoundingBox box, int at, @Nullable List<BoundingBox> ownApproach) {
        if (!withinReach(box)) {
            return false;
        }
        // Inflating by one makes boxes that merely touch count as overlapping, which is what keeps
        // the one-block gap.
        BoundingBox expanded = box.inflatedBy(1);
        for (int i = 0; i < rooms.size(); i++) {
            // Excluding the index at lets a corridor or annex sit against its own parent room.
            if (i != at && expanded.intersects(rooms.get(i).box)) {
                return false;
            }
        }
        for (BoundingBox c : corridorBoxes) {
            if ((ownApproach == null || !ownApproach.contains(c)) && expanded.intersects(c)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Grows a straight or L-shaped corridor from a random open door and places
     * {@code room} at its end. With {@code addsMore} the new room's other sides become
     * open doors; with {@code oriented} the room is rotated to face the corridor.
     * Returns the new room index, or -1 after 80 failed tries.
     */
    private int viaCorridor(String room, boolean addsMore, boolean oriented) {
        for (int t = 0; t < 80 && !open.isEmpty(); t++) {
            // The same door can be drawn again on a later try.
            Object[] door = open.get(random.nextInt(open.size()));
            int from = (int) door[0];
            Direction out = (Direction) door[1];
            BlockPos root = wallCenter(rooms.get(from).box, out).relative(out);

            List<BlockPos> points = new ArrayList<>();
            points.add(root);
            // The first leg is 4 to 12 blocks long; the optional second leg is 4 to 10.
            BlockPos first = root.relative(out, 4 + random.nextInt(9));
            points.add(first);
            Direction bend = out;
            // Optional sideways second leg.
            if (random.nextFloat() < 0.45f) {
                bend = random.nextBoolean() ? out.getClockWise() : out.getCounterClockWise();
                points.add(first.relative(bend, 4 + random.nextInt(7)));
            }
            // Oriented rooms turn their template north toward the corridor they arrive by.
            Rotation rotation = oriented
                ? northTowards(bend.getOpposite())
                : Rotation.values()[random.nextInt(4)];
            BoundingBox box = boxAt(points.get(points.size() - 1), bend.getOpposite(),
                size(room, rotation));
            List<BoundingBox> segments = new ArrayList<>();
            for (int i = 0; i + 1 < points.size(); i++) {
                segments.add(segmentBox(points.get(i), points.get(i + 1), floor));
            }

            // Pending segments are not yet in corridorBoxes, so the two legs of one corridor never
            // block each other.
            boolean fits = free(box, -1, null);
            // Only the last segment may touch the new room.
            for (int i = 0; fits && i < segments.size(); i++) {
                // The last segment ends next to the room, so its contact is expected. An earlier
                // leg within one block of the room rejects the try.
                boolean crossesRoom = i != segments.size() - 1 && segments.get(i).inflatedBy(1).intersects(box);
                // Each segment is checked against every room except the parent, whose wall the
                // root touches.
                if (!free(segments.get(i), from, null) || crossesRoom) {
                    fits = false;
                }
            }
            if (!fits) {
                continue;
            }

            rooms.add(new Placed(room, box, rotation));
            int to = rooms.size() - 1;
            corridorBoxes.addAll(segments);
            corridors.add(new Corridor(points));
            // Arrays compare by identity, so this removes exactly the entry drawn above.
            open.remove(door);
            // The parent's door goes in before the new room's door; undoLast depends on this
            // order.
            doors.add(new Door(wallCenter(rooms.get(from).box, out), out, false, false));
            doors.add(new Door(wallCenter(box, bend.getOpposite()), bend.getOpposite(), false, false));
            links.add(new int[]{from, to});
            if (addsMore) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    if (d != bend.getOpposite()) {
                        open.add(new Object[]{to, d});
                    }
                }
            }
            return to;
        }
        return -1;
    }

    /**
     * Returns the rotation that turns the template's north side toward side; for example, EAST
     * gives CLOCKWISE_90.
     */
    static Rotation northTowards(Direction side) {
        return switch (side) {
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            case EAST -> Rotation.CLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Reverts the latest viaCorridor or boss placement: one room, one corridor with points-1
     * boxes, two doors and one link. It must not follow an annex, which adds no corridor.
     */
    private void undoLast(boolean reopen) {
        rooms.remove(rooms.size() - 1);
        Corridor c = corridors.remove(corridors.size() - 1);
        for (int i = 0; i < c.points().size() - 1; i++) {
            corridorBoxes.remove(corridorBoxes.size() - 1);
        }
        doors.remove(doors.size() - 1);
        // The second-to-last door is the parent's wall, so its out() is the side to reopen.
        Door from = doors.remove(doors.size() - 1);
        int[] link = links.remove(links.size() - 1);
        // Give the parent room its door back if requested.
        if (reopen) {
            open.add(new Object[]{link[0], from.out()});
        }
    }

    /**
     * Attaches the boss hall through a short corridor on the side of the reactor that its
     * rotation turns south into, sunk below the lab floor.
     */
    private boolean boss(int from) {
        Placed r = rooms.get(from);
        // Only one side is tried. Because the reactor is oriented with its north toward its
        // corridor, this is the wall opposite that corridor.
        for (Direction d : List.of(r.rotation.rotate(Direction.SOUTH))) {
            if (doors.stream().anyMatch(o -> o.wall().equals(wallCenter(r.box, d)))) {
                continue; // reactor already connects this side
            }
            BlockPos root = wallCenter(r.box, d).relative(d);
            // The approach ends 2 to 4 blocks beyond the root.
            BlockPos end = root.relative(d, 2 + random.nextInt(3));
            // The hall uses the unrotated template size and drops BOSS_DEPTH blocks, while its
            // approach stays at floor level.
            BoundingBox box = boxAt(end, d.getOpposite(), sizes.apply(BOSS))
                .moved(0, -LabStructure.BOSS_DEPTH, 0);
            BoundingBox approach = segmentBox(root, end, floor);
            if (free(box, -1, null) && free(approach, from, null)) {
                rooms.add(new Placed(BOSS, box, Rotation.NONE));
                corridorBoxes.add(approach);
                corridors.add(new Corridor(List.of(root, end)));
                doors.add(new Door(wallCenter(r.box, d), d, false, false));
                // The hall side gets a bulkhead in the hull wall.
                doors.add(new Door(wallCenter(box, d.getOpposite()), d.getOpposite(), true, true));
                links.add(new int[]{from, rooms.size() - 1});
                return true;
            }
        }
        return false;
    }

    /** Attaches a dead-end annex directly onto a free wall of room {@code from}. */
    private boolean annex(int from, String room) {
        Placed r = rooms.get(from);
        List<Direction> sides = new ArrayList<>(Direction.Plane.HORIZONTAL.stream().toList());
        Collections.shuffle(sides, new Random(random.nextLong()));
        for (Direction d : sides) {
            BlockPos wall = wallCenter(r.box, d);
            if (doors.stream().anyMatch(o -> o.wall().equals(wall))) {
                continue;
            }
            // Each case turns the annex template's north toward the parent room.
            Rotation rotation = switch (d) {
                case NORTH -> Rotation.CLOCKWISE_180;
                case SOUTH -> Rotation.NONE;
                case WEST -> Rotation.CLOCKWISE_90;
                default -> Rotation.COUNTERCLOCKWISE_90;
            };
            // The wall lies on the parent's own edge, so the annex box starts right against the
            // parent; that is why free excludes from.
            BoundingBox box = boxAt(wall, d.getOpposite(), size(room, rotation));
            if (free(box, from, null)) {
                rooms.add(new Placed(room, box, rotation));
                // This side of the parent can no longer start a corridor.
                open.removeIf(o -> (int) o[0] == from && o[1] == d);
                doors.add(new Door(wall, d, false, false));
                doors.add(new Door(wallCenter(box, d.getOpposite()), d.getOpposite(), false, false));
                links.add(new int[]{from, rooms.size() - 1});
                return true;
            }
        }
        return false;
    }

    /** Bounds of all rooms and corridor boxes, grown by {@code margin} on every side. */
    public BoundingBox bounds(int margin) {
        // The entrance box seeds the fold. The margin also applies vertically: margin 2 on y
        // 10..18 gives 8..20.
        BoundingBox box = rooms.get(0).box;
        for (Placed p : rooms) {
            box = encapsulate(box, p.box);
        }
        for (BoundingBox c : corridorBoxes) {
            box = encapsulate(box, c);
        }
        return new BoundingBox(
            box.minX() - margin, box.minY() - margin, box.minZ() - margin,
            box.maxX() + margin, box.maxY() + margin, box.maxZ() + margin);
    }

    private static BoundingBox encapsulate(BoundingBox a, BoundingBox b) {
        return new BoundingBox(
            Math.min(a.minX(), b.minX()), Math.min(a.minY(), b.minY()), Math.min(a.minZ(), b.minZ()),
            Math.max(a.maxX(), b.maxX()), Math.max(a.maxY(), b.maxY()), Math.max(a.maxZ(), b.maxZ()));
    }

    public List<BoundingBox> corridorBoxes() {
        // Returns the live list itself.
        return corridorBoxes;
    }
}
