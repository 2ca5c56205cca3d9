package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {

    /**
     * These positions are relative to the test structure. No test places a chest or rack at CHEST
     * or RACK itself, so the casts at those positions depend on workshop having put the blocks
     * there.
     */
    private static final BlockPos CHEST = new BlockPos(1, 1, 1);
    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    private static final BlockPos RACK = new BlockPos(4, 1, 0);

    /**
     * 20 * 120 = 2400 ticks, which is 120 seconds at 20 ticks per second.
     */
    @GameTest(template = "empty", timeoutTicks = 20 * 120)
    public static void androidSmeltsInFurnace(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE);
        var furnace = (FurnaceBlockEntity) helper.getBlockEntity(furnacePos);
        // Slot 1 is the furnace fuel slot. 4 coal is more than enough to smelt 2 raw iron.
        furnace.setItem(1, new ItemStack(Items.COAL, 4));
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));

        // かまどの場所カード
        ItemStack loc = new ItemStack(item("work_location_card"));
        // Cards store world positions, so the relative furnace position is converted with
        // absolutePos. DELIVERY is passed the same way to start.
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        // レシピ: 生鉄 → 鉄インゴット
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        new RecipeData("processing", in, new ItemStack(Items.IRON_INGOT), List.of())
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Component error = console.start(
                player, new ItemStack(Items.IRON_INGOT), 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        // The message is built even when the assertion passes, so getString is guarded to avoid a
        // NullPointerException on an accepted order.
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        // The lambda runs every tick and retries while an assertion throws. discard is reached
        // only once every assertion has passed, which removes the android after the test.
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.IRON_INGOT) == 2, "鉄インゴットが2つ届かない");
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            android.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 20 * 120)
    public static void androidFillsFuel(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE); // 燃料は空
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));
        chest.setItem(2, new ItemStack(Items.COAL, 5));

        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        RecipeData.processing(in, new ItemStack(Items.IRON_INGOT), List.of(), new ItemStack(Items.COAL),
                        RecipeData.DEFAULT_FACES | (1 << 9)) // 燃料を満タンまで入れる
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);
        Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.IRON_INGOT), 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.IRON_INGOT) == 2, "鉄インゴットが2つ届かない");
            int coal = 0;
            for (int i = 0; i < chest.getContainerSize(); i++) {
                coal += chest.getItem(i).is(Items.COAL) ? chest.getItem(i).getCount() : 0;
            }
            helper.assertTrue(coal == 0, "満タンなのに石炭を全部持ってこない（残り " + coal + "）");
            android.discard();
        });
    }

    /**
     * 20 * 150 = 3000 ticks. This test and androidWorksWhileFurnaceSmelts share the
     * android_multitask batch, and both call workshop with 2.
     */
    @GameTest(template = "empty", batch = "android_multitask", timeoutTicks = 20 * 150)
    public static void androidOrdersMissingFuel(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        // The oak planks named as fuel are not stocked in the chest, so meeting the fuel
        // requirement needs a separate planks order, which is what 140 watches for.
        helper.setBlock(furnacePos, Blocks.FURNACE); // 燃料の指定はあるが中身は空
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));

        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        RecipeData.processing(in, new ItemStack(Items.IRON_INGOT), List.of(), new ItemStack(Items.OAK_PLANKS, 2))
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);
        Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.IRON_INGOT), 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        boolean[] fuelOrdered = {false};
        // The fuel order may be created and finished between success checks, so each tick latches
        // the flag, and once true it stays true. The one-element array lets the lambda update it.
        helper.onEachTick(() -> fuelOrdered[0] |= console.orders().stream().anyMatch(o -> o.target.is(Items.OAK_PLANKS)));
        helper.succeedWhen(() -> {
            helper.assertTrue(fuelOrdered[0], "燃料（板材）を作る注文を出さない");
            helper.assertTrue(delivered(helper, Items.IRON_INGOT) == 2, "燃料を作って、鉄インゴットを2つ届けない");
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            android.discard();
        });
    }

    /** 入れる面が間違っているレシピの注文は断られる。 */
    @GameTest(template = "empty")
    public static void wrongInputFaceIsRefused(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE);
        var furnace = (FurnaceBlockEntity) helper.getBlockEntity(furnacePos);
        // Fuel is already present, so a refusal here can only come from the faces and not from
        // missing fuel.
        furnace.setItem(1, new ItemStack(Items.OAK_LOG, 4)); // 燃料は入っている
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));

        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        // Direction.DOWN has data value 0. Both of the first two face arguments are set to it,
        // which is the mistake this test expects the console to reject.
        int down = Direction.DOWN.get3DDataValue();
        ItemStack card = new ItemStack(item("recipe_card"));
        RecipeData.processing(in, new ItemStack(Items.IRON_INGOT), List.of(), ItemStack.EMPTY,
                        RecipeData.faces(down, down, 7))
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);
        Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.IRON_INGOT), 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        // The check fails on a null error, on non-translatable contents, or on any other key. The
        // message prints the component as is, so it may read "null".
        helper.assertTrue(error != null
                        && error.getContents() instanceof TranslatableContents t
                        && t.getKey().equals("gui.singulo.work_console.error.wrong_face"),
                "入れる面の間違いを断らない: " + error);
        android.discard();
        // The order is rejected inside start, so the test can succeed at once without waiting on
        // any ticks.
        helper.succeed();
    }

    /** かまどが焼いているあいだも、アンドロイドは別の注文（棒）を進める。 */
    @GameTest(template = "empty", batch = "android_multitask", timeoutTicks = 20 * 150)
    public static void androidWorksWhileFurnaceSmelts(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE);
        var furnace = (FurnaceBlockEntity) helper.getBlockEntity(furnacePos);
        furnace.setItem(1, new ItemStack(Items.COAL, 4));
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 4));

        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        new RecipeData("processing", in, new ItemStack(Items.IRON_INGOT), List.of())
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Component error = console.start(player, new ItemStack(Items.IRON_INGOT), 4L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "鉄インゴットを注文できない: " + (error == null ? "" : error.getString()));
        // 2つ目の注文: 棒
        error = console.start(player, new ItemStack(Items.STICK), 8L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "作業中のアンドロイドに、2つ目の注文を受け持たせられない: " + (error == null ? "" : error.getString()));

        // 棒が全部届いた時点の鉄インゴットの数を記録する
        int[] ingotsWhenSticksDone = {-1};
        helper.onEachTick(() -> {
            if (ingotsWhenSticksDone[0] < 0 && delivered(helper, Items.STICK) >= 8) {
                ingotsWhenSticksDone[0] = delivered(helper, Items.IRON_INGOT);
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.IRON_INGOT) == 4, "鉄インゴットが4つ届かない");
            helper.assertTrue(delivered(helper, Items.STICK) == 8, "棒が8本届かない");
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            // 棒が出来上がったとき、鉄インゴットはまだ全部は届いていないはず。
            helper.assertTrue(ingotsWhenSticksDone[0] >= 0 && ingotsWhenSticksDone[0] < 4,
                    "かまどを待っているあいだに棒を作らなかった（棒が届いたときの鉄インゴット: "
                    + ingotsWhenSticksDone[0] + "）");
            // After both orders are done, the android must no longer report that it is working.
            helper.assertFalse(android.isWorking(), "注文が終わっても作業中のまま");
            android.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 20 * 120)
    public static void androidCraftsWithVariants(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        // 在庫は白樺の板材だけ
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        // The 2 birch planks are exactly what the two plank slots need for one craft of 4 sticks,
        // so any shortfall in tag matching leaves the order unfilled.
        chest.setItem(1, new ItemStack(Items.BIRCH_PLANKS, 2));

        // 作業台レシピ: 左上と左中にオークの板材 → 棒4本。どちらも板材タグで代用できる。
        List<ItemStack> sticks = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        sticks.set(0, new ItemStack(Items.OAK_PLANKS));
        // Index 3 is the left-middle slot in row-major order, matching the comment above.
        sticks.set(3, new ItemStack(Items.OAK_PLANKS));
        String planks = ItemCount.key(Ingredient.of(ItemTags.PLANKS));
        // Entries are aligned with the grid, and "" marks a slot with no alternative. Only slots 0
        // and 3 accept the planks tag.
        List<String> alts = new ArrayList<>(Collections.nCopies(9, ""));
        alts.set(0, planks);
        alts.set(3, planks);
        ItemStack card = new ItemStack(item("recipe_card"));
        RecipeData.crafting(sticks, new ItemStack(Items.STICK, 4), alts).write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(2, card);

        BladeAndroid android = worker(helper, false);
        Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.STICK), 4L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "白樺の板材で棒を注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.STICK) == 4, "棒が4本届かない");
            android.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 20 * 120)
    public static void androidFetchesFuel(GameTestHelper helper) {
        // かまどの燃料は空
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE);
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));
        chest.setItem(2, new ItemStack(Items.COAL, 2)); // 石炭はここに在庫される
        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);

        // 精錬レシピ: 燃料は石炭
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        // Here the coal is only named as fuel, without the fill-to-full bit used at 94, so
        // fetching as much as the smelts need is enough for success.
        RecipeData.processing(in, new ItemStack(Items.IRON_INGOT), List.of(), new ItemStack(Items.COAL))
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);
        Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.IRON_INGOT), 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        // 燃料（石炭）を取ってきて鉄インゴットを2つ作り、届ける。
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.IRON_INGOT) == 2, "燃料を取ってきて鉄インゴットを2つ届けない");
            android.discard();
        });
    }

    /** 手順カードの採掘は、採掘アップグレードのあるアンドロイドだけが受けられる。 */
    @GameTest(template = "empty", timeoutTicks = 20 * 120)
    public static void androidMinesWithProcedure(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        // 採掘範囲: (0,1,5)〜(1,1,5)。石を2つ置く。
        BlockPos from = new BlockPos(0, 1, 5);
        BlockPos to = new BlockPos(1, 1, 5);
        helper.setBlock(from, Blocks.STONE);
        helper.setBlock(to, Blocks.STONE);

        // 手順カード: この範囲を掘る
        ProcedureStep step =
                new ProcedureStep(2, helper.absolutePos(from), helper.absolutePos(to), ItemStack.EMPTY);
        ItemStack card = new ItemStack(item("procedure_card"));
        RecipeData.procedure(List.of(step), new ItemStack(Items.COBBLESTONE)).write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(19, card);

        // 採掘アップグレードなしでは受けられない。
        BladeAndroid plain = worker(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        ItemStack cobble = new ItemStack(Items.COBBLESTONE);
        // A non-null result from start means the order was refused. The plain android is discarded
        // before the upgraded one is made, so only one android is present afterwards.
        helper.assertTrue(console.start(player, cobble, 2L, List.of(plain.getUUID()), helper.absolutePos(DELIVERY)) != null,
                "採掘アップグレードなしで採掘の注文ができた");
        plain.discard();

        // 採掘アップグレードありなら受け付け、石を掘って丸石を2つ届ける。
        BladeAndroid android = worker(helper, true);
        Component error = console.start(player, cobble, 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.COBBLESTONE) == 2, "丸石が2つ届かない");
            // Both positions must be air as well as having 2 cobblestone delivered. This shows the
            // cobblestone came from mining the range, since each stone block drops one
            // cobblestone.
            helper.assertTrue(level.getBlockState(helper.absolutePos(from)).isAir()
                    && level.getBlockState(helper.absolutePos(to)).isAir(), "範囲の石が掘られていない");
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            android.discard();
        });
    }
}
