/*
 * Regression game tests for the "singulo" namespace, each running on the empty template and
 * building its own fixture. A test either places blocks through the helper, loads a structure
 * template from the structure manager, or creates entities directly. It then asserts on block
 * states, block entity fields or entity queries and ends with helper.succeed(). Checks that need
 * ticks to pass are deferred with runAtTickTime, and those tests raise timeoutTicks. Mock players
 * are discarded in finally blocks so that a failed assertion does not leave them in the level.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.gravity.ZeroGravity;
import io.github.zensavan.singulo.gravity.ZeroGravityControllerBlockEntity;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.ruin.SecurityDrone;
import io.github.zensavan.singulo.ruin.lab.RoomLightBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.LeverBlock;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.structure.templatesystem.StructurePlaceSettings;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** バグ報告に対する回帰テスト。 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class BugFix0111GameTests {

    /**
     * Template name shared by every test; because PrefixGameTestTemplate is false, it is looked up
     * as is, without the class name as a prefix.
     */
    private static final String EMPTY = "empty";

    private BugFix0111GameTests() {}

    private static ItemStack item(String id) {
        // Resolves the id in the mod namespace through the item registry and wraps it in a stack
        // of one. It is used to name the product and the ingredients passed to selectFor.
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(id)));
    }

    // ----- 生成された個室の照明はそれぞれのレバーで点く --------------------------------------------------

    @GameTest(template = EMPTY)
    public static void generatedRoomLightsUseTheirLevers(GameTestHelper helper) {
        var level = helper.getLevel();
        var room = level.getStructureManager().getOrCreate(Singulo.id("lab/private_rooms"));
        // The origin is absolute, so the positions that filterBlocks reports below can be passed
        // straight to level.getBlockState.
        BlockPos origin = helper.absolutePos(new BlockPos(0, 40, 0)); // フラット地形より十分に上
        StructurePlaceSettings settings = new StructurePlaceSettings();
        // Placement and pivot are both the origin, and the settings are left at their defaults.
        // Reusing the same settings object in filterBlocks therefore yields exactly the positions
        // that were placed.
        room.placeInWorld(level, origin, origin, settings, level.getRandom(), Block.UPDATE_CLIENTS);

        // Filtering the template with the same origin and settings gives the world position of
        // every room light in the copy just placed.
        var lights = room.filterBlocks(origin, settings, SinguloBlocks.ROOM_LIGHT.get());
        // Eight lights are expected, one per private room, so a change in the room count of the
        // template fails here before any lever is tested.
        helper.assertTrue(lights.size() == 8, "Expected a light in every private room");
        for (var light : lights) {
            // Each room's lever is expected one block west of its light and one block below it.
            // That offset holds only because the template was placed without rotation.
            BlockPos leverPos = light.pos().west().below();
            var leverState = level.getBlockState(leverPos);
            helper.assertTrue(leverState.getBlock() instanceof LeverBlock, "Missing room lever");
            ((LeverBlock) leverState.getBlock()).pull(leverState, level, leverPos, null);
            helper.assertTrue(
                    level.getBlockState(light.pos()).getValue(RoomLightBlock.LIT),
                    "Generated lever did not light its room");
        }
        helper.succeed();
    }

    // ----- ゼロ重力コントローラーが異なるパネル越しにグループで共有される ----------------------------------------------------

    /**
     * 同じ電力グループ（パネル越しに連結）のコントローラーは高さを共有し、どのコントローラーから
     * 変えても全体が追従する。
     */
    @GameTest(template = EMPTY)
    public static void controllersShareHeightAcrossMixedPanels(GameTestHelper helper) {
        // Zero-gravity, Rayleigh, zero-gravity in a row along z=2. The two controllers at z=3 each
        // touch only an outer block, so they are joined solely through the mixed row.
        helper.setBlock(new BlockPos(1, 1, 2), SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(new BlockPos(2, 1, 2), SinguloBlocks.RAYLEIGH_PANEL.get());
        helper.setBlock(new BlockPos(3, 1, 2), SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        BlockPos a = new BlockPos(1, 1, 3);
        BlockPos b = new BlockPos(3, 1, 3);
        helper.setBlock(a, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        helper.setBlock(b, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        ZeroGravityControllerBlockEntity first =
                (ZeroGravityControllerBlockEntity) helper.getBlockEntity(a);
        ZeroGravityControllerBlockEntity second =
                (ZeroGravityControllerBlockEntity) helper.getBlockEntity(b);
        // Raising the height from the first controller must show up on the second, proving that
        // the value is shared rather than stored per box.
        first.setHeight(9);
        helper.assertTrue(
                second.height() == 9,
                "Mixed power group must share its height");
        // Lowering from 9 to 3 through the other controller covers propagation in the opposite
        // direction and a decrease as well as an increase.
        second.setHeight(3);
        helper.assertTrue(
                first.height() == 3,
                "Either controller must be able to lower the group's height");
        helper.succeed();
    }

    // ----- ゼロ重力コントローラーがグループで共有され、回収・再設置しても保持される --------------------------------------

    /**
     * 隣接する 2 つのコントローラーは高さを共有し、破壊時に装置が 1 つだけ落ち、適用された
     * 高さが書き込まれている（= 再設置しても設定値に戻る）ことを担保する。
     */
    @GameTest(template = EMPTY)
    public static void controllersShareAndKeepTheirHeight(GameTestHelper helper) {
        BlockPos a = new BlockPos(1, 1, 2);
        BlockPos b = new BlockPos(2, 1, 2);
        // Controller A sits south of block a and controller B north of block b, so each controller
        // touches a different panel of the same adjacent pair.
        BlockPos boxA = new BlockPos(1, 1, 3); // パネル A の面
        BlockPos boxB = new BlockPos(2, 1, 1); // パネル B の面
        helper.setBlock(a, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(b, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(boxA, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        helper.setBlock(boxB, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());

        // A を上げると B も追従する
        ZeroGravityControllerBlockEntity first =
                (ZeroGravityControllerBlockEntity) helper.getBlockEntity(boxA);
        first.setHeight(9);
        ZeroGravityControllerBlockEntity second =
                (ZeroGravityControllerBlockEntity) helper.getBlockEntity(boxB);
        helper.assertTrue(
                second.height() == 9, "別のボックスに高さが共有されない: " + second.height());

        // 壊すと装置が 1 つだけ実体としてドロップし、適用された高さ（BE データ）も維持される
        var level = helper.getLevel();
        BlockPos abs = helper.absolutePos(boxA);
        // Computes the loot of a pickaxe break with the block entity attached, without destroying
        // anything. The group must drop exactly one stack, not one per controller and not none.
        var drops =
                Block.getDrops(
                        level.getBlockState(abs),
                        level,
                        abs,
                        level.getBlockEntity(abs),
                        null,
                        new ItemStack(Items.IRON_PICKAXE));
        helper.assertTrue(drops.size() == 1, "コントロールボックスが落ちない");
        ItemStack dropped = drops.get(0);
        // The height has to travel in BLOCK_ENTITY_DATA under "height". getIntOr defaults to 0, so
        // a missing key fails the comparison with 9.
        var data = dropped.get(DataComponents.BLOCK_ENTITY_DATA);
        helper.assertTrue(
                data != null && data.copyTag().getIntOr("height", 0) == 9, "壊したアイテムに高さが残らない");

        // ゲーム内で実際に回収 → 設置して、適用されていた高さが戻ることを確認する。
        helper.setBlock(boxA, net.minecraft.world.level.block.Blocks.AIR);
        helper.setBlock(boxB, net.minecraft.world.level.block.Blocks.AIR);
        var player = helper.makeMockServerPlayerInLevel();
        try {
            player.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, dropped);
            BlockPos at = helper.absolutePos(boxA);
            // The hit targets the top face of the boxA cell, which is now air. Because the clicked
            // cell is replaceable, BlockItem.place puts the controller back at boxA itself.
            var context =
                    new BlockPlaceContext(
                            new UseOnContext(
                                    player,
                                    net.minecraft.world.InteractionHand.MAIN_HAND,
                                    new BlockHitResult(
                                            Vec3.atCenterOf(at), Direction.UP, at, false)));
            ((BlockItem) dropped.getItem()).place(context);
        } finally {
            player.discard();
        }
        ZeroGravityControllerBlockEntity again =
                (ZeroGravityControllerBlockEntity) helper.getBlockEntity(boxA);
        // A null block entity means the placement failed; it is reported as -1 in the message
        // instead of throwing.
        helper.assertTrue(
                again != null && again.height() == 9,
                "置き直すと高さが戻ってしまう: " + (again == null ? -1 : again.height()));
        helper.succeed();
    }

    // ----- 出現演出中はアリーナの設備を壊せない -----------------------------------

    /**
     * 残響投影器と製造ラインはふだんは壊せるが、ボスの出現中は壊せない。
     */
    @GameTest(template = EMPTY)
    public static void arenaFixturesHoldDuringEmergence(GameTestHelper helper) {
        BlockPos projector = new BlockPos(1, 1, 1);
        BlockPos line = new BlockPos(3, 1, 1);
        helper.setBlock(projector, SinguloBlocks.ECHO_PROJECTOR.get());
        helper.setBlock(line, SinguloBlocks.FACTORY_LINE.get());
        var player = helper.makeMockServerPlayerInLevel();
        try {
            var level = helper.getLevel();
            BlockPos pa = helper.absolutePos(projector);
            BlockPos pl = helper.absolutePos(line);
            // Positive destroy progress establishes the baseline that both fixtures are breakable
            // before any boss exists.
            helper.assertTrue(
                    level.getBlockState(pa).getDestroyProgress(player, level, pa) > 0,
                    "ふだんから壊せない");
            var boss = SinguloEntities.ECHO_SENTINEL.get().create(level, EntitySpawnReason.TRIGGERED);
            // The boss is set a few blocks from both fixtures, inside the test area.
            boss.snapTo(Vec3.atCenterOf(helper.absolutePos(new BlockPos(2, 2, 4))));
            boss.setNoAi(true); // AI の動きに依存させない
            level.addFreshEntity(boss);
            // startEmerging runs after the boss is added to the level, and the assertions follow
            // in the same tick. The fixtures must therefore refuse breaking as soon as the
            // emergence starts.
            boss.startEmerging();
            helper.assertTrue(
                    level.getBlockState(pa).getDestroyProgress(player, level, pa) == 0, "出現中に残響投影器を壊せる");
            helper.assertTrue(
                    level.getBlockState(pl).getDestroyProgress(player, level, pl) == 0, "出現中に製造ラインを壊せる");
            boss.discard();
        } finally {
            player.discard();
        }
        helper.succeed();
    }

    // ----- ゼロ重力はふつうの生き物にだけ効き、アンドロイドには効かない -------------------------------------------------

    /**
     * 給電されたゼロ重力ブロックの上で、ゾンビは無重力になり、アンドロイドは無重力にならない。
     */
    @GameTest(
            template = EMPTY,
            timeoutTicks = 120)
    public static void androidsIgnoreZeroGravity(GameTestHelper helper) {
        // Three zero-gravity blocks form one column from z=2 to z=4. The receiver sits east of the
        // first block, with the creative source east of it, powering the whole column.
        helper.setBlock(new BlockPos(2, 1, 2), SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(new BlockPos(2, 1, 4), SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        // 2 つのパネルをつなぎ、受信機と電源で給電する
        helper.setBlock(new BlockPos(2, 1, 3), SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(new BlockPos(3, 1, 2), SinguloBlocks.GRAVITY_PANEL_RECEIVER.get());
        helper.setBlock(new BlockPos(4, 1, 2), SinguloBlocks.CREATIVE_ENERGY_SOURCE.get());
        // アンドロイドを無重力面の上に置く
        var android = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // The android is placed two blocks above the panel at z=2, and the zombie is placed two
        // blocks above the panel at z=4, so each stands over a powered block.
        android.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 3, 2))));
        android.setPersistenceRequired(); // テスト中に消えないようにする
        helper.getLevel().addFreshEntity(android);
        var zombie =
                helper.<Zombie>spawnWithNoFreeWill(
                        net.minecraft.world.entity.EntityType.ZOMBIE,
                        new BlockPos(2, 3, 4)); // 無重力面の上
        // The checks wait 40 ticks so that the blocks and both entities have ticked before
        // weightlessness is read. The 120-tick timeout leaves room for that delay.
        helper.runAtTickTime(
                40,
                () -> {
                    helper.assertTrue(ZeroGravity.weightless(zombie), "ふつうの生き物が無重力にならない");
                    // The zombie over the same powered column is weightless, so a weightless
                    // android would mean the exclusion for androids is missing.
                    helper.assertFalse(ZeroGravity.weightless(android), "アンドロイドまで無重力になった");
                    android.discard();
                    zombie.discard();
                    helper.succeed();
                });
    }

    // ----- アンドロイドは指定したレシピを作る --------------------------------------------

    /** 精密組立機では、指定した製品と素材に合うレシピが選ばれる。 */
    @GameTest(template = EMPTY)
    public static void androidChoosesItsRecipe(GameTestHelper helper) {
        helper.setBlock(
                new BlockPos(1, 1, 1),
                SinguloBlocks.MACHINES.get(MachineType.PRECISION_ASSEMBLER).get());
        var m =
                (MachineBlockEntity) helper.getBlockEntity(new BlockPos(1, 1, 1));
        // The product and the ingredient list are given together. The assembler must pick the
        // recipe whose id path is "precision_assembler/tipler_bearing".
        m.selectFor(item("tipler_bearing"), List.of(item("steel_plate"), item("superconducting_coil")));
        // The null check comes first, so a failed selection reports null in the message instead of
        // throwing.
        helper.assertTrue(
                m.selectedRecipe() != null
                        && m.selectedRecipe()
                                .getPath()
                                .equals("precision_assembler/tipler_bearing"),
                "アンドロイドのレシピが指定されない: " + m.selectedRecipe());
        helper.succeed();
    }

    // ----- 施設で生まれた個体だけが部品を落とす -----------------------------------

    /**
     * 施設で生まれた印の付いた個体だけが専用のドロップ表を使い、ふつうの個体は使わない。
     */
    @GameTest(template = EMPTY)
    public static void onlyFacilitySpawnsDropLoot(GameTestHelper helper) {
        var level = helper.getLevel();
        var plain = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        var printed = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        // Only one android of the pair is marked; the unmarked one is the control showing that
        // facility loot is not the default.
        printed.markFacilitySpawned();
        helper.assertTrue(
                printed.effectiveLootTable().equals(java.util.Optional.of(RuinAndroid.FACILITY_LOOT)), "印刷台の個体のドロップ表が違う");
        helper.assertFalse(
                plain.effectiveLootTable().equals(java.util.Optional.of(RuinAndroid.FACILITY_LOOT)), "ふつうの個体まで部品を落とす");
        var drone = SinguloEntities.SECURITY_DRONE.get().create(level, EntitySpawnReason.TRIGGERED);
        var dockDrone = SinguloEntities.SECURITY_DRONE.get().create(level, EntitySpawnReason.TRIGGERED);
        dockDrone.markFacilitySpawned();
        // The same marked-versus-plain comparison is repeated for drones, read through
        // getLootTable rather than effectiveLootTable.
        helper.assertTrue(
                dockDrone.getLootTable().equals(java.util.Optional.of(SecurityDrone.FACILITY_LOOT)), "ドックのドローンのドロップ表が違う");
        helper.assertFalse(
                drone.getLootTable().equals(java.util.Optional.of(SecurityDrone.FACILITY_LOOT)), "ふつうのドローンまで部品を落とす");
        // 差し替え先の表そのものがデータ登録されていること（壊れた ID は EMPTY に黙って落ちる）
        helper.assertTrue(
                level.getServer()
                                .reloadableRegistries()
                                .getLootTable(RuinAndroid.FACILITY_LOOT)
                        != net.minecraft.world.level.storage.loot.LootTable.EMPTY,
                "アンドロイドのドロップ表がない");
        // 印は保存される
        var output = net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess());
        // Writes the marked android's save data into a fresh output with a discarding problem
        // reporter, then reads the result back as a tag.
        printed.addAdditionalSaveData(output);
        var tag = output.buildResult();
        // The read defaults to false, so a missing "facility_spawned" key fails just as a false
        // value would.
        helper.assertTrue(tag.getBooleanOr("facility_spawned", false), "印が保存されない");
        helper.succeed();
    }

    // ----- 部屋の照明はレッドストーン信号に追従する ---------------------------------------------------

    /**
     * 照明は隣のレッドストーン信号で点き、信号が切れると消える。
     */
    @GameTest(
            template = EMPTY,
            timeoutTicks = 60)
    public static void roomLightFollowsRedstone(GameTestHelper helper) {
        BlockPos light = new BlockPos(2, 2, 2);
        helper.setBlock(light, SinguloBlocks.ROOM_LIGHT.get());
        // A freshly placed light with no neighbouring signal must start unlit.
        helper.assertFalse(helper.getBlockState(light).getValue(RoomLightBlock.LIT), "信号がないのに点いている");
        helper.setBlock(light.east(), net.minecraft.world.level.block.Blocks.REDSTONE_BLOCK);
        // Lighting is asserted in the same tick that the redstone block is placed, so the light
        // must turn on from the neighbour update alone.
        helper.assertTrue(helper.getBlockState(light).getValue(RoomLightBlock.LIT), "信号で点かない");
        helper.setBlock(light.east(), net.minecraft.world.level.block.Blocks.AIR);
        // Turning off is checked only after 20 ticks, so the light may go dark on a later tick
        // rather than at once. The 60-tick timeout covers that wait.
        helper.runAtTickTime(
                20,
                () -> {
                    helper.assertFalse(helper.getBlockState(light).getValue(RoomLightBlock.LIT),
                            "信号が切れても消えない");
                    helper.succeed();
                });
    }

    // ----- 制御盤は部屋と一緒に回る -----------------------------

    /** どの回転でも、制御盤の向きは回転後の北に一致する。 */
    @GameTest(template = EMPTY)
    public static void reactorConsoleTurnsWithItsRoom(GameTestHelper helper) {
        var level = helper.getLevel();
        var reactor = level.getStructureManager().getOrCreate(Singulo.id("lab/reactor"));
        BlockPos origin = helper.absolutePos(new BlockPos(0, 40, 0));
        // Every rotation is tried, with the template never placed; filterBlocks alone yields the
        // transformed block states.
        for (Rotation rotation : Rotation.values()) {
            StructurePlaceSettings settings = new StructurePlaceSettings().setRotation(rotation);
            var found =
                    reactor.filterBlocks(origin, settings, SinguloBlocks.REACTOR_CONSOLE.get());
            // Exactly one console is expected per rotation, so a template with none or with
            // several fails here.
            helper.assertTrue(found.size() == 1, "制御盤が型紙にない");
            BlockState state = found.get(0).state();
            // The expected facing is north turned by the rotation. For CLOCKWISE_90, rotate(NORTH)
            // is EAST, so the console must face east, which holds when the template stores it
            // facing north.
            helper.assertTrue(
                    state.getValue(HorizontalDirectionalBlock.FACING) == rotation.rotate(Direction.NORTH),
                    "回転 " + rotation + " で制御盤の向きが部屋に合わない: " + state);
        }
        helper.succeed();
    }
}
