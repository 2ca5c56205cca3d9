package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleView;
import io.github.zensavan.singulo.android.work.WorkOrder;
import io.github.zensavan.singulo.android.work.WorkPlanner;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * アンドロイドの作業・充電・持ち物まわりのゲームテスト。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {

    /**
     * Positions are relative to the test structure. Calls that take world positions, such as
     * start, get them through absolutePos first.
     */
    private static final BlockPos CHEST = new BlockPos(1, 1, 1);
    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    /**
     * getBlockEntity(DELIVERY) and getBlockEntity(RACK) expect a delivery port and a recipe rack
     * at these spots, so these constants must match where workshop places them.
     */
    private static final BlockPos RACK = new BlockPos(4, 1, 0);

    /**
     * 充電が少ないまま注文を受けても、ステーションで充電してから作業を続けて届け切る。
     * 充電切れを何度も繰り返さないこと。
     */
    @GameTest(template = "empty", timeoutTicks = 4800)
    public static void craftingPausesToRecharge(GameTestHelper helper) {
        floor(helper);
        WorkConsoleBlockEntity console = workshop(helper, 4);
        station(helper, 1);
        // Single-element arrays act as mutable holders, because the tick lambda can only capture
        // effectively final locals.
        int[] lowPower = {0};
        int[] last = {-1};
        boolean[] ordered = {false};
        boolean[] charged = {false};
        StringBuilder trail = new StringBuilder();
        helper.onEachTick(() -> {
            List<RuinAndroid> list = androids(helper);
            // Only the first android is watched, and only once printed() is true.
            if (!list.isEmpty() && list.get(0).printed()) {
                RuinAndroid a = list.get(0);
                // The ordered flag makes the order go in exactly once, and only while state() is
                // 0.
                if (!ordered[0] && a.state() == 0) {
                    ordered[0] = true;
                    // 充電を減らしてから注文する
                    CompoundTag saved = a.saveWithoutId(new CompoundTag());
                    // The key must be the one load reads. Otherwise the charge stays high and the
                    // low-power state may never be entered.
                    saved.putInt("charge", 25);
                    a.load(saved);
                    Component error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(Items.STICK),
                            16, List.of(a.getUUID()), helper.absolutePos(DELIVERY));
                    helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
                }
                int st = a.state();
                // This counts entries into state 1, not ticks spent in it. last starts at -1, so
                // being in state 1 on the first observed tick still counts as one entry.
                if (st == 1 && last[0] != 1) {
                    lowPower[0]++;
                }
                // Latched: one tick in state 2 is enough.
                charged[0] |= st == 2;
                // 状態の移り変わりを失敗時の手掛かりとして残す
                if (st != last[0] && trail.length() < 1200) {
                    trail.append(helper.getTick()).append(':').append(st).append('(').append(a.charge()).append(") ");
                }
                last[0] = st;
                return;
            }
        });
        // Re-evaluated every tick until all asserts pass or the timeout is hit, so the counters
        // above may still be rising while this runs.
        helper.succeedWhen(() -> {
            helper.assertTrue(ordered[0], "印刷されない");
            // At least one low-power spell proves the reduced charge mattered. More than two means
            // the android kept running dry.
            helper.assertTrue(lowPower[0] >= 1 && lowPower[0] <= 2,
                    "充電切れを繰り返している: " + lowPower[0] + " 回 " + trail);
            helper.assertTrue(charged[0], "ステーションで充電していない: " + trail);
            helper.assertTrue(delivered(helper, Items.STICK) == 16,
                    "棒が16本届かない: " + delivered(helper, Items.STICK));
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            // Discarded on success so the androids do not outlive the test.
            androids(helper).forEach(Entity::discard);
        });
    }

    /**
     * 待機中に充電が減ったら、ステーションへ戻って満タンまで充電する。
     */
    @GameTest(template = "empty", timeoutTicks = 1600)
    public static void idleGuardTopsUpCharge(GameTestHelper helper) {
        floor(helper);
        station(helper, 1);
        boolean[] drained = {false};
        boolean[] docked = {false};
        helper.onEachTick(() -> {
            List<RuinAndroid> list = androids(helper);
            // The drain happens once, and only while the android is in state 0.
            if (!list.isEmpty() && list.get(0).printed() && !drained[0] && list.get(0).state() == 0) {
                RuinAndroid a = list.get(0);
                drained[0] = true;
                // 充電を半分にして、ステーションから離す
                CompoundTag saved = a.saveWithoutId(new CompoundTag());
                // Integer division, e.g. a maxCharge of 101 leaves 50.
                saved.putInt("charge", a.maxCharge() / 2);
                a.load(saved);
                a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 6))));
                return;
            }
            if (!list.isEmpty() && drained[0]) {
                // Only counted after the drain, so being docked beforehand does not satisfy the
                // test.
                docked[0] |= list.get(0).state() == 2;
            }
        });
        helper.succeedWhen(() -> {
            List<RuinAndroid> list = androids(helper);
            helper.assertTrue(drained[0] && docked[0], "充電が減っても、ステーションへ充電しに戻らない");
            RuinAndroid a = list.get(0);
            // Exact equality: a partial top-up fails.
            helper.assertTrue(a.charge() == a.maxCharge(), "満タンにならない: " + a.charge());
            list.forEach(Entity::discard);
        });
    }

    /**
     * 素材が足りない注文は作れない計画になり、足りるなら原木1本から棒8本を2工程で作る。
     */
    @GameTest(template = "empty")
    public static void workPlanNeedsMaterials(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 1);
        ItemStack stick = new ItemStack(Items.STICK);
        WorkPlanner.Plan lacking = console.plan(stick, 16);
        helper.assertFalse(lacking.ok(), "素材が足りないのに作れることになった");
        // With one log, 1 log gives 4 planks and 4 planks give 8 sticks, so 8 is the most possible
        // and 16 is not. The two steps are log to planks, then planks to sticks.
        WorkPlanner.Plan ok = console.plan(stick, 8);
        helper.assertTrue(ok.ok() && ok.steps.size() == 2,
                "原木1本から棒8本の工程が2つにならない: " + ok.steps.size());
        helper.succeed();
    }

    /**
     * 持ち物を並べ替えると、同じ物がまとまって前へ詰まる。
     */
    @GameTest(template = "empty")
    public static void androidSortsCarriedItems(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        // Without AI, nothing else moves items between setup and the asserts.
        a.setNoAi(true);
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        SimpleContainer inv = a.inventory();
        // Expected result: the 10 and 20 sticks merge into 30 in slot 6, and the dirt moves ahead
        // of them into slot 5. Slot 5 counts as the front here; slots 3 and 4 hold upgrades
        // elsewhere in this file.
        inv.setItem(5, new ItemStack(Items.STICK, 10));
        inv.setItem(6, new ItemStack(Items.DIRT, 5));
        inv.setItem(8, new ItemStack(Items.STICK, 20));
        helper.assertTrue(a.sortCarry(), "並べ替えられない");
        helper.assertTrue(inv.getItem(5).is(Items.DIRT) && inv.getItem(5).getCount() == 5,
                "1つめが土5個でない: " + inv.getItem(5));
        helper.assertTrue(inv.getItem(6).is(Items.STICK) && inv.getItem(6).getCount() == 30,
                "棒がまとまって2つめに来ない: " + inv.getItem(6));
        helper.assertTrue(inv.getItem(7).isEmpty() && inv.getItem(8).isEmpty(), "後ろが空かない");
        a.discard();
        helper.succeed();
    }

    /**
     * 近くにチェストがあるときだけ、持ち物を預けに行く。
     */
    @GameTest(template = "empty", timeoutTicks = 400)
    public static void androidStashesIntoNearbyChest(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(new BlockPos(1, 1, 1)), 0, 30);
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        a.inventory().setItem(5, new ItemStack(Items.STICK, 12));
        // A non-null result is the refusal reason; null means the stash was accepted.
        helper.assertTrue(a.requestStash() != null, "近くに箱がないのに、預けに行くことになった");

        // Three blocks from the android at (2, 1, 2).
        helper.setBlock(new BlockPos(5, 1, 2), Blocks.CHEST);
        helper.assertTrue(a.requestStash() == null, "近くのチェストへ預けに行かない");
        helper.succeedWhen(() -> {
            ChestBlockEntity chest = helper.getBlockEntity(new BlockPos(5, 1, 2));
            // All 12 sticks are expected in one stack in slot 0.
            helper.assertTrue(chest.getItem(0).is(Items.STICK) && chest.getItem(0).getCount() == 12,
                    "チェストに棒が入らない");
            helper.assertTrue(a.inventory().getItem(5).isEmpty(), "持ち物に棒が残っている");
            a.discard();
        });
    }

    /**
     * アンドロイドが資材置き場の原木から棒を作り、届け口へ届ける。作った板材は資材置き場へ戻さない。
     */
    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidCraftsAndDelivers(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2); // 原木2 → 板材8 → 棒16 まで出来る
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Component error = console.start(player, new ItemStack(Items.STICK), 8, List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        // start must assign the worker synchronously, because this is checked on the same tick.
        helper.assertTrue(a.isWorking(), "アンドロイドが作業中にならない");
        // 画面の「作っている最中の数」は注文の数を出す。
        long making = WorkConsoleView.making(console, new ItemStack(Items.STICK));
        helper.assertTrue(making == 8, "作っている最中の数（画面の枠）が注文の数でない: " + making);

        DeliveryPortBlockEntity port = helper.getBlockEntity(DELIVERY);
        helper.succeedWhen(() -> {
            int sticks = 0;
            for (int i = 0; i < port.handler().getSlots(); i++) {
                if (port.handler().getStackInSlot(i).is(Items.STICK)) {
                    sticks += port.handler().getStackInSlot(i).getCount();
                }
            }
            helper.assertTrue(sticks == 8, "棒が8本届かない: " + sticks);
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            helper.assertFalse(a.isWorking(), "注文が終わっても作業中のまま");
            // 作った板材が資材置き場に置かれていないこと。
            ChestBlockEntity chest = helper.getBlockEntity(CHEST);
            // 8 sticks need exactly 4 planks from one log. Any planks found here were put back,
            // not left over.
            for (int i = 0; i < chest.getContainerSize(); i++) {
                helper.assertFalse(chest.getItem(i).is(Items.OAK_PLANKS),
                        "作った板材を資材置き場へ戻した");
            }
            a.discard();
        });
    }

    /**
     * 注文に必要な人数だけを招集する。候補を渡して自動で注文しても同じ。
     */
    @GameTest(template = "empty")
    public static void workConsoleRecruitsOnlyNeeded(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        List<BladeAndroid> crew = new ArrayList<>();
        // Three androids exist, but 8 sticks need only one worker.
        for (int i = 0; i < 3; i++) {
            BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
            a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
            a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1 + i, 1, 2))));
            helper.getLevel().addFreshEntity(a);
            crew.add(a);
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 候補の一覧は絞らず、用意した全員を出す。
        List<RuinAndroid> candidates = console.candidates(player);
        helper.assertTrue(candidates.containsAll(crew), "用意した3体が選べる候補にならない");

        // An empty list leaves the choice of workers to the console.
        Component error = console.start(player, new ItemStack(Items.STICK), 8, List.of(), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        WorkOrder order = console.orders().get(0);
        long working = order.workers.stream().map(id -> helper.getLevel().getEntity(id))
                .filter(e -> e instanceof RuinAndroid ad && ad.isWorking()).count();
        helper.assertTrue(order.workers.size() == 1 && working == 1,
                "必要以上に招集した: 受け持ち " + order.workers.size() + " / 作業中 " + working);
        // Cancelling frees the worker so the second order can recruit it again.
        console.cancel(order.id, null);

        // 候補を渡して自動で注文しても、必要な1体だけを招集する。
        Component error2 = console.start(player, new ItemStack(Items.STICK), 8,
                crew.stream().map(Entity::getUUID).toList(), true, helper.absolutePos(DELIVERY));
        helper.assertTrue(error2 == null, "自動で注文できない: " + (error2 == null ? "" : error2.getString()));
        // The last order is taken because earlier ones may still be listed.
        WorkOrder auto = console.orders().get(console.orders().size() - 1);
        helper.assertTrue(auto.workers.size() == 1,
                "自動の注文で、候補を全員招集した: " + auto.workers.size());
        crew.forEach(Entity::discard);
        helper.succeed();
    }

    /**
     * ケーキの材料6枠を運べる作業員だけを招集する。候補を渡した自動の注文でも、運べる1体を外さない。
     */
    @GameTest(template = "empty")
    public static void workConsoleAutoKeepsCapableWorker(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ChestBlockEntity chest = helper.getBlockEntity(CHEST);
        // Milk buckets do not stack, so this is three stacks. With sugar, egg and wheat the recipe
        // needs six input stacks, which is why carryCapacity is compared with 6 below.
        for (int i = 0; i < 3; i++) {
            chest.setItem(i, new ItemStack(Items.MILK_BUCKET));
        }
        chest.setItem(3, new ItemStack(Items.SUGAR, 2));
        chest.setItem(4, new ItemStack(Items.EGG));
        chest.setItem(5, new ItemStack(Items.WHEAT, 3));
        // A 3x3 grid in row order.
        List<ItemStack> grid = List.of(new ItemStack(Items.MILK_BUCKET), new ItemStack(Items.MILK_BUCKET),
                new ItemStack(Items.MILK_BUCKET), new ItemStack(Items.SUGAR), new ItemStack(Items.EGG),
                new ItemStack(Items.SUGAR), new ItemStack(Items.WHEAT), new ItemStack(Items.WHEAT),
                new ItemStack(Items.WHEAT));
        RecipeRackBlockEntity rack = helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(3, recipeCard(helper, grid, new ItemStack(Items.CAKE)));

        BladeAndroid small = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        BladeAndroid capable = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        for (BladeAndroid a : List.of(small, capable)) {
            a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
            // The small android starts near the workshop and the capable one far away, so choosing
            // by distance alone would pick the wrong one.
            a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(a == small ? new BlockPos(1, 1, 0) : new BlockPos(6, 1, 6))));
            helper.getLevel().addFreshEntity(a);
        }
        // 背嚢で運べる量を増やす
        capable.inventory().setItem(3, new ItemStack(item("android_backpack_upgrade")));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The first pass gives no candidates and the gui flag false. The second gives both
        // androids with the flag true.
        for (boolean gui : List.of(false, true)) {
            List<UUID> ids = gui ? List.of(small.getUUID(), capable.getUUID()) : List.of();
            Component error = console.start(player, new ItemStack(Items.CAKE), 1, ids, gui,
                    helper.absolutePos(DELIVERY));
            helper.assertTrue(error == null, "Cake order rejected before recruitment: " + error);
            WorkOrder order = console.orders().get(console.orders().size() - 1);
            if (gui) {
                helper.assertTrue(order.workers.contains(capable.getUUID()),
                        "Automatic recruitment discarded the only capable worker");
            } else {
                helper.assertTrue(order.workers.stream().allMatch(id ->
                                helper.getLevel().getEntity(id) instanceof RuinAndroid ad && ad.carryCapacity() >= 6),
                        "Automatic recruitment selected a worker unable to carry the six cake input stacks");
            }
            // In both passes exactly one worker is expected; the capable one is enough.
            helper.assertTrue(order.workers.size() == 1,
                    "Cake requires only its capable worker, not extra idle workers");
            // Cancelled so the next pass recruits from a clear state.
            console.cancel(order.id, null);
        }
        small.discard();
        capable.discard();
        helper.succeed();
    }

    /**
     * 新規の注文は在庫の完成品を使わず、作る工程を組む。
     */
    @GameTest(template = "empty")
    public static void workOrderFreshIgnoresFinishedStock(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 1);
        ChestBlockEntity chest = helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.STICK, 4)); // 棒4本が在庫にある
        ItemStack stick = new ItemStack(Items.STICK);
        // 在庫の4本で足りる注文: 工程は空になる。
        WorkPlanner.Plan fromStock = console.plan(stick, 4);
        // With enough finished sticks in stock, the plan succeeds with no steps.
        helper.assertTrue(fromStock.ok() && fromStock.steps.isEmpty(),
                "在庫の棒4本で足りるのに、作る工程がある: " + fromStock.steps.size());
        // 新規なら在庫の棒は使わず、もう一度作る。
        WorkPlanner.Plan fresh = console.plan(stick, 4, true);
        // With the extra true argument, stock sticks are ignored and the same two steps as from
        // one log are planned.
        helper.assertTrue(fresh.ok() && fresh.steps.size() == 2,
                "新規なのに、在庫の棒を使った（工程の数: " + fresh.steps.size() + "）");
        helper.succeed();
    }

    /**
     * Sums every slot of the port, so sticks split across several stacks are still counted.
     */
    private static int delivered(GameTestHelper helper, Item item) {
        DeliveryPortBlockEntity port = helper.getBlockEntity(DELIVERY);
        int n = 0;
        for (int i = 0; i < port.handler().getSlots(); i++) {
            if (port.handler().getStackInSlot(i).is(item)) {
                n += port.handler().getStackInSlot(i).getCount();
            }
        }
        return n;
    }

    private static BladeAndroid worker(GameTestHelper helper, boolean miner) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        if (miner) {
            a.inventory().setItem(4, new ItemStack(item("android_mining_upgrade")));
        }
        helper.getLevel().addFreshEntity(a);
        return a;
    }
}
