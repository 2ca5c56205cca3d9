package io.github.zensavan.singulo.test;
import io.github.zensavan.singulo.android.AndroidPatrol;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.AreaCardItem;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, the template "empty" is looked up by that bare name rather than
 * under the class name.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    // ---------- パトロール / 巡回ルート ----------
    // 部品と地点カードをステーションに入れておき、経由地点・対象範囲・進入禁止ゾーンの規則を確かめる。
    @GameTest(template = "empty", batch = "android_patrol", timeoutTicks = 1200)
    public static void patrolFollowsRouteRules(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        ServerLevel level = helper.getLevel();
        BlockPos point = new BlockPos(6, 0, 1);
        BlockPos via = new BlockPos(6, -1, 7);
        routeCard(helper, s, 0, point);

        // 経由地点のカード。
        ItemStack viaCard = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(viaCard, level,
                helper.absolutePos(via), level.getBlockState(helper.absolutePos(via)).getBlock());
        // 対象範囲と進入禁止ゾーンのカード。
        ItemStack scope = new ItemStack(item("area_card"));
        AreaCardItem.record(scope, level,
                helper.absolutePos(new BlockPos(5, 0, 0)), helper.absolutePos(new BlockPos(7, 0, 7)));
        ItemStack zone = new ItemStack(item("area_card"));
        AreaCardItem.record(zone, level,
                helper.absolutePos(new BlockPos(4, 0, 0)), helper.absolutePos(new BlockPos(4, 0, 6)));
        s.items().setStackInSlot(14, viaCard);
        s.items().setStackInSlot(15, scope);
        s.items().setStackInSlot(16, zone);
        s.press(12);

        // One-element arrays let the tick lambdas update flags, since captured locals must be
        // effectively final.
        boolean[] passedVia = {false};
        boolean[] reached = {false};
        boolean[] trespassed = {false};
        helper.onEachTick(() -> {
            for (RuinAndroid a : androids(helper)) {
                if (!a.printed()) continue;
                // Entity positions are absolute, so subtracting the test origin makes them
                // comparable with the relative block coordinates above.
                Vec3 rel = a.position().subtract(Vec3.atLowerCornerOf(helper.absolutePos(BlockPos.ZERO)));
                // The via block (6,-1,7) has the horizontal centre (6.5, 7.5). horizontalDistance
                // ignores Y, so the via point's lower height does not matter.
                passedVia[0] |= rel.subtract(6.5, 1.0, 7.5).horizontalDistance() < 1.6;
                // This only counts after the via point has been passed, which enforces the order.
                // Point (6,0,1) has the horizontal centre (6.5, 1.5).
                reached[0] |= passedVia[0] && rel.subtract(6.5, 1.0, 1.5).horizontalDistance() < 1.6;
                // 経由地点を通る前に進入禁止ゾーン (X=4, Z=0〜6) に入ったか。
                trespassed[0] |= !passedVia[0]
                        && rel.x >= 4.0 && rel.x < 5.0 && rel.z >= 0.0 && rel.z < 7.0;
            }
        });
        // succeedWhen keeps checking until every assertion passes or the timeout ends. The
        // androids are discarded only once the test passes, so none are left in the level.
        helper.succeedWhen(() -> {
            helper.assertFalse(trespassed[0], "経由地点へ向かうあいだに、進入禁止ゾーンに入った");
            helper.assertTrue(passedVia[0], "対象範囲に入るのに、経由地点を通らない");
            helper.assertTrue(reached[0], "経由地点を通ったあと、巡回の地点へ行かない: "
                    + androids(helper).stream()
                            .map(a -> a.position().subtract(Vec3.atLowerCornerOf(helper.absolutePos(BlockPos.ZERO))).toString())
                            .toList());
            androids(helper).forEach(Entity::discard);
        });
    }

    // ---------- 機能拡張: タンク ----------

    @GameTest(template = "empty")
    public static void tankTakesBuckets(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        a.inventory().setItem(35, new ItemStack(item("android_tank_upgrade")));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 水入りバケツでタンクに入れる。
        player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        helper.assertTrue(a.useTankContainer(player, 0), "水入りバケツでタンクに入れられない");
        // The amount of 1 is ignored. This stack only tells tankAmount which fluid to count.
        FluidStack water = new FluidStack(Fluids.WATER, 1);
        helper.assertTrue(a.tankAmount(water) == 1000 && player.containerMenu.getCarried().is(Items.BUCKET),
                "タンクに 1000 mB 入って、空のバケツが残らない: " + a.tankAmount(water));
        // 空バケツで汲み出す。
        helper.assertTrue(a.useTankContainer(player, 0)
                        && player.containerMenu.getCarried().is(Items.WATER_BUCKET)
                        && a.tankAmount(water) == 0,
                "空のバケツでタンクから汲めない");
        // 捨てる。
        player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // This fill's result is not checked. The assertion below needs clearTank(1) to return true
        // and every tank to end up empty.
        a.useTankContainer(player, 1);
        helper.assertTrue(a.clearTank(1) && a.tanksEmpty(), "捨てるボタンでタンクが空にならない");

        a.discard();
        helper.succeed();
    }

    // ---------- 待機ルーチン / 生活 ----------

    @GameTest(template = "empty", batch = "android_life", timeoutTicks = 2400)
    public static void idleGuardSitsOnStairs(GameTestHelper helper) {
        // The clock is pinned to early daytime so every run starts at the same time of day.
        helper.getLevel().setDayTime(1000);
        floor(helper);
        station(helper, 1).press(12);
        BlockPos stair = new BlockPos(5, 1, 2);
        helper.setBlock(stair, Blocks.OAK_STAIRS);
        // 作業台には座らないことも見る。
        BlockPos bench = new BlockPos(3, 1, 3);
        helper.setBlock(bench, (Block) SinguloBlocks.ANDROID_WORKBENCH.get());
        boolean[] sat = {false};
        boolean[] onBench = {false};
        helper.onEachTick(() -> {
            for (RuinAndroid a : androids(helper)) {
                // 待たずに暮らしの判断を走らせる。
                if (a.printed() && a.tickCount % 60 == 0 && a.state() == 0) a.lifeNow();
                // State 90 counts as seated, and only within 0.45 of the stair centre. This is
                // tighter than the 0.6 used for the bench.
                sat[0] |= a.state() == 90
                        && a.position().subtract(Vec3.atBottomCenterOf(helper.absolutePos(stair))).horizontalDistance() < 0.45;
                // The flag latches, so sitting on the bench on any single tick fails the test even
                // if the android moves off later.
                onBench[0] |= a.state() == 90
                        && a.position().subtract(Vec3.atBottomCenterOf(helper.absolutePos(bench))).horizontalDistance() < 0.6;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(!onBench[0], "作業台に座った（作業台の中に埋まる）");
            helper.assertTrue(sat[0], "手の空いた護衛が、そばの階段に座らない");
            androids(helper).forEach(Entity::discard);
        });
    }

    // 落ちている物を拾って、そばのチェストへしまう。
    @GameTest(template = "empty", batch = "android_life_tidy", timeoutTicks = 1200)
    public static void idleGuardTidiesIntoChest(GameTestHelper helper) {
        helper.getLevel().setDayTime(1000);
        floor(helper);
        station(helper, 1).press(12);
        BlockPos chest = new BlockPos(6, 1, 6);
        helper.setBlock(chest, Blocks.CHEST);
        ItemEntity drop = helper.spawnItem(Items.APPLE, 2.5F, 1.0F, 6.5F);
        // With no pickup delay the apple can be collected straight away.
        drop.setPickUpDelay(0);
        // 落ちた物が残っていて時間も浅いうちは、暮らしを急がせない。
        helper.onEachTick(() -> {
            // Before the apple is gone or 220 ticks old, no life decision is forced. This leaves
            // the android to pick the apple up on its own first.
            if (drop.isAlive() && drop.getAge() < 220) return;
            for (RuinAndroid a : androids(helper)) {
                if (!a.printed()) continue;
                if (a.tickCount % 40 == 0 && a.state() == 0) a.lifeNow();
            }
        });
        helper.succeedWhen(() -> {
            ChestBlockEntity be = (ChestBlockEntity) helper.getBlockEntity(chest);
            String why = " (落ちた物: " + (drop.isAlive() ? "残っている age=" + drop.getAge() + " at=" + drop.position() : "消えた")
                    + androids(helper).stream().map(a -> " / " + a.state()
                            + " hand=" + a.getMainHandItem()
                            + " pos=" + a.blockPosition() + " exact=" + a.position()
                            + " home=" + a.home()
                            + " life=" + a.lifeState()
                            + " guard=" + a.isGuard()
                            + " active=" + a.active()
                            + " target=" + a.getTarget()).reduce("", String::concat) + ")";
            helper.assertTrue(!be.isEmpty() && be.getItem(0).is(Items.APPLE),
                    "落ちていた物を、そばのチェストへしまわない" + why);
            androids(helper).forEach(Entity::discard);
        });
    }

    // 迎撃モードの護衛は暮らしを始めず、1体はステーションの上、1体はすぐ横で待つ。
    @GameTest(template = "empty", batch = "android_guard_dock", timeoutTicks = 1200)
    public static void interceptGuardsWaitOnStation(GameTestHelper helper) {
        helper.getLevel().setDayTime(1000);
        floor(helper);
        AndroidStationBlockEntity station = station(helper, 2);
        station.items().setStackInSlot(5, new ItemStack(item("android_production_upgrade")));
        // The stairs give a guard something to sit on, so not sitting shows that intercept mode
        // holds it back.
        helper.setBlock(new BlockPos(5, 1, 2), Blocks.OAK_STAIRS);
        Supplier<List<RuinAndroid>> guardsNow =
                () -> androids(helper).stream().filter(LivingEntity::isAlive).toList();
        // The dock is the bottom centre of the block directly above the station.
        Vec3 dock = Vec3.atBottomCenterOf(helper.absolutePos(STATION).above());
        boolean[] lived = {false};
        boolean[] placed = {false};
        String[] where = {""};
        helper.onEachTick(() -> {
            // 暮らしの判断を走らせても、迎撃モードが崩れないことを見る。
            for (RuinAndroid a : guardsNow.get()) {
                if (a.tickCount % 40 == 0) a.lifeNow();
                // This latches over every tick, so one life state at any point fails the test.
                lived[0] |= RuinAndroid.lifeState(a.state());
            }
            // ステーションの上にいる数と、すぐ横（一段下）にいる数。
            long on = guardsNow.get().stream()
                    .filter(a -> a.position().subtract(dock).horizontalDistance() < 0.6
                            && Math.abs(a.getY() - dock.y) < 0.5).count();
            long beside = guardsNow.get().stream()
                    .filter(a -> a.position().subtract(dock).horizontalDistance() < 1.6
                            && Math.abs(a.getY() - (dock.y - 1.0)) < 0.5).count();
            where[0] = "上=" + on + " 横=" + beside + guardsNow.get().stream()
                    .map(a -> " / " + a.position() + " s=" + a.state()).reduce("", String::concat);
            // Both positions must hold on the same tick with exactly two guards alive. Two guards
            // passing through each spot at different times does not count.
            placed[0] |= guardsNow.get().size() == 2 && on == 1 && beside == 1;
        });
        helper.succeedWhen(() -> {
            helper.assertFalse(lived[0], "迎撃モードなのに、暮らし（座る・手入れなど）を始めた");
            helper.assertTrue(placed[0], "1体が上、1体がすぐ横で待たない: " + where[0]);
            guardsNow.get().forEach(Entity::discard);
        });
    }

    // ---------- エリアカード ----------

    @GameTest(template = "empty")
    public static void areaCardRecordsTwoCorners(GameTestHelper helper) {
        ItemStack card = new ItemStack(item("area_card"));
        helper.assertTrue(AreaCardItem.box(card) == null, "未記録なのに範囲がある");
        // The corners come in reverse order, so the box has to take min and max per axis.
        // BoundingBox spans are inclusive: x 1..3 is 3, y 1..4 is 4, z 5..9 is 5.
        AreaCardItem.recordFirst(card, helper.getLevel(), new BlockPos(3, 1, 9));
        helper.assertTrue(AreaCardItem.box(card) == null, "1つ目の角だけで範囲になった");
        AreaCardItem.recordSecond(card, new BlockPos(1, 4, 5));
        BoundingBox box = AreaCardItem.box(card);
        helper.assertTrue(box != null && box.getXSpan() == 3 && box.getYSpan() == 4 && box.getZSpan() == 5,
                "範囲の大きさが違う: " + box);
        // A recorded card must not stack, because each card holds its own corners.
        helper.assertTrue(card.getMaxStackSize() == 1, "記録したカードが重なる");
        helper.succeed();
    }

    // ---------- パトロールと警報 ----------

    @GameTest(template = "empty", batch = "android_patrol", timeoutTicks = 1200)
    public static void patrolRaisesAlarm(GameTestHelper helper) {
        floor(helper);
        AndroidStationBlockEntity s = station(helper, 1);
        routeCard(helper, s, 0, new BlockPos(2, 0, 5));
        s.press(12);
        boolean[] alarmed = {false};
        // 100 tick 後に敵の群れを湧かせる。
        helper.runAtTickTime(100, () -> {
            // Five husks go in a row at X 1..5, Z 6. With no AI they stay put, and persistence
            // keeps them from despawning before the patrol finds them.
            for (int i = 0; i < 5; i++) {
                Husk zombie = EntityType.HUSK.create(helper.getLevel());
                zombie.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1 + i, 1, 6))));
                zombie.setNoAi(true);
                zombie.setPersistenceRequired();
                helper.getLevel().addFreshEntity(zombie);
            }
        });
        // 警報中はステーションがレッドストーン信号を出す。
        boolean[] powered = {false};
        helper.onEachTick(() -> {
            alarmed[0] |= s.alarming();
            BlockPos at = helper.absolutePos(STATION);
            // The station only counts as powered at full strength 15 on its east side.
            powered[0] |= helper.getLevel().getBlockState(at)
                    .getSignal(helper.getLevel(), at, Direction.EAST) == 15;
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(alarmed[0], "敵の群れを見つけても、警報を出さない");
            helper.assertTrue(powered[0], "警報なのに、ステーションがレッドストーン信号を出さない");
            RuinAndroid a = androids(helper).get(0);
            List<AndroidPatrol.Entry> log = a.patrolLog();
            // Going by the messages, kind 1 is the alarm entry and kind 0 is a defeated enemy.
            helper.assertTrue(log.stream().anyMatch(e -> e.kind() == 1),
                    "警報が記録に残らない");
            helper.assertTrue(log.stream().anyMatch(e -> e.kind() == 0),
                    "倒した相手が記録に残らない: state=" + a.state() + " pos=" + a.position()
                            + " target=" + a.getTarget() + " day=" + helper.getLevel().getDayTime());
            a.discard();
        });
    }

    // ---------- 部品拡張 ----------

    @GameTest(template = "empty")
    public static void batteryUpgradeRaisesCharge(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        // Each battery adds 1400 to the 2800 base, so two give 5600 and one gives 4200. This is
        // not the same as doubling per battery.
        helper.assertTrue(a.maxCharge() == 2800, "アップグレードなしの満タンが違う");
        a.inventory().setItem(2, new ItemStack(item("android_battery_upgrade"), 2));
        helper.assertTrue(a.batteries() == 2 && a.maxCharge() == 5600,
                "2個で満タンが2倍にならない");
        // 2個ぶんの満タンまで充電した状態を保存して読み込み、1個外す。
        CompoundTag tag = a.saveWithoutId(new CompoundTag());
        // The charge is written into the saved tag while two batteries are still fitted, so the
        // load has to keep the full 5600.
        tag.putInt("charge", 5600);
        a.load(tag);
        helper.assertTrue(a.charge() == 5600, "読み込みで充電が満タンを超えた分を失った: " + a.charge());
        a.inventory().setItem(2, new ItemStack(item("android_battery_upgrade"), 1));
        // Dropping to one battery must clamp the stored 5600 down to the new 4200 limit.
        helper.assertTrue(a.maxCharge() == 4200
                        && a.charge() == a.maxCharge(),
                "外したときに充電が満タンに合わない");
        a.discard();
        helper.succeed();
    }
}
