package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.ruin.lab.BulkheadBlock;
import io.github.zensavan.singulo.ruin.lab.LabLayout;
import io.github.zensavan.singulo.ruin.lab.LabPieces;
import io.github.zensavan.singulo.ruin.lab.LabPoweredBlock;
import io.github.zensavan.singulo.ruin.lab.LabStructure;
import io.github.zensavan.singulo.ruin.lab.LabTerminalBlock;
import io.github.zensavan.singulo.ruin.lab.ReactorConsoleBlockEntity;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.levelgen.structure.StructurePiece;
import net.minecraft.world.level.levelgen.structure.pieces.StructurePiecesBuilder;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplate;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructureTemplateManager;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the android research lab ({@code singulo:android_lab}): its layout, pieces,
 * templates and blocks.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class LabGameTests {

    /**
     * With prefixing turned off on the class, this names the template directly.
     */
    private static final String EMPTY = "empty";

    private LabGameTests() {}

    /** The layout for a seed, with room sizes read from the templates. */
    private static LabLayout layout(GameTestHelper helper, long seed) {
        StructureTemplateManager templates = helper.getLevel().getStructureManager();
        // The origin (1000, 2000) and floor -30 must match what piecesFollowTheLayout passes to
        // LabStructure.addPieces. Otherwise the layout and the built pieces would describe
        // different labs and cannot be compared.
        return LabLayout.create(
                seed,
                name -> templates.getOrCreate(LabPieces.Room.id(name)).getSize(),
                1000, 2000, -30);
    }

    /**
     * Across many seeds the layout has its fixed rooms, no duplicates or overlaps, the boss hall
     * behind the reactor, a single bulkhead, and every room reachable.
     */
    @GameTest(template = EMPTY)
    public static void layoutConnectsEveryRoom(GameTestHelper helper) {
        // Layout faults may appear only for some seeds, hence many seeds.
        for (long seed = 0; seed < 120; seed++) {
            LabLayout l = layout(helper, seed);
            List<String> names = l.rooms.stream().map(LabLayout.Placed::name).toList();

            for (String need : List.of(
                    "entrance", "reactor", "boss_hall",
                    "annex_substation", "control", "loading_dock", "freight_lift"))
                helper.assertTrue(names.contains(need), "種 " + seed + ": " + need + " がない");
            // Rooms are unique unless more than one annex is placed.
            helper.assertTrue(names.stream().distinct().count() == names.size()
                            || names.stream().filter(n -> n.startsWith("annex_")).count() > 1,
                    "種 " + seed + ": 同じ部屋が2つある: " + names);
            // At least 12 rooms: the seven fixed ones above plus others drawn per seed.
            helper.assertTrue(names.size() >= 12, "種 " + seed + ": 部屋が少ない: " + names.size());
            for (int i = 0; i < l.rooms.size(); i++) {
                BoundingBox bi = l.rooms.get(i).box();
                // Room centers must lie within 56 blocks on x and on z of the origin given to the
                // layout.
                helper.assertTrue(Math.abs(bi.getCenter().getX() - 1000) <= 56
                        && Math.abs(bi.getCenter().getZ() - 2000) <= 56,
                        "種 " + seed + ": 遠すぎる部屋");
                for (int j = i + 1; j < l.rooms.size(); j++)
                    helper.assertFalse(bi.intersects(l.rooms.get(j).box()),
                            "種 " + seed + ": 部屋が重なった: "
                                    + names.get(i) + " / " + names.get(j));
                // No corridor's interior runs through a room.
                for (BoundingBox c : l.corridorBoxes()) {
                    // Only the corridor's interior must stay out of rooms, so the box is shrunk by
                    // one on every side; its shell may meet a room wall where the two join. For
                    // example, a corridor spanning x 10..14 is tested as x 11..13.
                    BoundingBox inner = new BoundingBox(c.minX() + 1, c.minY() + 1, c.minZ() + 1,
                            c.maxX() - 1, c.maxY() - 1, c.maxZ() - 1);
                    helper.assertFalse(inner.intersects(bi),
                            "種 " + seed + ": 廊下が部屋の中を通った: " + names.get(i));
                }
            }
            // At least one outdoor room.
            helper.assertTrue(Arrays.stream(LabLayout.OUTDOOR).anyMatch(names::contains),
                    "種 " + seed + ": 日光浴室も屋外試験場もない");

            // A plain door in the reactor room's south wall, behind its console.
            LabLayout.Placed rp = l.rooms.get(names.indexOf("reactor"));
            // Directions are rotated with the room, so the door is checked on the template's south
            // and north walls, not the world's.
            BlockPos southWall = LabLayout.wallCenter(rp.box(), rp.rotation().rotate(Direction.SOUTH));
            BlockPos northWall = LabLayout.wallCenter(rp.box(), rp.rotation().rotate(Direction.NORTH));
            helper.assertTrue(l.doors.stream().anyMatch(o -> o.wall().equals(southWall) && !o.bulkhead()),
                    "種 " + seed + ": ボス部屋への出口が動力炉の操作卓の背後にない");
            // A door in the reactor room's north wall.
            helper.assertTrue(l.doors.stream().anyMatch(o -> o.wall().equals(northWall)),
                    "種 " + seed + ": 動力炉の入口が型紙の北にない");
            // Exactly one bulkhead.
            long bulkheads = l.doors.stream().filter(LabLayout.Door::bulkhead).count();
            helper.assertTrue(bulkheads == 1, "種 " + seed + ": 隔壁が " + bulkheads);
            // The boss hall links to the reactor room only.
            int boss = names.indexOf("boss_hall");
            int reactor = names.indexOf("reactor");
            // Links are undirected index pairs into rooms, so the boss hall may be at either end.
            List<int[]> bossLinks = l.links.stream()
                    .filter(k -> k[0] == boss || k[1] == boss).toList();
            helper.assertTrue(bossLinks.size() == 1
                            && (bossLinks.get(0)[0] == reactor || bossLinks.get(0)[1] == reactor),
                    "種 " + seed + ": ボス部屋が動力炉の先にない");
            // Annexes attach only to rooms at least 17 blocks across.
            for (int[] k : l.links) {
                // Only links whose second index is an annex are checked, and the first index is
                // taken as the host. This relies on the layout storing the host first.
                String other = names.get(k[1]);
                if (other.startsWith("annex_")) {
                    BoundingBox host = l.rooms.get(k[0]).box();
                    helper.assertTrue(Math.max(host.getXSpan(), host.getZSpan()) >= 17,
                            "種 " + seed + ": 小部屋が小さな部屋についた");
                }
            }

            // Every room is reachable from the first room.
            boolean[] seen = new boolean[l.rooms.size()];
            // Breadth-first search from room 0, treating links as undirected. A room is marked
            // when queued, so it is queued at most once.
            ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(0));
            seen[0] = true;
            while (!queue.isEmpty()) {
                int c = queue.poll();
                for (int[] k : l.links) {
                    // n is the link's other end, or -1 when the link does not touch c.
                    int n = k[0] == c ? k[1] : k[1] == c ? k[0] : -1;
                    if (n >= 0 && !seen[n]) {
                        seen[n] = true;
                        queue.add(n);
                    }
                }
            }
            for (int i = 0; i < seen.length; i++)
                helper.assertTrue(seen[i], "種 " + seed + ": " + names.get(i) + " へ行けない");
        }
        helper.succeed();
    }

    /**
     * What the structure start builds is the layout: the hull first and the main shaft last, one
     * piece per room (sized like the room), one per corridor, and one access shaft over the
     * freight room.
     */
    @GameTest(template = EMPTY)
    public static void piecesFollowTheLayout(GameTestHelper helper) {
        StructureTemplateManager templates = helper.getLevel().getStructureManager();
        for (long seed = 0; seed < 20; seed++) {
            StructurePiecesBuilder b = new StructurePiecesBuilder();
            // Same seed and origin as layout(helper, seed), so the pieces can be compared with
            // that layout one to one.
            LabStructure.addPieces(b, templates, seed, 1000, 2000, -30, 70);
            List<StructurePiece> pieces = b.build().pieces();
            LabLayout l = layout(helper, seed);

            // The access shaft is present and connects to the freight lift.
            helper.assertTrue(pieces.stream().filter(p -> p instanceof LabPieces.AccessShaft).count() == 1,
                    "搬入出立坑がないか重複している");
            LabLayout.Placed freight = LabStructure.accessRoom(l, 1000, 2000);
            BoundingBox shaft = pieces.stream().filter(p -> p instanceof LabPieces.AccessShaft)
                    .findFirst().orElseThrow().getBoundingBox();
            // The shaft sits centred over the freight room. This holds exactly because templates
            // have odd width and depth.
            helper.assertTrue(shaft.getCenter().getX() == freight.box().getCenter().getX()
                            && shaft.getCenter().getZ() == freight.box().getCenter().getZ(),
                    "搬入出立坑が専用室につながっていない");

            // Pieces are placed in list order and later ones draw over earlier ones. The hull must
            // come first so rooms and corridors cut through it, and the main shaft last so nothing
            // fills it back in.
            helper.assertTrue(pieces.get(0) instanceof LabPieces.Hull, "耐圧殻がいちばん先でない");
            helper.assertTrue(pieces.get(pieces.size() - 1) instanceof LabPieces.Shaft,
                    "主立坑がいちばん後でない");
            helper.assertTrue(pieces.stream().filter(p -> p instanceof LabPieces.Room).count() == l.rooms.size(),
                    "部屋の部品の数が違う");
            helper.assertTrue(pieces.stream().filter(p -> p instanceof LabPieces.Corridor).count() == l.corridors.size(),
                    "廊下の部品の数が違う");
            for (StructurePiece p : pieces) {
                if (p instanceof LabPieces.Room r) {
                    // Names alone can repeat, since several annexes may share one. Each piece is
                    // therefore matched to its layout slot by name plus minimum x and z.
                    LabLayout.Placed placed = l.rooms.stream()
                            .filter(x -> x.name().equals(r.name())
                                    && x.box().minX() == r.getBoundingBox().minX()
                                    && x.box().minZ() == r.getBoundingBox().minZ())
                            .findFirst().orElseThrow();
                    // The piece's size must match the room's slot in the layout.
                    helper.assertTrue(r.getBoundingBox().getXSpan() == placed.box().getXSpan()
                                    && r.getBoundingBox().getZSpan() == placed.box().getZSpan(),
                            "種 " + seed + ": " + r.name() + " の型紙が並びの大きさと合わない");
                }
            }
            // The point just above the main shaft's bottom lies inside the hull.
            helper.assertTrue(pieces.get(0).getBoundingBox()
                            .isInside(new BlockPos(1000, -29, 2000)),
                    "主立坑の下が施設の中でない");
        }
        helper.succeed();
    }

    // ----- Rooms -----

    private static java.util.Optional<StructureTemplate> template(GameTestHelper helper, String name) {
        // Unlike getOrCreate used in layout, get yields empty for a missing template, so the
        // presence check below can fail.
        return helper.getLevel().getStructureManager().get(Singulo.id("lab/" + name));
    }

    private static int count(StructureTemplate t, net.minecraft.world.level.block.Block block) {
        // With origin zero and default settings, positions stay in the template's own unrotated
        // space.
        return t.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), block).size();
    }

    /**
     * Every room template exists, is odd-sized so centering is exact, and (except the boss hall)
     * carries at least two emergency lights; there are at least ten distinct sizes. The boss hall
     * holds its cache, guardian core, sealed container, four factory lines and hull walls; the
     * reactor room its console, cores and conduits; the entrance its terminal.
     */
    @GameTest(template = EMPTY)
    public static void templatesHaveTheirFixtures(GameTestHelper helper) {
        List<String> all = new ArrayList<>(List.of("entrance", "reactor", "boss_hall", "annex_substation"));
        all.addAll(List.of(LabLayout.REQUIRED));
        all.addAll(List.of(LabLayout.OPTIONAL));
        all.addAll(List.of(LabLayout.ANNEXES));
        java.util.Set<String> sizes = new HashSet<>();
        for (String name : all) {
            Optional<StructureTemplate> t = template(helper, name);
            helper.assertTrue(t.isPresent(), "型紙がない: " + name);
            net.minecraft.core.Vec3i size = t.get().getSize();
            // Odd spans give an integer center with equal halves on both sides. For example, 17
            // wide puts the center at offset 8 with 8 blocks on each side. Shaft and door
            // placement by center depends on this.
            helper.assertTrue(size.getX() % 2 == 1 && size.getZ() % 2 == 1,
                    "型紙の幅・奥行きが奇数でない: " + name);
            // Sizes are keyed as "XxYxZ", so rooms that differ only in height count as distinct.
            sizes.add(size.getX() + "x" + size.getY() + "x" + size.getZ());
            if (!name.equals("boss_hall"))
                helper.assertTrue(count(t.get(), SinguloBlocks.EMERGENCY_LIGHT.get()) >= 2,
                        "非常灯がない: " + name);
        }
        helper.assertTrue(sizes.size() >= 10,
                "部屋の大きさの種類が少ない: " + sizes);

        StructureTemplate boss = template(helper, "boss_hall").orElseThrow();
        List<StructureTemplate.StructureBlockInfo> caches =
                boss.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), SinguloBlocks.RUIN_CACHE.get());
        // Blocks without stored data have null nbt, so that is checked before reading the tag.
        helper.assertTrue(caches.size() == 1
                        && caches.get(0).nbt() != null
                        && "android_lab".equals(caches.get(0).nbt().getStringOr("ruin", "")),
                "ボス部屋に研究所の保管庫が1つない");
        helper.assertTrue(count(boss, SinguloBlocks.GUARDIAN_CORE.get()) == 1, "ボス部屋に封印核がない");
        helper.assertTrue(boss.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(),
                        BuiltInRegistries.BLOCK.getValue(Singulo.id("sealed_container_3"))).size() == 1,
                "ボス部屋に封印コンテナがない");
        helper.assertTrue(count(boss, SinguloBlocks.FACTORY_LINE.get()) == 4,
                "ボス部屋の製造ラインが4つでない");
        // More than 1000 hull blocks is taken as the sign that the hall's walls are built of hull.
        helper.assertTrue(count(boss, SinguloBlocks.PRESSURE_HULL.get()) > 1000,
                "ボス部屋の壁が耐圧殻でない");

        StructureTemplate reactor = template(helper, "reactor").orElseThrow();
        helper.assertTrue(count(reactor, SinguloBlocks.REACTOR_CONSOLE.get()) == 1,
                "動力炉の部屋に制御盤がない");
        helper.assertTrue(count(reactor, SinguloBlocks.REACTOR_CORE.get()) >= 9
                        && count(reactor, SinguloBlocks.POWER_CONDUIT.get()) >= 20,
                "動力炉の部屋の炉心・導管が少ない");
        // The entrance holds exactly one terminal.
        helper.assertTrue(count(template(helper, "entrance").orElseThrow(), SinguloBlocks.LAB_TERMINAL.get()) == 1,
                "エントランスに端末がない");
        helper.succeed();
    }

    /**
     * Without power the emergency lamp glows and the facility lamp is dark. Once the console
     * starts, the facility lamp lights to 15, the emergency lamp goes out and the bulkhead opens,
     * while a lamp outside the facility stays unpowered.
     */
    @GameTest(template = EMPTY, timeoutTicks = 140)
    public static void reactorRestoresPower(GameTestHelper helper) {
        BlockPos console = new BlockPos(1, 1, 1);
        BlockPos lamp = new BlockPos(3, 3, 3);
        BlockPos alarm = new BlockPos(4, 3, 3);
        BlockPos door = new BlockPos(5, 1, 3);
        helper.setBlock(console, SinguloBlocks.REACTOR_CONSOLE.get());
        helper.setBlock(lamp, SinguloBlocks.FACILITY_LIGHT.get());
        helper.setBlock(alarm, SinguloBlocks.EMERGENCY_LIGHT.get());
        helper.setBlock(door, SinguloBlocks.BULKHEAD.get());
        // A lamp outside the facility's box, which must stay unpowered.
        BlockPos outside = new BlockPos(6, 1, 6);
        helper.setBlock(outside, SinguloBlocks.FACILITY_LIGHT.get());

        ReactorConsoleBlockEntity be =
                (ReactorConsoleBlockEntity) helper.getBlockEntity(console);
        // The facility box covers relative (0..5, 0..4, 0..5). The console, lamp, alarm and
        // bulkhead lie inside; the lamp at (6, 1, 6) is one past it on x and z.
        be.setFacility(BoundingBox.fromCorners(
                helper.absolutePos(new BlockPos(0, 0, 0)),
                helper.absolutePos(new BlockPos(5, 4, 5))));

        // Before start the state is unpowered: emergency light on, facility light dark.
        helper.assertTrue(helper.getLevel().getLightEmission(helper.absolutePos(alarm)) > 0,
                "電力がないのに非常灯が消えている");
        helper.assertTrue(helper.getLevel().getLightEmission(helper.absolutePos(lamp)) == 0,
                "電力がないのに施設灯が光っている");

        be.start(helper.getLevel(), null);
        helper.assertTrue(be.starting(), "起動が始まらない");

        // Startup must have finished by tick 105, within the 140-tick timeout.
        helper.runAtTickTime(105, () -> {
            helper.assertTrue(be.powered(), "起動しても電力が戻らない");
            helper.assertTrue(helper.getBlockState(lamp).getValue(LabPoweredBlock.POWERED)
                            && helper.getLevel().getLightEmission(helper.absolutePos(lamp)) == 15,
                    "施設灯が光らない");
            helper.assertTrue(helper.getLevel().getLightEmission(helper.absolutePos(alarm)) == 0,
                    "電力が戻っても非常灯が消えない");
            helper.assertTrue(helper.getBlockState(door).getValue(BulkheadBlock.OPEN)
                            && helper.getBlockState(door).getCollisionShape(helper.getLevel(),
                                    helper.absolutePos(door)).isEmpty(),
                    "隔壁が開かない");
            helper.assertFalse(helper.getBlockState(outside).getValue(LabPoweredBlock.POWERED),
                    "施設の外まで電力が戻った");
            helper.succeed();
        });
    }

    // ----- Shafts -----

    private static void draw(GameTestHelper helper, StructurePiece piece) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // The piece's own box is passed as the area to write, so the whole piece is drawn in one
        // call rather than chunk by chunk.
        piece.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(),
                level.getRandom(), piece.getBoundingBox(), net.minecraft.world.level.ChunkPos.containing(
                        piece.getBoundingBox().getCenter()), piece.getBoundingBox().getCenter());
    }

    /**
     * The hull wraps a room in two layers of sealed pressure hull and leaves the rest of the
     * facility's box clear.
     */
    @GameTest(template = "huge")
    public static void hullWrapsRoomsTwoThick(GameTestHelper helper) {
        BlockPos o = helper.absolutePos(new BlockPos(2, 1, 2));
        BoundingBox room = new BoundingBox(o.getX() + 6, o.getY() + 4, o.getZ() + 6,
                o.getX() + 10, o.getY() + 8, o.getZ() + 10);
        BoundingBox facility = new BoundingBox(o.getX(), o.getY(), o.getZ(),
                o.getX() + 16, o.getY() + 14, o.getZ() + 16);
        draw(helper, new LabPieces.Hull(facility, List.of(room)));

        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        java.util.function.Function<BlockPos, Boolean> sealed = p ->
                level.getBlockState(p).is(SinguloBlocks.PRESSURE_HULL.get())
                        && level.getBlockState(p).getValue(
                                io.github.zensavan.singulo.ruin.lab.PressureHullBlock.SEALED);
        // c is the room's center: the room spans offsets 6..10 on x and z and 4..8 on y. east(3)
        // and east(4) land at x offsets 11 and 12, the two cells past the room's max of 10;
        // east(5) at 13 is the third and must be clear. above(3) and above(4) are y offsets 9 and
        // 10.
        BlockPos c = new BlockPos(o.getX() + 8, o.getY() + 6, o.getZ() + 8);
        helper.assertTrue(!level.getBlockState(c).is(SinguloBlocks.PRESSURE_HULL.get()),
                "部屋の中に耐圧殻がある");
        // Two layers beside and above the room.
        helper.assertTrue(sealed.apply(c.east(3)) && sealed.apply(c.east(4)),
                "部屋の外の1〜2マスが封じられた耐圧殻でない");
        helper.assertTrue(sealed.apply(c.above(3)) && sealed.apply(c.above(4)),
                "部屋の上の1〜2マスが封じられた耐圧殻でない");
        helper.assertTrue(!level.getBlockState(c.east(5)).is(SinguloBlocks.PRESSURE_HULL.get()),
                "部屋から3マス離れた所にも耐圧殻がある");
        // Far from the room the facility's box stays clear.
        helper.assertTrue(!level.getBlockState(new BlockPos(o.getX() + 1, o.getY() + 1, o.getZ() + 1))
                        .is(SinguloBlocks.PRESSURE_HULL.get()),
                "施設の範囲の隅（部屋から遠い所）まで耐圧殻で埋まる");
        helper.succeed();
    }

    /**
     * The access shaft is welded shut at both ends with sealed hatches no pickaxe can mine. Once
     * unsealed, a hatch mines with a diamond pickaxe but not with an iron one.
     */
    @GameTest(template = "huge")
    public static void accessShaftIsWeldedAtBothEnds(GameTestHelper helper) {
        BlockPos o = helper.absolutePos(new BlockPos(6, 1, 6));
        BoundingBox box = new BoundingBox(o.getX() - 2, o.getY(), o.getZ() - 2,
                o.getX() + 2, o.getY() + 14, o.getZ() + 2);
        draw(helper, new LabPieces.AccessShaft(box));

        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // The box spans y offsets 0..14. Hatches close the bottom cell and offset 13, leaving
        // offset 14 as the open mouth at the surface.
        BlockPos bottom = o;
        BlockPos top = o.above(13);
        BlockPos mid = o.above(7);
        for (BlockPos p : new BlockPos[]{bottom, top})
            helper.assertTrue(level.getBlockState(p).is(SinguloBlocks.WELDED_HATCH.get())
                            && level.getBlockState(p).getValue(
                                    io.github.zensavan.singulo.ruin.lab.PressureHullBlock.SEALED),
                    "立坑の端が封じられた溶接の蓋でない: " + p);
        helper.assertTrue(level.getBlockState(mid).isAir()
                && level.getBlockState(o.above(14)).isAir(), "立坑の中か地表の口が空洞でない");
        // The shaft is lined with lab panels, with pressure hull at the hull's height.
        helper.assertTrue(level.getBlockState(mid.east(2)).is(SinguloBlocks.LAB_PANEL.get()),
                "立坑の壁が研究所のパネルでない");
        // One block above the bottom hatch the wall must be pressure hull rather than panel.
        helper.assertTrue(level.getBlockState(o.above(1).east(2)).is(SinguloBlocks.PRESSURE_HULL.get()),
                "耐圧殻の高さの壁が耐圧殻でない");

        Player player = helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.DIAMOND_PICKAXE));
        // While sealed, progress is zero even with a diamond pickaxe, so the hatch can never be
        // broken.
        helper.assertTrue(level.getBlockState(top).getDestroyProgress(player, level, top) == 0f,
                "封じられた蓋が掘れる");

        // Unsealed, the hatch needs at least a diamond pickaxe.
        io.github.zensavan.singulo.ruin.lab.LabPower.unseal(level, box);
        // Unsealed, the hatch must give progress and drops to diamond but no drops to iron, which
        // sets its tool tier.
        helper.assertTrue(level.getBlockState(top).getDestroyProgress(player, level, top) > 0f
                        && player.hasCorrectToolForDrops(level.getBlockState(top)),
                "封じが解けた蓋がダイヤのツルハシで掘れない");
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE));
        helper.assertFalse(player.hasCorrectToolForDrops(level.getBlockState(top)),
                "鉄のツルハシでも蓋が掘れる");
        helper.succeed();
    }

    /**
     * The entrance building over the shaft: a lab-tiled hall with the shaft mouth open, an
     * elevator door frame, a gate post, a reception counter, an open doorway and a roof.
     */
    @GameTest(template = "huge")
    public static void entranceBuildingStandsOverTheShaft(GameTestHelper helper) {
        BlockPos o = helper.absolutePos(new BlockPos(8, 2, 6));
        // Arguments are x, z, then y, not BlockPos order.
        draw(helper, new LabPieces.Entrance(o.getX(), o.getZ(), o.getY(), 7L));
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // The block at (dx, h, dz) from the building's origin.
        java.util.function.BiFunction<Integer, Integer, java.util.function.IntFunction<BlockState>> at =
                (dx, dz) -> h -> level.getBlockState(o.offset(dx, h, dz));

        // The hall floor is lab tiles.
        helper.assertTrue(at.apply(0, 6).apply(0).is(SinguloBlocks.LAB_TILES.get()), "ホールの床が研究所の床タイルでない");
        // The shaft opening breaks through the floor.
        helper.assertTrue(at.apply(0, 0).apply(0).isAir(), "昇降路の口がふさがっている");
        // The elevator door: a lab frame beside an open gap.
        helper.assertTrue(at.apply(2, 3).apply(1).is(SinguloBlocks.LAB_FRAME.get())
                        && at.apply(0, 3).apply(1).isAir(),
                "エレベーターの扉の枠と口がない");
        // An entrance gate post.
        helper.assertTrue(at.apply(-1, 6).apply(1).is(SinguloBlocks.LAB_FRAME.get()), "入場ゲートの柱がない");
        // The reception counter.
        helper.assertTrue(at.apply(-3, 8).apply(1).is(SinguloBlocks.LAB_PANEL_LINED.get()), "受付のカウンターがない");
        // The doorway is open two blocks high.
        helper.assertTrue(at.apply(0, 9).apply(1).isAir() && at.apply(0, 9).apply(2).isAir(),
                "出入口が開いていない");
        // The roof.
        helper.assertTrue(at.apply(0, 6).apply(5).is(SinguloBlocks.LAB_PANEL.get())
                || at.apply(0, 6).apply(5).is(SinguloBlocks.LAB_PANEL_LINED.get()), "屋根がない");
        helper.succeed();
    }

    /**
     * A sealed pressure hull can't be mined even with a netherite pickaxe; unsealed it can, but
     * more slowly than obsidian.
     */
    @GameTest(template = EMPTY)
    public static void sealedHullCannotBeMined(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        helper.setBlock(at, SinguloBlocks.PRESSURE_HULL.get().defaultBlockState()
                .setValue(io.github.zensavan.singulo.ruin.lab.PressureHullBlock.SEALED, true));
        Player player =
                helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        // Even the toughest tool makes no progress while sealed.
        player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.NETHERITE_PICKAXE));
        BlockPos abs = helper.absolutePos(at);
        helper.assertTrue(helper.getBlockState(at).getDestroyProgress(player, helper.getLevel(), abs) == 0f,
                "封じられた耐圧殻が掘れる");

        // Unsealed it mines, but more slowly than obsidian.
        helper.setBlock(at, SinguloBlocks.PRESSURE_HULL.get().defaultBlockState()
                .setValue(io.github.zensavan.singulo.ruin.lab.PressureHullBlock.SEALED, false));
        // Destroy progress is the share of the block mined per tick. A smaller value than
        // obsidian's means the unsealed hull takes longer.
        float hull = helper.getBlockState(at).getDestroyProgress(player, helper.getLevel(), abs);
        helper.setBlock(at, net.minecraft.world.level.block.Blocks.OBSIDIAN);
        float obsidian = helper.getBlockState(at).getDestroyProgress(player, helper.getLevel(), abs);
        helper.assertTrue(hull > 0f && hull < obsidian,
                "封じが解けた耐圧殻の硬さが違う: " + hull + " / 黒曜石 " + obsidian);

        helper.succeed();
    }

    // ----- The lab's generation -----

    /**
     * The facility generates in a step after underground decoration (where sculk is placed) and
     * before vegetal decoration (trees).
     */
    @GameTest(template = EMPTY)
    public static void labIsPlacedAfterSculk(GameTestHelper helper) {
        net.minecraft.world.level.levelgen.structure.Structure lab = helper.getLevel().registryAccess()
                .lookupOrThrow(net.minecraft.core.registries.Registries.STRUCTURE)
                .getValue(Singulo.id("android_lab"));
        helper.assertTrue(lab != null, "研究所の構造物がない");
        net.minecraft.world.level.levelgen.GenerationStep.Decoration step = lab.step();
        // Decoration steps run in enum order, so comparing ordinals compares placement order.
        helper.assertTrue(step.ordinal() > GenerationStep.Decoration.UNDERGROUND_DECORATION.ordinal()
                        && step.ordinal() < GenerationStep.Decoration.VEGETAL_DECORATION.ordinal(),
                "研究所を置く段階がスカルクの後・木の前でない: " + step);
        helper.succeed();
    }

    // ----- Loot -----

    /**
     * Every lab loot table rolls enough stacks (fewer for the locker) including vanilla items, and
     * the room templates' chests and the private rooms' barrels point at their tables.
     */
    @GameTest(template = EMPTY)
    public static void labContainersHoldFittingLoot(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        for (String name : List.of("lab_supplies", "lab_research", "lab_office", "lab_quarters",
                "lab_locker", "lab_kitchen", "lab_medical")) {
            net.minecraft.world.level.storage.loot.LootTable table = level.getServer()
                    .reloadableRegistries().getLootTable(
                            net.minecraft.resources.ResourceKey.create(
                                    net.minecraft.core.registries.Registries.LOOT_TABLE,
                                    Singulo.id("chests/" + name)));
            int stacks = 0;
            boolean vanilla = false;
            // Twenty rolls are summed so the check is on the average. Five stacks per roll needs
            // 100 in total; the locker's two needs 40.
            for (int i = 0; i < 20; i++) {
                ObjectArrayList<net.minecraft.world.item.ItemStack> items = table.getRandomItems(
                        new net.minecraft.world.level.storage.loot.LootParams.Builder(level)
                                .withParameter(
                                        net.minecraft.world.level.storage.loot.parameters.LootContextParams.ORIGIN,
                                        helper.absoluteVec(net.minecraft.world.phys.Vec3.ZERO))
                                .create(net.minecraft.world.level.storage.loot.parameters.LootContextParamSets.CHEST));
                stacks += items.size();
                vanilla |= items.stream().anyMatch(s -> BuiltInRegistries.ITEM
                        .getKey(s.getItem()).getNamespace().equals("minecraft"));
            }
            int min = name.equals("lab_locker") ? 2 : 5;
            helper.assertTrue(stacks >= min * 20,
                    name + " の中身が少ない: 平均 " + stacks / 20f);
            helper.assertTrue(vanilla, name + " にバニラの品が入らない");
        }
        // The room templates point their chests at the matching tables.
        for (Map.Entry<String, String> room : List.of(
                Map.entry("cafeteria", "lab_kitchen"), Map.entry("private_rooms", "lab_quarters"),
                Map.entry("dorm", "lab_quarters"), Map.entry("medical", "lab_medical"),
                Map.entry("office", "lab_office"))) {
            StructureTemplate t = template(helper, room.getKey()).orElseThrow();
            List<StructureTemplate.StructureBlockInfo> chests =
                    t.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), Blocks.CHEST);
            helper.assertFalse(chests.isEmpty(), room.getKey() + " にチェストがない");
            for (StructureTemplate.StructureBlockInfo info : chests)
                helper.assertTrue(info.nbt() != null
                                && info.nbt().getStringOr("LootTable", "").equals("singulo:chests/" + room.getValue()),
                        room.getKey() + " のチェストの中身が " + room.getValue() + " でない");
        }
        // The private rooms' barrels are lockers.
        for (StructureTemplate.StructureBlockInfo info : (List<StructureTemplate.StructureBlockInfo>)
                (List<?>) template(helper, "private_rooms").orElseThrow()
                        .filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), Blocks.BARREL))
            helper.assertTrue(info.nbt() != null && info.nbt().getStringOr("LootTable", "").endsWith("chests/lab_locker"),
                    "個室のロッカーが空");
        helper.succeed();
    }

    // ----- Vending machine, coffee maker & sliding doors -----

    private static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Singulo.id(id));
    }

    /**
     * The vending machine sells for emeralds: unpowered it sells nothing; powered, pressing its
     * front sells by column — soda for one emerald on the left, an energy drink for two on the
     * right, a sports drink in the middle.
     */
    @GameTest(template = EMPTY)
    public static void vendingMachineSellsForEmeralds(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(2, 1, 2);
        net.minecraft.world.level.block.state.BlockState lower =
                SinguloBlocks.VENDING_MACHINE.get().defaultBlockState()
                        .setValue(io.github.zensavan.singulo.ruin.lab.VendingMachineBlock.FACING,
                                Direction.NORTH)
                        .setValue(io.github.zensavan.singulo.ruin.lab.VendingMachineBlock.POWERED, false);
        helper.setBlock(at, lower);
        helper.setBlock(at.above(), lower.setValue(
                io.github.zensavan.singulo.ruin.lab.VendingMachineBlock.HALF,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
        BlockPos abs = helper.absolutePos(at);
        Player player =
                helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        net.minecraft.world.item.ItemStack emeralds = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.EMERALD, 3);
        // The hit lands on the block's north face (z = abs.getZ(), half height), offset dx along
        // x. A player facing a north-facing machine looks south, so their left is +x: dx 0.9 is
        // the left column, 0.1 the right and 0.5 the middle.
        java.util.function.BiFunction<Double, Direction,
                net.minecraft.world.phys.BlockHitResult> press = (dx, face) ->
                new net.minecraft.world.phys.BlockHitResult(
                        new net.minecraft.world.phys.Vec3(abs.getX() + dx, abs.getY() + 0.5, abs.getZ()),
                        face, abs, false);
        java.util.function.Supplier<net.minecraft.world.level.block.state.BlockState> state =
                () -> level.getBlockState(abs);

        // Unpowered: nothing is sold.
        helper.assertTrue(io.github.zensavan.singulo.ruin.lab.VendingMachineBlock
                        .buy(state.get(), level, abs, player, emeralds, press.apply(0.9, Direction.NORTH)) == null
                        && emeralds.getCount() == 3,
                "電力のない自販機で買えた");

        // Power returns to both halves.
        io.github.zensavan.singulo.ruin.lab.LabPower.restore(level,
                new BoundingBox(abs.getX(), abs.getY(), abs.getZ(), abs.getX(), abs.getY() + 1, abs.getZ()));
        helper.assertTrue(state.get().getValue(
                        io.github.zensavan.singulo.ruin.lab.VendingMachineBlock.POWERED)
                        && level.getBlockState(abs.above()).getValue(
                        io.github.zensavan.singulo.ruin.lab.VendingMachineBlock.POWERED),
                "電力が戻っても動かない");

        // Only the front face sells.
        helper.assertTrue(io.github.zensavan.singulo.ruin.lab.VendingMachineBlock
                        .buy(state.get(), level, abs, player, emeralds, press.apply(0.5, Direction.EAST)) == null,
                "正面以外を押して買えた");

        // The left column sells soda for one emerald, the right an energy drink for two.
        net.minecraft.world.item.ItemStack soda = io.github.zensavan.singulo.ruin.lab.VendingMachineBlock
                .buy(state.get(), level, abs, player, emeralds, press.apply(0.9, Direction.NORTH));
        // The same stack pays for both purchases: 3 emeralds become 2 after the soda, then 0 after
        // the energy drink.
        helper.assertTrue(soda != null && soda.is(item("canned_soda")) && emeralds.getCount() == 2,
                "左の列でソーダが1エメラルドで買えない");
        net.minecraft.world.item.ItemStack energy = io.github.zensavan.singulo.ruin.lab.VendingMachineBlock
                .buy(state.get(), level, abs, player, emeralds, press.apply(0.1, Direction.NORTH));
        helper.assertTrue(energy != null && energy.is(item("energy_drink")) && emeralds.isEmpty(),
                "右の列でエナジードリンクが2エメラルドで買えない");

        // One emerald doesn't buy from the right column; the middle column sells a sports drink.
        net.minecraft.world.item.ItemStack one = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.EMERALD, 1);
        // A failed sale must leave the stack untouched.
        helper.assertTrue(io.github.zensavan.singulo.ruin.lab.VendingMachineBlock
                        .buy(state.get(), level, abs, player, one, press.apply(0.1, Direction.NORTH)) == null
                        && one.getCount() == 1,
                "エメラルドが足りないのに買えた");
        net.minecraft.world.item.ItemStack sports = io.github.zensavan.singulo.ruin.lab.VendingMachineBlock
                .buy(state.get(), level, abs, player, one, press.apply(0.5, Direction.NORTH));
        helper.assertTrue(sports != null && sports.is(item("sports_drink")),
                "真ん中の列でスポーツドリンクが買えない");
        helper.succeed();
    }

    /**
     * The coffee maker: an empty pot fills no bottle, a cocoa bean starts a brew, a finished brew
     * makes three cups, and a glass bottle draws one cup of {@code singulo:coffee}.
     */
    @GameTest(template = EMPTY, timeoutTicks = 140)
    public static void coffeeMakerBrewsAndFillsBottles(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        BlockPos at = new BlockPos(2, 1, 2);
        helper.setBlock(at, SinguloBlocks.COFFEE_MAKER.get().defaultBlockState());
        BlockPos abs = helper.absolutePos(at);
        Player player =
                helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL);
        net.minecraft.world.phys.BlockHitResult hit = new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(abs), Direction.NORTH, abs, false);
        // The held stack is used directly and changed in place, so counts are read back from the
        // same object.
        java.util.function.Consumer<net.minecraft.world.item.ItemStack> use = stack -> {
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, stack);
            level.getBlockState(abs).useItemOn(stack, level, player,
                    net.minecraft.world.InteractionHand.MAIN_HAND, hit);
        };

        // No cups standing: the bottle is refused.
        net.minecraft.world.item.ItemStack bottle = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.GLASS_BOTTLE, 4);
        // With no cups brewed, the bottles must come back untouched.
        use.accept(bottle);
        helper.assertTrue(bottle.getCount() == 4, "空のポットから瓶でくめた");

        // One cocoa bean starts a brew.
        net.minecraft.world.item.ItemStack beans = new net.minecraft.world.item.ItemStack(
                net.minecraft.world.item.Items.COCOA_BEANS, 2);
        use.accept(beans);
        helper.assertTrue(beans.getCount() == 1 && helper.getBlockState(at)
                        .getValue(io.github.zensavan.singulo.ruin.lab.CoffeeMakerBlock.BREWING),
                "カカオ豆で淹れはじめない");

        // After the brew has finished.
        helper.runAtTickTime(105, () -> {
            net.minecraft.world.level.block.state.BlockState s = helper.getBlockState(at);
            helper.assertTrue(!s.getValue(
                            io.github.zensavan.singulo.ruin.lab.CoffeeMakerBlock.BREWING)
                            && s.getValue(io.github.zensavan.singulo.ruin.lab.CoffeeMakerBlock.CUPS) == 3,
                    "淹れ上がって3杯分にならない");

            // The bottle goes in and coffee comes out, one cup at a time.
            use.accept(bottle);
            // One bottle is used (4 to 3), one coffee lands in the inventory, and cups drop from 3
            // to 2.
            helper.assertTrue(bottle.getCount() == 3
                            && player.getInventory().countItem(item("coffee")) == 1
                            && helper.getBlockState(at).getValue(
                                    io.github.zensavan.singulo.ruin.lab.CoffeeMakerBlock.CUPS) == 2,
                    "瓶でコーヒーがくめない");
            helper.succeed();
        });
    }

    /**
     * The drinks: the energy drink gives haste II, canned soda speed, the sports drink
     * regeneration, and coffee resets the time since rest and leaves a glass bottle.
     */
    @GameTest(template = EMPTY)
    public static void drinksGiveTheirEffects(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // A server player is needed for stats and effects.
        net.minecraft.server.level.ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(net.minecraft.world.level.GameType.SURVIVAL);

        // finishUsingItem applies the drink at once, with no use time.
        new net.minecraft.world.item.ItemStack(item("energy_drink")).finishUsingItem(level, player);
        net.minecraft.world.effect.MobEffectInstance haste =
                player.getEffect(net.minecraft.world.effect.MobEffects.HASTE);
        // Amplifiers count from zero, so 1 is level II.
        helper.assertTrue(haste != null && haste.getAmplifier() == 1,
                "エナジードリンクで採掘速度上昇 II がつかない");

        new net.minecraft.world.item.ItemStack(item("canned_soda")).finishUsingItem(level, player);
        helper.assertTrue(player.hasEffect(net.minecraft.world.effect.MobEffects.SPEED),
                "ソーダで移動速度上昇がつかない");

        new net.minecraft.world.item.ItemStack(item("sports_drink")).finishUsingItem(level, player);
        helper.assertTrue(player.hasEffect(net.minecraft.world.effect.MobEffects.REGENERATION),
                "スポーツドリンクで再生がつかない");

        // Coffee resets TIME_SINCE_REST to zero and leaves a glass bottle.
        net.minecraft.stats.Stat<net.minecraft.resources.Identifier> rest =
                net.minecraft.stats.Stats.CUSTOM.get(net.minecraft.stats.Stats.TIME_SINCE_REST);
        // The rest stat is set high first so that a reset to zero can be seen.
        player.getStats().setValue(player, rest, 100_000);
        // The returned stack is what remains in hand after drinking.
        net.minecraft.world.item.ItemStack left = new net.minecraft.world.item.ItemStack(item("coffee"))
                .finishUsingItem(level, player);
        helper.assertTrue(player.getStats().getValue(rest) == 0, "コーヒーで眠気が覚めない");
        helper.assertTrue(left.is(net.minecraft.world.item.Items.GLASS_BOTTLE),
                "コーヒーを飲んでも瓶が残らない: " + left);
        helper.succeed();
    }

    /** Places a two-block door facing north. */
    private static void placeDoor(GameTestHelper helper, BlockPos at,
            net.minecraft.world.level.block.Block door) {
        net.minecraft.world.level.block.state.BlockState state = door.defaultBlockState()
                .setValue(io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock.FACING, Direction.NORTH);
        helper.setBlock(at, state);
        helper.setBlock(at.above(), state.setValue(
                io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock.HALF,
                net.minecraft.world.level.block.state.properties.DoubleBlockHalf.UPPER));
    }

    /** Walkability: a centered 0.5-wide column doesn't touch the block's collision shape. */
    private static boolean passable(GameTestHelper helper, BlockPos at) {
        net.minecraft.world.phys.shapes.VoxelShape shape = helper.getBlockState(at).getCollisionShape(
                helper.getLevel(), helper.absolutePos(at));
        // The probe is a 0.5-wide column, 0.25..0.75 on x and z, over the full height. The door
        // passes only if its collision shape does not overlap that column.
        return !net.minecraft.world.phys.shapes.Shapes.joinIsNotEmpty(shape,
                net.minecraft.world.phys.shapes.Shapes.box(0.25, 0, 0.25, 0.75, 1, 0.75),
                net.minecraft.world.phys.shapes.BooleanOp.AND);
    }

    private static boolean open(GameTestHelper helper, BlockPos at) {
        return helper.getBlockState(at).getValue(
                io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock.OPEN);
    }

    /**
     * A closed door blocks the way; a right-click opens both halves so they can be walked
     * through, and with nobody near the door closes by itself.
     */
    @GameTest(template = EMPTY, timeoutTicks = 90)
    public static void slidingDoorClosesByItself(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        placeDoor(helper, at, SinguloBlocks.LAB_DOOR.get());
        helper.assertFalse(passable(helper, at) || passable(helper, at.above()), "閉じたドアを通れる");

        // Clicking the upper half opens both.
        helper.useBlock(at.above(), helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL));
        helper.assertTrue(open(helper, at) && open(helper, at.above()), "右クリックで上下とも開かない");
        helper.assertTrue(passable(helper, at) && passable(helper, at.above()), "開いたドアを通れない");

        // Nobody near: closed again by tick 60.
        helper.runAtTickTime(60, () -> {
            helper.assertFalse(open(helper, at) || open(helper, at.above()), "誰もいないのに閉まらない");
            helper.succeed();
        });
    }

    /**
     * An entity in the doorway and a redstone signal each hold a door open; it closes once they
     * are gone.
     */
    @GameTest(template = EMPTY, timeoutTicks = 160)
    public static void slidingDoorWaitsForPassersAndRedstone(GameTestHelper helper) {
        BlockPos at = new BlockPos(2, 1, 2);
        BlockPos wired = new BlockPos(5, 1, 2);
        placeDoor(helper, at, SinguloBlocks.WHITE_SLIDING_DOOR.get());
        placeDoor(helper, wired, SinguloBlocks.WHITE_SLIDING_DOOR.get());

        // An armor stand stands in the first door; the second gets a redstone signal.
        net.minecraft.world.entity.decoration.ArmorStand stand =
                (net.minecraft.world.entity.decoration.ArmorStand) helper.spawn(
                        net.minecraft.world.entity.EntityType.ARMOR_STAND, at);
        // The stand is inside the lower half when the door is opened.
        helper.useBlock(at, helper.makeMockPlayer(net.minecraft.world.level.GameType.SURVIVAL));
        // A redstone block beside the second door must open it without any click. The upper half
        // must report POWERED too.
        helper.setBlock(wired.west(), Blocks.REDSTONE_BLOCK);
        helper.assertTrue(open(helper, wired)
                && helper.getBlockState(wired.above()).getValue(
                        io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock.POWERED), "信号で開かない");

        // At tick 70 both doors are held open. Then the holders are removed, leaving 70 ticks to
        // close before the 160-tick timeout.
        helper.runAtTickTime(70, () -> {
            // Both stay open while the stand and the signal remain.
            helper.assertTrue(open(helper, at), "中に人がいるのに閉まった");
            helper.assertTrue(open(helper, wired), "信号が入っているのに閉まった");
            stand.discard();
            helper.setBlock(wired.west(), Blocks.AIR);
        });
        helper.runAtTickTime(140, () -> {
            helper.assertFalse(open(helper, at), "人がいなくなっても閉まらない");
            helper.assertFalse(open(helper, wired), "信号が切れても閉まらない");
            helper.succeed();
        });
    }

    /**
     * Only the white sliding door has a recipe, the lab door has none; breaking a door's upper
     * half removes both halves.
     */
    @GameTest(template = EMPTY)
    public static void onlyTheWhiteSlidingDoorIsCraftable(GameTestHelper helper) {
        net.minecraft.server.level.ServerLevel level = helper.getLevel();
        // An item counts as craftable if any loaded recipe produces it.
        java.util.function.Predicate<net.minecraft.world.item.Item> craftable = item -> level.recipeAccess()
                .getRecipes().stream()
                .anyMatch(r -> r.value().display().stream().anyMatch(d -> d.result().resolveForStacks(net.minecraft.world.item.crafting.display.SlotDisplayContext.fromLevel(level)).stream().anyMatch(s -> s.is(item))));

        helper.assertFalse(craftable.test(SinguloBlocks.LAB_DOOR.get().asItem()), "研究所のドアにレシピがある");
        helper.assertTrue(craftable.test(SinguloBlocks.WHITE_SLIDING_DOOR.get().asItem()),
                "ホワイトスライドドアにレシピがない");

        // Breaking the upper half removes the lower one too.
        BlockPos at = new BlockPos(2, 1, 2);
        placeDoor(helper, at, SinguloBlocks.LAB_DOOR.get());
        // Only the upper half is destroyed; the lower half must go with it.
        level.destroyBlock(helper.absolutePos(at.above()), true);
        helper.assertTrue(helper.getBlockState(at).isAir()
                && helper.getBlockState(at.above()).isAir(), "上を壊しても下が残る");
        helper.succeed();
    }

    /**
     * The private rooms template has sixteen lab doors and the cafeteria two, each with air in
     * front of and behind it.
     */
    @GameTest(template = EMPTY)
    public static void privateRoomsAndKitchenHaveDoors(GameTestHelper helper) {
        for (Map.Entry<String, Integer> room : List.of(
                Map.entry("private_rooms", 16), Map.entry("cafeteria", 2))) {
            StructureTemplate t = template(helper, room.getKey()).orElseThrow();
            helper.assertTrue(count(t, SinguloBlocks.LAB_DOOR.get()) == room.getValue(),
                    room.getKey() + " のドアの数が違う: " + count(t, SinguloBlocks.LAB_DOOR.get()));
            // The cells in front of and behind each door are air in the template.
            java.util.Map<BlockPos, net.minecraft.world.level.block.state.BlockState> all = new java.util.HashMap<>();
            for (StructureTemplate.StructureBlockInfo info :
                    t.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), Blocks.AIR))
                all.put(info.pos(), info.state());
            for (StructureTemplate.StructureBlockInfo info :
                    t.filterBlocks(BlockPos.ZERO, new StructurePlaceSettings(), SinguloBlocks.LAB_DOOR.get())) {
                Direction facing = info.state().getValue(
                        io.github.zensavan.singulo.ruin.lab.SlidingDoorBlock.FACING);
                // The cells in front of and behind the door along its facing must both be air.
                for (BlockPos side : java.util.List.of(
                        info.pos().relative(facing), info.pos().relative(facing.getOpposite())))
                    helper.assertTrue(all.containsKey(side),
                            room.getKey() + " のドアの前後がふさがっている: " + side);
            }
        }
        helper.succeed();
    }

    /**
     * Each terminal index gives two lines, the second being the record
     * {@code lab.singulo.log.<index % 12>}; the ruin logs 12 to 15 keep their own number.
     */
    @GameTest(template = EMPTY)
    public static void terminalsHoldRecords(GameTestHelper helper) {
        // Indices 24 and 25 check the wrap back to records 0 and 1.
        for (int n = 0; n < 14; n++) {
            int i = n < LabTerminalBlock.LOGS ? n : n + 12;
            net.minecraft.network.chat.Component[] lines = LabTerminalBlock.lines(i);
            helper.assertTrue(lines.length == 2, "記録の行が2つでない");
            // The second line is expected to be a translatable component.
            String key = ((net.minecraft.network.chat.contents.TranslatableContents)
                    lines[1].getContents()).getKey();
            helper.assertTrue(key.equals("lab.singulo.log." + (i % 12)), "記録の番号が違う: " + key);
        }
        helper.succeed();
    }

    /**
     * Whatever the ground height, with the floor chosen for the shafts both the main shaft and
     * the access shaft are among the pieces.
     */
    @GameTest(template = EMPTY)
    public static void bothShaftsRemainPresentOnSlopingTerrain(GameTestHelper helper) {
        StructureTemplateManager templates = helper.getLevel().getStructureManager();
        for (int height : new int[]{-20, 0, 20, 45, 70}) {
            // The same -30 and 70 as in piecesFollowTheLayout. Each flat ground height, below and
            // above the default floor, gets its own floor for the shafts.
            int floor = LabStructure.floorForShafts(-30, 70, height, 11);
            StructurePiecesBuilder builder = new StructurePiecesBuilder();
            // The ground height is constant at every x/z, and the seed is fixed so only the height
            // varies.
            LabStructure.addPieces(builder, templates, 17L, 1000, 2000, floor, 70, (x, z) -> height);
            List<StructurePiece> pieces = builder.build().pieces();
            helper.assertTrue(pieces.stream().filter(p -> p instanceof LabPieces.Shaft).count() == 1,
                    "主立坑がない");
            helper.assertTrue(pieces.stream().filter(p -> p instanceof LabPieces.AccessShaft).count() == 1,
                    "斜面で搬入出立坑が省略された");
        }
        helper.succeed();
    }
}
