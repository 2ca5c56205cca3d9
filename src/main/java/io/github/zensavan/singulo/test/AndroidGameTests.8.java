package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleView;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.android.work.WorkPlanner;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the android work system: crafting plans, mining, power stalls,
 * reloading and transferring work.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    /**
     * These positions are relative to the test structure. They go through absolutePos before being
     * handed to game code as world positions.
     */
    private static final BlockPos CONSOLE = new BlockPos(0, 1, 0);
    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    private static final BlockPos RACK = new BlockPos(4, 1, 0);
    private static final BlockPos TABLE = new BlockPos(4, 1, 3);

    /**
     * 液体はmB単位でプランに載る（桶に潰さず、見た目上も数字が一致する）
     */
    @GameTest(template = "empty")
    public static void fluidPlanUsesMillibuckets(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        ItemStack water = FluidSamples.of(new FluidStack(Fluids.WATER, 1_000));
        ItemStack card = new ItemStack(item("recipe_card"));
        ProcedureStep step = new ProcedureStep(1, helper.absolutePos(TABLE), null, water);
        RecipeData.procedure(List.of(step), water).write(card, level.registryAccess());
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(28, card);

        WorkPlanner.Plan plan = console.plan(FluidSamples.key(water), 1_500L);
        helper.assertTrue(plan.ok(), "流体の計画を作れない");
        CompoundTag view = WorkConsoleView.plan(console, plan, level.registryAccess());
        // Type 10 is the NBT compound tag id, so only compound entries are read from the list.
        CompoundTag made = view.getList("crafted", 10).getCompound(0);
        // One craft gives 1,000 mB, so asking for 1,500 mB takes two crafts: 2,000 mB made and 500
        // mB surplus. A count of 2 here would mean buckets were shown instead.
        helper.assertTrue(made.getLong("count") == 2_000L && made.getLong("surplus") == 500L,
                "mBで表示していない");
        helper.succeed();
    }

    /**
     * 電力のないステーションで止まったとき、止まっている理由（stall 1）が見え、
     * 電力が戻ればその理由が消えること。
     */
    @GameTest(template = "empty", timeoutTicks = 1_200)
    public static void stallShowsStationOutOfPower(GameTestHelper helper) {
        floor(helper);
        io.github.zensavan.singulo.android.AndroidStationBlockEntity s = station(helper, 1);
        // One-element arrays let the tick lambdas change these flags.
        boolean[] drained = {false};
        boolean[] seen = {false};
        helper.onEachTick(() -> {
            List<RuinAndroid> list = androids(helper);
            // The android only exists once printed, so draining waits until then. Otherwise the
            // charge set below would be lost.
            if (list.isEmpty() || !list.get(0).printed()) {
                return;
            }
            RuinAndroid a = list.get(0);
            // The drained flag makes the drain happen only once. Without it, power would be zeroed
            // again on every tick and could never come back.
            if (!drained[0]) {
                // ステーションの電力とアンドロイドの充電を0にする
                drained[0] = true;
                s.energy().setEnergy(0);
                net.minecraft.nbt.CompoundTag saved = a.saveWithoutId(new net.minecraft.nbt.CompoundTag());
                saved.putInt("charge", 0);
                a.load(saved);
            } else if (!seen[0] && a.stall() == 1) {
                // 止まっている理由が出たらステーションの電力を戻す
                seen[0] = true;
                // Power is restored only after stall 1 has been seen, so the test proves both that
                // the reason appears and that it clears.
                s.energy().setEnergy(400_000);
            }
        });
        // succeedWhen retries until the timeout, so these asserts may fail on early ticks while
        // the android recharges.
        helper.succeedWhen(() -> {
            List<RuinAndroid> list = androids(helper);
            helper.assertTrue(seen[0], "電力のないステーションで、止まっている理由が出ない: "
                    + list.stream().map(android -> "state=" + android.state() + " stall=" + android.stall()
                    + " charge=" + android.charge()).toList());
            // 電力が戻ったあとは充電され、理由が消えていること
            RuinAndroid a = list.get(0);
            helper.assertTrue(a.charge() > 0 && a.stall() == 0,
                    "電力が戻っても理由が消えない: " + a.stall() + " charge=" + a.charge() + " state=" + a.state());
            // The androids are discarded so they don't outlive the test.
            list.forEach(Entity::discard);
        });
    }

    /**
     * maxCrafts が選ぶ回数が、副産物を含めて途中で枠からあふれず、かつ枠を使い切っていること。
     */
    @GameTest(template = "empty")
    public static void planCountsByproductsExactly(GameTestHelper helper) throws Exception {
        List<ItemStack> grid = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(0, new ItemStack(Items.RAW_IRON));
        RecipeData recipe = new RecipeData("processing", grid, new ItemStack(Items.IRON_INGOT),
                List.of(new ItemStack(Items.COBBLESTONE, 3)));
        java.lang.reflect.Method max = WorkConsoleBlockEntity.class
                .getDeclaredMethod("maxCrafts", RecipeData.class, int.class, long.class);
        max.setAccessible(true);
        int slots = 5;
        // The receiver is null, so this only works while maxCrafts stays static; otherwise invoke
        // throws.
        long k = (long) max.invoke(null, recipe, slots, 10_000L);
        // n回分を運ぶ途中（d回作った時点）で材料・完成品・副産物が占める枠数の最大
        java.util.function.LongUnaryOperator peak = n -> {
            long worst = 0;
            for (long d = 0; d <= n; d++) {
                // Cells are counted by rounding up to 64 per stack: n - d inputs left, d ingots
                // and 3d cobblestone made. For example, n = 64 and d = 43 give 1 + 1 + 3 = 5
                // cells, so the peak can come before the last craft.
                worst = Math.max(worst, (n - d + 63) / 64 + (d + 63) / 64 + (3 * d + 63) / 64);
            }
            return worst;
        };
        helper.assertTrue(k > 0 && peak.applyAsLong(k) <= slots,
                "選んだ回数で途中にあふれる: " + k + " 回で " + peak.applyAsLong(k));
        // One more craft must overflow somewhere along the way, which proves k is the largest
        // count that fits and not just a safe one.
        helper.assertTrue(peak.applyAsLong(k + 1) > slots,
                "枠を使い切っていない（あと1回作れる）: " + k);
        helper.succeed();
    }

    /**
     * 採掘の作業で、持ち物がいっぱいでも足元に何も落とさないこと。
     */
    @GameTest(template = "empty", timeoutTicks = 3_600)
    public static void miningNeverDropsWhenFull(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        for (int x = 0; x <= 1; x++) {
            helper.setBlock(new BlockPos(x, 2, 5), Blocks.GRANITE);
            helper.setBlock(new BlockPos(x, 1, 5), Blocks.STONE);
        }
        ProcedureStep step = new ProcedureStep(2, helper.absolutePos(new BlockPos(0, 1, 5)),
                helper.absolutePos(new BlockPos(1, 2, 5)), ItemStack.EMPTY);
        ItemStack card = new ItemStack(item("procedure_card"));
        RecipeData.procedure(List.of(step), new ItemStack(Items.COBBLESTONE)).write(card, level.registryAccess());
        ((RecipeRackBlockEntity) helper.getBlockEntity(RACK)).items().setStackInSlot(19, card);

        BladeAndroid a = worker(helper, true);
        // Slots 5 to 8 get full stacks, so mined blocks have no free room.
        for (int i = 0; i < 4; i++) {
            a.inventory().setItem(5 + i, new ItemStack(Items.DIRT, 64)); // 持ち物を先に土で埋めておく
        }
        net.minecraft.network.chat.Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.COBBLESTONE), 2L,
                List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        boolean[] dropped = {false};
        // With |= the flag stays set once any item entity has appeared within 10 blocks, even if
        // it is later picked up.
        helper.onEachTick(() -> dropped[0] |= !level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(10)).isEmpty());
        helper.succeedWhen(() -> {
            helper.assertFalse(dropped[0], "持ち物からあふれた物が足元に落ちた");
            // The count must match the 2 ordered, so nothing was lost to a full inventory.
            helper.assertTrue(delivered(helper, Items.COBBLESTONE) == 2, "丸石が2つ届かない");
            a.discard();
        });
    }

    /**
     * 処理加工の途中で充電が切れたら炉への投入をやめ、未投入の材料を持ち物に残すこと。
     */
    @GameTest(template = "empty")
    public static void processingStopsWhenChargeRunsOut(
            net.minecraft.gametest.framework.GameTestHelper helper) throws Exception {
        io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE);

        BladeAndroid a = worker(helper, false);
        // AI is off, so only the process calls below advance the work.
        a.setNoAi(true);
        CompoundTag saved = a.saveWithoutId(new CompoundTag());
        saved.putInt("charge", 10); // 処理1回分だけは動ける量しか充電を残さない
        a.load(saved);
        a.addToCarry(new ItemStack(Items.RAW_IRON, 3));

        List<ItemStack> grid = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(0, new ItemStack(Items.RAW_IRON));
        RecipeData recipe = new RecipeData("processing", grid, new ItemStack(Items.IRON_INGOT), List.of());
        WorkJob.Batch batch = new WorkJob.Batch(0, 3L, helper.absolutePos(furnacePos), recipe);
        WorkJob job = new WorkJob(WorkJob.Type.CRAFT, 0, 1, 0L, List.of(), List.of(batch), true);

        // 作業ゴールの process を直接呼んで、加工だけを1回ずつ進める
        Class<?> goalType = Class.forName("io.github.zensavan.singulo.android.AndroidWorkGoal");
        java.lang.reflect.Constructor<?> constructor = goalType.getDeclaredConstructor(RuinAndroid.class);
        constructor.setAccessible(true);
        Object goal = constructor.newInstance(a);
        java.lang.reflect.Method process = goalType.getDeclaredMethod("process",
                ServerLevel.class, WorkConsoleBlockEntity.class, WorkJob.class, WorkJob.Batch.class);
        process.setAccessible(true);
        // Ten calls is far more than the three raw iron need. Any insert after the charge runs out
        // would show up in the furnace count.
        for (int i = 0; i < 10; i++) {
            process.invoke(goal, level, console, job, batch);
        }

        net.minecraft.world.level.block.entity.FurnaceBlockEntity furnace;
        furnace = (net.minecraft.world.level.block.entity.FurnaceBlockEntity)
                helper.getBlockEntity(furnacePos);
        // 3 carried minus 1 inserted leaves 2, checked below.
        helper.assertTrue(furnace.getItem(0).getCount() == 1, "充電切れのあとも投入を続けた");
        helper.assertTrue(a.charge() == 0 && !a.active(), "充電切れで止まらない");
        int raw = 0;
        for (int slot : a.carrySlots()) {
            if (a.inventory().getItem(slot).is(Items.RAW_IRON)) {
                raw += a.inventory().getItem(slot).getCount();
            }
        }
        helper.assertTrue(raw == 2, "未投入の原鉄が残らない");
        a.discard();
        helper.succeed();
    }

    /**
     * 工房での作業中にロードし直しても、進めた分から続きが進むこと。
     */
    @GameTest(template = "empty", timeoutTicks = 2_400)
    public static void androidResumesCraftAfterReload(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 1);
        BladeAndroid a = worker(helper, false);
        net.minecraft.network.chat.Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.STICK), 8L,
                List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない");

        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(a.saveWorkState().getLong("crafted") > 0L,
                        "一部製作済みになるのを待つ"))
                .thenExecute(() -> {
                    // ロードし直しを再現する: アンドロイドの状態と工房を保存して読み直す
                    net.minecraft.nbt.CompoundTag saved = a.saveWithoutId(new net.minecraft.nbt.CompoundTag());
                    net.minecraft.nbt.CompoundTag controller =
                            console.saveWithFullMetadata(helper.getLevel().registryAccess());
                    console.loadWithComponents(controller, helper.getLevel().registryAccess());
                    a.load(saved);
                })
                .thenWaitUntil(() -> {
                    // Exactly 8 means the crafted count survived the reload without making extra
                    // or too few sticks.
                    helper.assertTrue(delivered(helper, Items.STICK) == 8, "再読込後に棒8本が届かない");
                    helper.assertTrue(console.orders().isEmpty(), "再読込後に注文が終わらない");
                })
                .thenExecute(a::discard)
                .thenSucceed();
    }

    /**
     * 作業を別の機体に移しても、個人用の枠が作業用の枠に混ざらず、
     * 積み荷と流体が引き継がれること。
     */
    @GameTest(template = "empty")
    public static void transferredWorkKeepsPersonalSlotsAndFluids(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(level);
        a.inventory().setItem(5, new ItemStack(Items.EMERALD)); // 個人の持ち物
        a.inventory().setItem(35, new ItemStack(item("android_tank_upgrade")));
        a.assignWork(helper.absolutePos(CONSOLE), 1);
        a.addToCarry(new ItemStack(Items.OAK_PLANKS, 4));
        FluidStack water = new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1_000);
        a.fillTanks(water, false);

        CompoundTag work = a.saveWorkState();
        BladeAndroid b = SinguloEntities.BLADE_ANDROID.get().create(level);
        // 持ち物を枠ごとそのまま写す
        for (int i = 0; i < 39; i++) {
            b.inventory().setItem(i, a.inventory().getItem(i).copy());
        }
        b.assignWork(helper.absolutePos(CONSOLE), 1);
        b.restoreWorkState(work); // 持ち物を写した後で作業の状態を入れる

        boolean personalExcluded = true;
        boolean cargoIncluded = false;
        for (int slot : b.carrySlots()) {
            // Slot 5 holds the personal emerald. It must never appear among the carry slots after
            // the transfer.
            personalExcluded &= slot != 5;
            cargoIncluded |= b.inventory().getItem(slot).is(Items.OAK_PLANKS);
        }
        helper.assertTrue(personalExcluded && cargoIncluded, "転送後に持ち主の物と作業用の物が混ざった");
        helper.assertTrue(b.tankAmount(water) == 1_000, "転送後に流体を失った");
        a.discard();
        b.discard();
        helper.succeed();
    }

    /**
     * 処理加工で材料の一部しか入らなかったとき、入れた分を覚えておき、
     * 作業状態を保存し直しても残りの材料だけを入れ、充電は1回分だけ使うこと。
     */
    @GameTest(template = "empty")
    public static void processingRemembersPartialInputs(GameTestHelper helper) throws Exception {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.inventory().setItem(5, new ItemStack(Items.OAK_LOG));
        a.inventory().setItem(6, new ItemStack(Items.COBBLESTONE));
        List<ItemStack> grid = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(0, new ItemStack(Items.OAK_LOG));
        grid.set(1, new ItemStack(Items.COBBLESTONE));
        RecipeData recipe = new RecipeData("processing", grid, new ItemStack(Items.STICK), List.of());
        net.neoforged.neoforge.items.ItemStackHandler handler = new net.neoforged.neoforge.items.ItemStackHandler(1);
        java.lang.reflect.Field goalField = RuinAndroid.class.getDeclaredField("workGoal");
        goalField.setAccessible(true);
        Object goal = goalField.get(a);
        java.lang.reflect.Method insert = goal.getClass().getDeclaredMethod("insertOnce",
                java.util.function.Function.class, java.util.function.Function.class, RecipeData.class);
        // The handler has one slot, so only the first ingredient fits and insertOnce reports a
        // partial insert.
        java.util.function.Function<ItemStack, Object> toHandler = stack -> handler;
        java.util.function.Function<ItemStack, Object> noFluid = stack -> null;
        insert.setAccessible(true);
        int initialCharge = a.charge();

        helper.assertFalse((Boolean) insert.invoke(goal, toHandler, noFluid, recipe),
                "2種類とも入ったことになった");
        helper.assertTrue(handler.getStackInSlot(0).is(Items.OAK_LOG), "最初の材料が入らない");
        helper.assertTrue(a.inventory().getItem(6).getCount() == 1, "未投入の材料を失った");
        // The slot is emptied so the second insert has room for the cobblestone.
        handler.extractItem(0, 64, false);

        // ロードし直しを挟んで、未投入の材料だけから再開できること
        net.minecraft.nbt.CompoundTag checkpoint = a.saveWorkState();
        a.restoreWorkState(checkpoint);
        helper.assertTrue((Boolean) insert.invoke(goal, toHandler, noFluid, recipe),
                "未投入の材料から再開できない");
        helper.assertTrue(handler.getStackInSlot(0).is(Items.COBBLESTONE), "最初の材料を再投入した");
        helper.assertTrue(a.carryEmpty(), "材料が持ち物に残った");
        // One processing run costs 10 charge. The partial insert and the resumed insert together
        // must spend it once.
        helper.assertTrue(a.charge() == initialCharge - 10, "1回分の加工で充電を二重に使った");
        a.discard();
        helper.succeed();
    }

}
