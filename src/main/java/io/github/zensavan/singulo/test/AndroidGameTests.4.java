package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.android.AndroidMenu;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.AndroidWorkbenchBlockEntity;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLinkedBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, template "empty" is looked up as is, not under the class name.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {

    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    /** バックパックの段ごとに運べる枠が増える。 */
    @GameTest(template = "empty")
    public static void backpackTiersSetCapacity(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        String[] tiers = {"android_backpack_upgrade", "android_reinforced_backpack_upgrade", "android_large_backpack_upgrade"};
        // Extra carry space for each tier, in the same order as the tiers; the base is 5, so 17,
        // 23 and 29.
        int[] slots = {12, 18, 24};
        helper.assertTrue(a.carryCapacity() == 5, "バックパックなしで持ち物が5でない: " + a.carryCapacity());
        for (int i = 0; i < tiers.length; i++) {
            a.inventory().setItem(3, new ItemStack(item(tiers[i])));
            helper.assertTrue(a.carryCapacity() == 5 + slots[i],
                    tiers[i] + " の運べる欄が違う: " + a.carryCapacity());
        }
        // ティアより後ろの枠は作業に使わず、そこにある物も残す
        a.inventory().setItem(3, new ItemStack(item(tiers[0])));
        // Slot 30 keeps this cobblestone for the menu checks below, which rely on it still being
        // there.
        a.inventory().setItem(30, new ItemStack(Items.COBBLESTONE, 5));
        for (int slot : a.carrySlots()) {
            helper.assertTrue(slot != 30, "ティアより後ろの枠を作業に使う");
        }
        helper.assertTrue(a.inventory().getItem(30).getCount() == 5, "ティアより後ろの枠の物が消えた");

        // メニューからも同じ決まりを守る。ティアより後ろの枠には入れられず、
        // 中身が収まらないバックパックへは付け替えられない
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AndroidMenu menu = new AndroidMenu(1, player.getInventory(), a);
        net.minecraft.world.inventory.Slot backpack = menu.slots.stream()
                .filter(s -> s.container == a.inventory() && s.getContainerSlot() == 3)
                .findFirst().orElseThrow();
        net.minecraft.world.inventory.Slot packSlot = menu.slots.stream()
                .filter(s -> s.container == a.inventory() && s.getContainerSlot() == 24)
                .findFirst().orElseThrow();
        // Slot 24 lies beyond what the first-tier pack opens up, so it must accept nothing.
        helper.assertFalse(packSlot.mayPlace(new ItemStack(Items.DIRT)), "12枠のバックパックで15枠目に入れられる");
        // The pickup checks get only the player, so the menu holding the carried stack is attached
        // to the player first.
        player.containerMenu = menu;
        menu.setCarried(new ItemStack(item(tiers[1])));
        // The cobblestone in slot 30 would fall outside the reinforced pack, so the swap must be
        // refused.
        helper.assertFalse(backpack.mayPickup(player), "中身（21枠目）が入らない強化バックパックへ付け替えられる");
        menu.setCarried(new ItemStack(item(tiers[2])));
        helper.assertTrue(backpack.mayPickup(player), "中身が収まる大型バックパックへ付け替えられない");
        // An empty carried stack means taking the pack off, refused while slot 30 is occupied.
        menu.setCarried(ItemStack.EMPTY);
        helper.assertFalse(backpack.mayPickup(player), "中身があるのにバックパックを外せる");

        a.discard();
        helper.succeed();
    }

    /** 中身はスロット番号へ収まる。ついでに昔の名前の保存も読める */
    @GameTest(template = "empty")
    public static void androidInventoryKeepsSlots(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        a.inventory().setItem(1, new ItemStack(item("android_armor_plate")));
        a.inventory().setItem(3, new ItemStack(item("android_backpack_upgrade")));
        a.inventory().setItem(17, new ItemStack(Items.COBBLESTONE, 12));
        CompoundTag tag = a.saveWithoutId(new CompoundTag());
        BladeAndroid b = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        b.load(tag);
        helper.assertTrue(RuinAndroid.isArmorPlate(b.inventory().getItem(1)), "装甲板の場所がずれた");
        // Slot 0 must stay empty, which shows the plate did not shift down a slot on load.
        helper.assertTrue(b.inventory().getItem(0).isEmpty(), "修理キットの場所に物が入った");
        helper.assertTrue(b.inventory().getItem(17).getCount() == 12 && b.hasBackpack(), "バックパックの中身の場所がずれた");

        // 古い形式の保存（"inventory" のリスト）から読み込む
        CompoundTag legacy = a.saveWithoutId(new CompoundTag());
        legacy.remove("items");
        ListTag list = new ListTag();
        // This entry carries no slot number, yet the plate is expected back in slot 1.
        list.add(new ItemStack(item("android_armor_plate")).save(helper.getLevel().registryAccess()));
        legacy.put("inventory", list);
        BladeAndroid c = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        c.load(legacy);
        helper.assertTrue(RuinAndroid.isArmorPlate(c.inventory().getItem(1)), "古い保存の装甲板が装甲板の場所に戻らない");
        a.discard();
        b.discard();
        c.discard();
        helper.succeed();
    }

    private static final BlockPos CONSOLE = new BlockPos(0, 1, 0);
    private static final BlockPos SUPPLY = new BlockPos(1, 1, 0);
    private static final BlockPos CHEST = new BlockPos(1, 1, 1);
    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    private static final BlockPos RACK = new BlockPos(4, 1, 0);
    private static final BlockPos TABLE = new BlockPos(4, 1, 3);

    private static ItemStack recipeCard(GameTestHelper helper, java.util.List<ItemStack> grid, ItemStack output) {
        ItemStack card = new ItemStack(item("recipe_card"));
        new RecipeData(grid, output).write(card, helper.getLevel().registryAccess());
        return card;
    }

    /**
     * Builds a linked workshop whose chest slot 0 holds the given number of oak logs, with plank
     * and stick recipes on the rack.
     */
    private static WorkConsoleBlockEntity workshop(GameTestHelper helper, int logs) {
        ServerLevel level = helper.getLevel();
        helper.setBlock(CONSOLE, SinguloBlocks.ANDROID_WORK_CONSOLE.get());
        helper.setBlock(SUPPLY, SinguloBlocks.ANDROID_SUPPLY_PORT.get());
        helper.setBlock(CHEST, Blocks.CHEST);
        helper.setBlock(DELIVERY, SinguloBlocks.ANDROID_DELIVERY_PORT.get());
        helper.setBlock(RACK, SinguloBlocks.ANDROID_RECIPE_RACK.get());
        helper.setBlock(TABLE, Blocks.CRAFTING_TABLE);
        ((ChestBlockEntity) helper.getBlockEntity(CHEST)).setItem(0, new ItemStack(Items.OAK_LOG, logs));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        ItemStack link = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(link, level, helper.absolutePos(CONSOLE), SinguloBlocks.ANDROID_WORK_CONSOLE.get());
        // Using the console's location card on each of these links it to the console; the table
        // gets its own card in rack slot 0.
        for (BlockPos p : java.util.List.of(SUPPLY, DELIVERY, RACK)) {
            ((WorkLinkedBlockEntity) helper.getBlockEntity(p)).useItem(player, link, InteractionHand.MAIN_HAND);
        }
        ItemStack table = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(table, level, helper.absolutePos(TABLE), Blocks.CRAFTING_TABLE);
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        java.util.List<ItemStack> planks = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        planks.set(0, new ItemStack(Items.OAK_LOG));
        java.util.List<ItemStack> sticks = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        sticks.set(0, new ItemStack(Items.OAK_PLANKS));
        sticks.set(3, new ItemStack(Items.OAK_PLANKS));
        // Rack layout: slot 0 is the place to craft, slots 1 and 2 are the plank and stick
        // recipes; tests put the fence recipe in slot 3.
        rack.items().setStackInSlot(0, table);
        rack.items().setStackInSlot(1, recipeCard(helper, planks, new ItemStack(Items.OAK_PLANKS, 4)));
        rack.items().setStackInSlot(2, recipeCard(helper, sticks, new ItemStack(Items.STICK, 4)));
        return (WorkConsoleBlockEntity) helper.getBlockEntity(CONSOLE);
    }

    /** フェンス50個の注文で、地面へ落ちる物が一つもないこと。 */
    @GameTest(template = "empty", timeoutTicks = 6000)
    public static void fiftyFencesNeverDrop(GameTestHelper helper) {
        fiftyFences(helper, false, false);
    }

    @GameTest(template = "empty", timeoutTicks = 6000)
    public static void fiftyFencesWithVariantsNeverDrop(GameTestHelper helper) {
        fiftyFences(helper, true, false);
    }

    /** バックパックを付けた作業者でも同じく落とさないこと。 */
    @GameTest(template = "empty", timeoutTicks = 6000)
    public static void fiftyFencesWithBackpackNeverDrop(GameTestHelper helper) {
        fiftyFences(helper, true, true);
    }

    private static void fiftyFences(GameTestHelper helper, boolean variants, boolean backpack) {
        // Twenty-two logs are exactly enough: 50 fences need 17 crafts, so 68 planks and 34
        // sticks; 34 sticks need 9 crafts, so 18 more planks; 86 planks need 22 logs.
        WorkConsoleBlockEntity console = workshop(helper, 22);
        if (variants) {
            // 棒のレシピで板材をタグ指定の代替にする
            java.util.List<ItemStack> sticks = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
            sticks.set(0, new ItemStack(Items.OAK_PLANKS));
            sticks.set(3, new ItemStack(Items.OAK_PLANKS));
            // One alternative per grid cell; only cells 0 and 3, the two planks, accept any item
            // in the planks tag.
            java.util.List<String> alts = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ""));
            alts.set(0, "{\"tag\":\"minecraft:planks\"}");
            alts.set(3, "{\"tag\":\"minecraft:planks\"}");
            ItemStack card = new ItemStack(item("recipe_card"));
            RecipeData.crafting(sticks, new ItemStack(Items.STICK, 4), alts).write(card, helper.getLevel().registryAccess());
            RecipeRackBlockEntity r = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
            r.items().setStackInSlot(2, card);
        }
        ServerLevel level = helper.getLevel();
        java.util.List<ItemStack> fence = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        for (int i : new int[]{0, 2, 3, 5}) fence.set(i, new ItemStack(Items.OAK_PLANKS));
        fence.set(1, new ItemStack(Items.STICK));
        fence.set(4, new ItemStack(Items.STICK));
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(3, recipeCard(helper, fence, new ItemStack(Items.OAK_FENCE, 3)));
        BladeAndroid a = worker(helper, false);
        // The pack goes in before the order starts, so the worker has the larger carry space from
        // the beginning.
        if (backpack) a.inventory().setItem(3, new ItemStack(item("android_backpack_upgrade")));
        Component error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(Items.OAK_FENCE),
                50L, java.util.List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        // 周りに落ちたアイテムは数えてから消す
        java.util.Map<String, Integer> dropped = new java.util.TreeMap<>();
        // Each drop is counted by name and then removed, so the same entity is never counted on a
        // later tick.
        helper.onEachTick(() -> {
            for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(12))) {
                dropped.merge(e.getItem().getHoverName().getString(), e.getItem().getCount(), Integer::sum);
                e.discard();
            }
        });

        // The checks rerun each tick until they all pass, so a single drop keeps failing until the
        // timeout. The worker is discarded only on success.
        helper.succeedWhen(() -> {
            helper.assertTrue(dropped.isEmpty(), "地面に落とした: " + dropped);
            // At least, not exactly, 50: the 17th fence craft makes 3, so 51 fences arrive.
            helper.assertTrue(delivered(helper, Items.OAK_FENCE) >= 50, "フェンスが50個届かない: " + delivered(helper, Items.OAK_FENCE));
            a.discard();
        });
    }

    /** 棒8本の注文で、運び物の枠を塞いだ作業者を組ませる。溢れた分は作業台の預かり箱へ
     *  逃がし、最後まで作り切れることを確かめる。 */
    @GameTest(template = "empty", timeoutTicks = 3600)
    public static void workbenchBufferCatchesOverflow(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        ServerLevel level = helper.getLevel();
        // Replaces the crafting table set by the workshop helper; rack slot 0 must then point at
        // the new block.
        helper.setBlock(TABLE, io.github.zensavan.singulo.registry.SinguloBlocks.ANDROID_WORKBENCH.get());
        ItemStack bench = new ItemStack(item("work_location_card"));
        net.minecraft.world.level.block.Block benchBlock = io.github.zensavan.singulo.registry.SinguloBlocks.ANDROID_WORKBENCH.get();
        WorkLocationCardItem.record(bench, level, helper.absolutePos(TABLE), benchBlock);
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(0, bench);
        BladeAndroid a = worker(helper, false);
        Component error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(Items.STICK),
                8L, java.util.List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        AndroidWorkbenchBlockEntity wb = (AndroidWorkbenchBlockEntity) helper.getBlockEntity(TABLE);
        // One-element arrays let the tick lambda change these flags.
        boolean[] stuffed = {false};
        boolean[] used = {false};
        java.util.Map<String, Integer> dropped = new java.util.TreeMap<>();
        helper.onEachTick(() -> {
            // 状態8になったら、空いている運び枠を一度だけ土で塞ぐ
            if (!stuffed[0] && a.state() == 8) {
                stuffed[0] = true;
                for (int slot : a.carrySlots()) {
                    if (a.inventory().getItem(slot).isEmpty()) {
                        a.inventory().setItem(slot, new ItemStack(Items.DIRT, 64));
                    }
                }
            }
            // Latched: the buffer must be empty again at the end, so this records whether it held
            // anything on any tick.
            used[0] |= !wb.bufferEmpty();
            for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(12))) {
                dropped.merge(e.getItem().getHoverName().getString(), e.getItem().getCount(), Integer::sum);
                e.discard();
            }
        });

        helper.succeedWhen(() -> {
            // The stuffed flag shows that state 8 was reached, so the carry slots really were
            // blocked.
            helper.assertTrue(stuffed[0] && used[0], "預かり箱を使っていない");
            helper.assertTrue(dropped.isEmpty(), "地面に落とした: " + dropped);
            // Eight sticks take two stick crafts, 4 planks and one log; the chest holds two logs.
            helper.assertTrue(delivered(helper, Items.STICK) == 8, "棒が8本届かない: " + delivered(helper, Items.STICK));
            helper.assertTrue(wb.bufferEmpty(), "預かり箱に物が残った");
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            a.discard();
        });
    }

    /** 預かり箱の中身は保存を越えて残り、右クリックで受け取れ、壊すと落ちる。 */
    @GameTest(template = "empty")
    public static void workbenchBufferIsKept(GameTestHelper helper) {
        helper.setBlock(TABLE, io.github.zensavan.singulo.registry.SinguloBlocks.ANDROID_WORKBENCH.get());
        AndroidWorkbenchBlockEntity wb = (AndroidWorkbenchBlockEntity) helper.getBlockEntity(TABLE);
        wb.buffer().insertItem(0, new ItemStack(Items.OAK_FENCE, 10), false);

        net.minecraft.nbt.CompoundTag tag = wb.saveWithoutMetadata(helper.getLevel().registryAccess());
        // A fresh entity loaded from the saved tag checks the round trip without touching the
        // placed block.
        AndroidWorkbenchBlockEntity copy = new AndroidWorkbenchBlockEntity(helper.absolutePos(TABLE), helper.getBlockState(TABLE));
        copy.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(copy.buffer().getStackInSlot(0).getCount() == 10, "保存すると預かり箱の物が消える");

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Opening the menu should hand all 10 fences to the player and leave the buffer empty.
        wb.openMenu(player);
        helper.assertTrue(wb.bufferEmpty() && player.getInventory().countItem(Items.OAK_FENCE) == 10,
                "右クリックで預かり箱の物を受け取れない");

        // 壊すと預かり箱の物も地面に出る
        wb.buffer().insertItem(0, new ItemStack(Items.STICK, 5), false);
        // The false flag drops none of the block's own loot, so the stick entity counted below can
        // only come from the buffer.
        helper.getLevel().destroyBlock(helper.absolutePos(TABLE), false);
        // The drop is counted two ticks later, not straight away.
        helper.runAtTickTime(2, () -> {
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                            new AABB(helper.absolutePos(TABLE)).inflate(2),
                            e -> e.getItem().is(Items.STICK)).size() == 1, "壊しても預かり箱の物が落ちない");
            helper.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void carryStacksSameItems(GameTestHelper helper) {
        BladeAndroid a = worker(helper, false);
        int[] slots = a.carrySlots();
        // Counts the carry slots that hold anything.
        java.util.function.Supplier<Integer> stacks = () -> {
            int n = 0;
            for (int slot : a.carrySlots()) {
                n += a.inventory().getItem(slot).isEmpty() ? 0 : 1;
            }
            return n;
        };

        // 板材を飛び飛びの枠に置く
        a.inventory().setItem(slots[0], new ItemStack(Items.OAK_PLANKS, 20));
        a.inventory().setItem(slots[2], new ItemStack(Items.OAK_PLANKS, 20));
        a.inventory().setItem(slots[4], new ItemStack(Items.OAK_PLANKS, 20));
        // The three 20-plank stacks should merge into one 60-plank slot while the fence takes
        // another, so 2 slots are filled.
        ItemStack rest = a.addToCarry(new ItemStack(Items.OAK_FENCE, 3));
        helper.assertTrue(rest.isEmpty() && stacks.get() == 2, "入れるときに同じ物がまとまらない: " + stacks.get() + " スロット");

        // 足した板材は2スタックにまとまる
        a.addToCarry(new ItemStack(Items.OAK_PLANKS, 50));
        helper.assertTrue(stacks.get() == 3, "板材が2スタックにまとまらない: " + stacks.get() + " スロット");

        // 取り出したあとも半端なスタックを残さない
        a.takeFromCarry(new ItemStack(Items.OAK_PLANKS), 60);
        helper.assertTrue(stacks.get() == 2, "使ったあとに半端なスタックが残る: " + stacks.get() + " スロット");
        a.discard();
        helper.succeed();
    }

}
