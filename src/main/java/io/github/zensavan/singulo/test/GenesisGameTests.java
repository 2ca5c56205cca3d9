/*
 * Tests the genesis core block entity in a live game-test world. Each test builds a core at a
 * fixed spot or loads one from a hand-made tag, drives it through its public methods and a
 * directly built menu, then asserts its stage, feed state, stored template and output. The last
 * two tests leave the block and check the mass-synthesis cost table. They then search every recipe
 * for a crafting route whose cost beats what the reactor returns for the same mass. One test swaps
 * a server config value and puts it back in a finally block.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.genesis.GenesisCoreBlockEntity;
import io.github.zensavan.singulo.genesis.GenesisCoreMenu;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 創世の核の実ワールドテスト。生成まわりは時間をまたぐのでタイムアウトで走る。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class GenesisGameTests {
    private static final String LARGE = "large";
    /**
     * Positions given to helper calls are relative to the test structure, so the core sits at the
     * same place in every test; absolutePos converts it where an API wants world coordinates.
     */
    private static final BlockPos CORE = new BlockPos(4, 1, 4);

    private GenesisGameTests() {
    }

    /** フレームと柱を定位置に置き、核を返す。missingPylon=trueなら柱を1本置かない。 */
    private static GenesisCoreBlockEntity build(GameTestHelper helper, boolean missingPylon) {
        // The core goes down first so the block entity read back at the end exists; the frame and
        // pylon blocks are placed at the core's own offset tables, so moving CORE moves the whole
        // structure with it.
        helper.setBlock(CORE, SinguloBlocks.GENESIS_CORE.get());
        for (BlockPos p : GenesisCoreBlockEntity.FRAMES) {
            helper.setBlock(CORE.offset(p), SinguloBlocks.SIMPLE.get("genesis_frame").get());
        }
        // Starting at index 1 skips only PYLONS[0], so missingPylon leaves exactly one pylon out;
        // with false every pylon is placed.
        for (int i = missingPylon ? 1 : 0; i < GenesisCoreBlockEntity.PYLONS.length; i++) {
            helper.setBlock(CORE.offset(GenesisCoreBlockEntity.PYLONS[i]), SinguloBlocks.SIMPLE.get("genesis_pylon").get());
        }
        // The cast assumes the block at CORE produces a GenesisCoreBlockEntity; the live object is
        // returned, so later assertions see its changes directly.
        return (GenesisCoreBlockEntity) helper.getBlockEntity(CORE);
    }

    /** 核を組むと揺籃になり、原初の種で種火が始まる。1 tick に受け取る電力は上限まで。 */
    @GameTest(template = LARGE, timeoutTicks = 120)
    public static void formsAndKindlesWithSeed(GameTestHelper helper) {
        GenesisCoreBlockEntity core = build(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // succeedWhen re-runs the lambda each tick until one run finishes without an assertion
        // failure or 120 ticks pass, so the first assertion holds the rest back until the core has
        // formed and reached stage 1.
        helper.succeedWhen(() -> {
            helper.assertTrue(core.formed() && core.stage() == 1, "形ができて揺籃になる");
            if (core.stage() == 1) { // 揺籃になったら種を使う
                ItemStack seed = new ItemStack(GenesisCoreBlockEntity.primordialSeed());
                helper.assertTrue(core.useItem(player, seed), "原初の種を使える");
                helper.assertTrue(core.stage() == 2, "種火が始まる");

                // 種火は電気を受け、1tickに受け取るのは上限まで
                long max = GenesisCoreBlockEntity.maxInput();
                // Both calls happen inside one lambda run, so within a single tick; with max =
                // 1000, offering 3000 returns 1000 and the following offer of 1000 returns 0.
                long first = core.energy().receiveLong(max * 3, false);
                long second = core.energy().receiveLong(max, false);
                helper.assertTrue(first == max && second == 0, "1 tick に受け取るのは上限まで: " + first + ", " + second);
            }
        });
    }

    /** 柱が1本欠けると形ができず、種を受け付けない。 */
    @GameTest(template = LARGE, timeoutTicks = 100)
    public static void missingPylonStaysUnformed(GameTestHelper helper) {
        GenesisCoreBlockEntity core = build(helper, true);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // A fixed 60-tick wait is used instead of polling because the expected state is the
        // unchanged one; polling would pass on the very first tick before formation could ever
        // run.
        helper.runAfterDelay(60, () -> {
            helper.assertFalse(core.formed(), "柱が欠けていると形ができない");
            helper.assertFalse(core.useItem(player, new ItemStack(GenesisCoreBlockEntity.primordialSeed())), "種を受け付けない");
            // Stage 0 is the state before forming; the failed seed use must not have moved it.
            helper.assertTrue(core.stage() == 0, "未形成のまま");
            helper.succeed();
        });
    }

    /** 赤石信号を当てると投入が止まり、外すと再開する。 */
    @GameTest(template = LARGE, timeoutTicks = 140)
    public static void redstoneStopsTheFeed(GameTestHelper helper) {
        GenesisCoreBlockEntity core = build(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The 50-tick delay gives the core time to form; if it has not, the seed assertion below
        // fails instead of the redstone checks.
        helper.runAfterDelay(50, () -> { // 形ができてから種を当てる
            helper.assertTrue(core.useItem(player, new ItemStack(GenesisCoreBlockEntity.primordialSeed())), "種火が始まる");

            // CORE.below() is relative, so the redstone block lands directly under the core and
            // powers it.
            helper.setBlock(CORE.below(), Blocks.REDSTONE_BLOCK); // 核の真下に赤石ブロックを置く
            // Two ticks let the block change reach the core before its feed flag is read.
            helper.runAfterDelay(2, () -> {
                helper.assertFalse(core.feeding(), "赤石信号で投入が止まる");
                // A large offer of 1,000,000 still returns 0, which shows the stop blocks intake
                // entirely rather than lowering the limit.
                helper.assertTrue(core.energy().receiveLong(1_000_000, false) == 0, "止めている間は受け取らない");

                // Replacing the redstone block with air removes the signal; the nested two-tick
                // wait again gives the core time to react.
                helper.setBlock(CORE.below(), Blocks.AIR); // 外すと再開する
                helper.runAfterDelay(2, () -> {
                    helper.assertTrue(core.feeding(), "信号を切ると再開する");
                    helper.succeed();
                });
            });
        });
    }

    /** 一時停止スイッチで投入を止め、取り出し枠から出力を引き取れる。 */
    @GameTest(template = LARGE, timeoutTicks = 140)
    public static void screenTogglesFeedAndHandsOutput(GameTestHelper helper) {
        GenesisCoreBlockEntity core = build(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        helper.runAfterDelay(50, () -> { // 形ができてから種を当てる
            helper.assertTrue(core.useItem(player, new ItemStack(GenesisCoreBlockEntity.primordialSeed())), "種火が始まる");
            // The menu is built directly with container id 0 and never opened for the player; it
            // is handed the core's own output and template containers, so clicks and slot moves
            // act on the core itself.
            GenesisCoreMenu menu = new GenesisCoreMenu(0, player.getInventory(),
                helper.absolutePos(CORE), core.outputContainer(), core.templateContainer());

            // Button 0 toggles the manual stop; pressing it a second time must restore feeding, so
            // the toggle is expected to flip rather than only set.
            menu.clickMenuButton(player, 0); // スイッチで投入を止める
            helper.assertTrue(core.manualStop() && !core.feeding(), "スイッチで投入が止まる");
            helper.assertTrue(core.energy().receiveLong(1_000_000, false) == 0, "止めている間は受け取らない");

            menu.clickMenuButton(player, 0); // もう一度で再開
            helper.assertTrue(!core.manualStop() && core.feeding(), "もう一度押すと再開する");

            // 出力枠は引き取り専用: 置けないが、シフトクリックで回収できる
            helper.assertFalse(menu.getSlot(0).mayPlace(new ItemStack(Items.DIAMOND)), "出来上がりスロットには入れられない");
            // The diamonds are written straight into the output container, bypassing the mayPlace
            // check just asserted; quick-moving menu slot 0 must then empty the core's output and
            // put all 5 into the player's inventory.
            core.outputContainer().setItem(0, new ItemStack(Items.DIAMOND, 5));
            menu.quickMoveStack(player, 0);
            helper.assertTrue(core.output().isEmpty(), "出来上がりが空になる");
            helper.assertTrue(player.getInventory().countItem(Items.DIAMOND) == 5, "インベントリに5個入る");
            helper.succeed();
        });
    }

    /** 完成した核は画面の枠で作る物を選べ、落とした核は置き直しても記憶が残る。 */
    @GameTest(template = LARGE, timeoutTicks = 100)
    public static void completedCoreRemembersAndPicksFromScreen(GameTestHelper helper) {
        GenesisCoreBlockEntity core = build(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // Registry access is needed both to build TagValueInput readers and, later, to apply the
        // dropped item's data.
        var registries = helper.getLevel().registryAccess();

        // 完成済みの核を用意し、作る物を登録できる状態にする
        var done = new net.minecraft.nbt.CompoundTag();
        // Stage 5 is the completed state this test needs; galaxy 12345 is a marker that must
        // survive the drop and replacement checked below.
        done.putInt("stage", 5);
        done.putLong("galaxy", 12345);
        // Loading a hand-built tag puts the core straight into the completed state without running
        // it through the earlier stages.
        core.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, registries, done));

        GenesisCoreMenu menu = new GenesisCoreMenu(0, player.getInventory(),
            helper.absolutePos(CORE), core.outputContainer(), core.templateContainer());

        // 持っている物を枠に置く: 持ち物がそのまま登録され、減らない
        ItemStack held = new ItemStack(Items.DIAMOND, 3);
        menu.setCarried(held);
        // Slot 1 is the template slot; a left-button pickup with diamonds in hand must register
        // diamonds as the template while the carried stack keeps all 3.
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        helper.assertTrue(core.template().is(Items.DIAMOND), "枠に置いた物が作る物になる");
        helper.assertTrue(menu.getCarried().getCount() == 3, "持っている物は減らない");

        // 素手でクリックすると作る物は外れる
        menu.setCarried(ItemStack.EMPTY);
        // Clicking with an empty hand clears the template instead of handing an item back.
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        helper.assertTrue(core.template().isEmpty(), "素手でクリックすると外れる");

        // 表にない物(岩盤)は置けない
        menu.setCarried(new ItemStack(Items.BEDROCK));
        // Bedrock has no entry in the synthesis table (see the cost test), so the template stays
        // empty.
        menu.clicked(1, 0, ContainerInput.PICKUP, player);
        helper.assertTrue(core.template().isEmpty(), "表にない物は置けない");

        // 記憶を持つ核を落として、別の場所へ置き直す
        core.chooseTemplate(player, new ItemStack(Items.EMERALD));
        // memoryItem receives a fresh core item and returns the stack that should carry the core's
        // state; remembersUniverse checks that it does.
        ItemStack drop = core.memoryItem(new ItemStack(SinguloBlocks.GENESIS_CORE.get()));
        helper.assertTrue(GenesisCoreBlockEntity.remembersUniverse(drop), "落とした核が記憶を宿す");

        // The old core is removed before a new one is placed at (1, 1, 1), so the only source of
        // stage, galaxy and template is the dropped item.
        helper.setBlock(CORE, Blocks.AIR);
        BlockPos other = new BlockPos(1, 1, 1);
        helper.setBlock(other, SinguloBlocks.GENESIS_CORE.get());
        // Applies the item's stored block entity data to the new block entity at its world
        // position, the same step used when a player places the item.
        BlockItem.updateCustomBlockEntityTag(helper.getLevel(), player, helper.absolutePos(other), drop);
        GenesisCoreBlockEntity moved = (GenesisCoreBlockEntity) helper.getBlockEntity(other);
        helper.assertTrue(moved.stage() == 5, "置き直しても完成のまま: " + moved.stage());
        helper.assertTrue(moved.galaxySeed() == 12345, "銀河の記憶が残る");
        helper.assertTrue(moved.template().is(Items.EMERALD), "作る物も残る");
        helper.succeed();
    }

    /** 大きな受電の設定値（int 上限を超える）でも受電できる。 */
    @GameTest(template = LARGE)
    public static void hugeInputSettingStillAccepts(GameTestHelper helper) {
        // 設定値を一時的に大きな値へ差し替える
        long old = ServerConfig.GENESIS_MAX_INPUT.get();
        try {
            // 1L << 61 is 2305843009213693952, far above Integer.MAX_VALUE of 2147483647.
            ServerConfig.GENESIS_MAX_INPUT.set(1L << 61);
            helper.setBlock(CORE, SinguloBlocks.GENESIS_CORE.get());
            GenesisCoreBlockEntity core = (GenesisCoreBlockEntity) helper.getBlockEntity(CORE);
            var tag = new net.minecraft.nbt.CompoundTag();
            // Stage 2 with formed and feeding set lets the core accept power without any frames or
            // pylons being built.
            tag.putInt("stage", 2);
            tag.putBoolean("formed", true);
            tag.putBoolean("feeding", true);
            core.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
            // Offering 1 against a 2^61 limit is expected to accept exactly 1.
            long accepted = core.energy().receiveLong(1, false);
            helper.assertTrue(accepted == 1, "大きな受電の設定で受電できない");
        } finally {
            ServerConfig.GENESIS_MAX_INPUT.set(old);
        }
        helper.succeed();
    }

    /** 作る物として登録するのは素の物で、見本の名前は写さない。 */
    @GameTest(template = LARGE)
    public static void templateIsThePlainItem(GameTestHelper helper) {
        helper.setBlock(CORE, SinguloBlocks.GENESIS_CORE.get());
        GenesisCoreBlockEntity core = (GenesisCoreBlockEntity) helper.getBlockEntity(CORE);
        var done = new net.minecraft.nbt.CompoundTag();
        done.putInt("stage", 5);
        core.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), done));

        ItemStack fancy = new ItemStack(Items.DIAMOND);
        // The custom name is set on the sample; the stored template must still be a diamond but
        // without that name.
        fancy.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("宝"));
        helper.assertTrue(core.chooseTemplate(helper.makeMockServerPlayerInLevel(), fancy), "ダイヤモンドを登録できない");
        helper.assertTrue(core.template().is(Items.DIAMOND) && !core.template().has(DataComponents.CUSTOM_NAME),
            "見本の名前まで写している");
        helper.succeed();
    }

    /** 旧版で保存された名前や傷の付いた見本は、読み込むと素の物になる。 */
    @GameTest(template = LARGE)
    public static void legacyTemplateLoadsAsPlainItem(GameTestHelper helper) {
        var registries = helper.getLevel().registryAccess();
        helper.setBlock(CORE, SinguloBlocks.GENESIS_CORE.get());
        GenesisCoreBlockEntity core = (GenesisCoreBlockEntity) helper.getBlockEntity(CORE);

        // 旧版相当: 印や傷が付きエンチャントまで乗った物を見本にした状態
        ItemStack sample = new ItemStack(Items.TRIDENT);
        // The sample carries a name, Loyalty III and 17 damage, so any of these three surviving
        // the load would make the template differ from a plain trident.
        sample.set(DataComponents.CUSTOM_NAME, net.minecraft.network.chat.Component.literal("古い見本"));
        sample.enchant(registries.lookupOrThrow(Registries.ENCHANTMENT)
            .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.LOYALTY), 3);
        sample.set(DataComponents.DAMAGE, 17);
        var tag = new net.minecraft.nbt.CompoundTag();
        tag.putInt("stage", 5);
        tag.putBoolean("formed", true);
        tag.putBoolean("feeding", true);
        // The template is saved with NbtCompat the same way a stored core would hold it, so
        // loading goes through the normal read path.
        tag.put("template", NbtCompat.save(sample, registries));
        // synth is preset to the full cost of the trident's table entry, so the single synthesis
        // step run below is expected to finish one item.
        tag.putDouble("synth", io.github.zensavan.singulo.genesis.MassSynthesis.cost(
            io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(sample)));
        core.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, registries, tag));

        // isSameItemSameComponents against a fresh trident fails if any component patch is left on
        // the loaded template.
        helper.assertTrue(core.template().is(Items.TRIDENT)
            && ItemStack.isSameItemSameComponents(core.template(), new ItemStack(Items.TRIDENT)),
            "読み込んだ見本が素の形にならない");

        // 合成を1回進め、作った物に見本の印が写っていないことを確かめる
        try {
            // tickSynthesis is private and is called once by reflection; its name and ServerLevel
            // parameter must match exactly, or the lookup throws and the rethrow below fails the
            // test.
            var m = GenesisCoreBlockEntity.class.getDeclaredMethod("tickSynthesis", net.minecraft.server.level.ServerLevel.class);
            m.setAccessible(true);
            m.invoke(core, helper.getLevel());
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
        // The output must also be a plain trident, so the template's name, enchantment and damage
        // cannot pass into what is made.
        ItemStack made = core.output();
        helper.assertTrue(made.is(Items.TRIDENT) && ItemStack.isSameItemSameComponents(made, new ItemStack(Items.TRIDENT)),
            "見本のエンチャント・名前・損傷が作った物に写った: " + made.getComponentsPatch());

        // 落とした核は記憶を宿す
        ItemStack drop = core.memoryItem(new ItemStack(SinguloBlocks.GENESIS_CORE.get()));
        helper.assertTrue(GenesisCoreBlockEntity.remembersUniverse(drop), "記憶を宿した核にならない");
        helper.succeed();
    }

    /** 合成コストの梯子: 希少度が上がるほど質量あたりの電力が上がり、未登録品は作れない。 */
    @GameTest(template = LARGE)
    public static void synthesisCostScalesByRarity(GameTestHelper helper) {
        // The tiers asserted below are 0, 2 and 4; the same entries are reused for the cost
        // checks.
        var stone = io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(new ItemStack(Items.STONE));
        var diamond = io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(new ItemStack(Items.DIAMOND));
        var star = io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(new ItemStack(Items.NETHER_STAR));
        helper.assertTrue(stone != null && stone.tier() == 0, "石は希少度0");
        helper.assertTrue(diamond != null && diamond.tier() == 2, "ダイヤモンドは希少度2");
        helper.assertTrue(star != null && star.tier() == 4, "ネザースターは希少度4");
        // A null entry means the item cannot be made at all.
        helper.assertTrue(io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(new ItemStack(Items.BEDROCK)) == null,
            "表にない物は作れない");

        // 木材や作物などの品目も表に入っている
        for (var item : new net.minecraft.world.item.Item[]{
                Items.OAK_PLANKS, Items.WHEAT, Items.EMERALD_ORE, Items.REDSTONE_BLOCK, Items.ECHO_SHARD, Items.BEACON}) {
            helper.assertTrue(io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(new ItemStack(item)) != null,
                item + " が作れない");
        }

        // Singulo 自身の物は作れない
        var steel = net.minecraft.core.registries.BuiltInRegistries.ITEM
            .getValue(io.github.zensavan.singulo.Singulo.id("steel_ingot"));
        helper.assertTrue(io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE
            .entry(new ItemStack(steel)) == null, "Singulo の鋼は作れない");

        // 梯子の階段（希少度1つごとに10倍）
        double base = io.github.zensavan.singulo.genesis.MassSynthesis.baseCost();
        helper.assertTrue(Math.abs(io.github.zensavan.singulo.genesis.MassSynthesis.cost(stone)
            - stone.mass() * base) < 1, "希少度0は質量×基本の電力");
        helper.assertTrue(Math.abs(io.github.zensavan.singulo.genesis.MassSynthesis.cost(diamond)
            - diamond.mass() * base * 100) < 1, "希少度2は100倍");
        // Tier 4 is checked only as a lower bound, so a nether star may cost more than mass × base
        // × 10,000 but not less.
        helper.assertTrue(io.github.zensavan.singulo.genesis.MassSynthesis.cost(star)
            >= star.mass() * base * 10_000 - 1, "希少度4は1万倍");

        // 基本は1 GFE 以上
        helper.assertTrue(base >= 1_000_000_000.0,
            "生成した物を炉に戻しても電力は増えない");
        helper.succeed();
    }

    /** レシピ登録品のどの経路で作っても、
     *  加工した品を炉に戻して電力が増えることは起きない。 */
    @GameTest(template = LARGE)
    public static void synthesizedItemsNeverFeedAProfit(GameTestHelper helper) {
        // Finds the cheapest known way to make each item, starting from synthesis costs and
        // lowering them through recipes, then flags any item whose cost is at most what the
        // reactor returns for its mass.
        var level = helper.getLevel();
        var registries = level.registryAccess();
        var reg = net.minecraft.core.registries.BuiltInRegistries.ITEM;

        // 各品を作る値段を、生成と全レシピからの逆算で求める
        java.util.Map<net.minecraft.world.item.Item, Double> cost = new java.util.HashMap<>();
        java.util.Map<net.minecraft.world.item.Item, String> via = new java.util.HashMap<>();
        // Every item with a synthesis entry is seeded with its generation cost; via records the
        // route used for the failure message.
        for (var item : reg) {
            var e = io.github.zensavan.singulo.genesis.MassSynthesis.INSTANCE.entry(new ItemStack(item));
            if (e != null) {
                cost.put(item, io.github.zensavan.singulo.genesis.MassSynthesis.cost(e));
                via.put(item, "生成");
            }
        }
        record Step(java.util.List<net.minecraft.world.item.crafting.Ingredient> inputs,
                    java.util.List<Integer> counts, ItemStack result, String id) {
        }
        java.util.List<Step> steps = new java.util.ArrayList<>();
        for (var holder : level.recipeAccess().getRecipes()) {
            var recipe = holder.value();
            // Machine recipes give their result directly; other recipes use the first stack from
            // their display results, and recipes with no resolvable result are skipped.
            var result = recipe instanceof io.github.zensavan.singulo.recipe.MachineRecipe m ? m.result()
                : recipe.display().stream().flatMap(d -> d.result().resolveForStacks(net.minecraft.world.item.crafting.display.SlotDisplayContext.fromLevel(level)).stream()).findFirst().orElse(ItemStack.EMPTY);
            if (result.isEmpty()) {
                continue;
            }
            java.util.List<net.minecraft.world.item.crafting.Ingredient> inputs = new java.util.ArrayList<>();
            java.util.List<Integer> counts = new java.util.ArrayList<>();
            if (recipe instanceof io.github.zensavan.singulo.recipe.MachineRecipe machine) {
                // Mass recipes are skipped; only recipes that turn items into items are followed.
                if (machine.isMassRecipe()) {
                    continue;
                }
                for (var in : machine.ingredients()) {
                    inputs.add(in.ingredient());
                    counts.add(in.count());
                }
            } else {
                // Non-machine ingredients come from the placement info, one item per ingredient,
                // with empty placeholders left out.
                for (var in : recipe.placementInfo().ingredients()) {
                    if (!in.isEmpty()) {
                        inputs.add(in);
                        counts.add(1);
                    }
                }
            }
            // Steps with no inputs are dropped, since their total would be 0 and would make the
            // output look free.
            if (!inputs.isEmpty()) {
                steps.add(new Step(inputs, counts, result, holder.id().toString()));
            }
        }
        // 最大12回、収束するまで回す
        for (int pass = 0; pass < 12; pass++) {
            boolean changed = false;
            for (Step s : steps) {
                double total = 0;
                // The loop stops once total is Double.MAX_VALUE; any input with no known cost
                // marks the whole step as not yet priced.
                for (int i = 0; i < s.inputs().size() && total < Double.MAX_VALUE; i++) {
                    double best = Double.MAX_VALUE;
                    // Each ingredient may accept several items; the cheapest known one is used,
                    // and unknown items count as Double.MAX_VALUE.
                    for (ItemStack option : s.inputs().get(i).items().map(ItemStack::new).toList()) {
                        best = Math.min(best,
                            cost.getOrDefault(option.getItem(), Double.MAX_VALUE));
                    }
                    total = best == Double.MAX_VALUE ? Double.MAX_VALUE : total + best * s.counts().get(i);
                }
                if (total == Double.MAX_VALUE) {
                    continue;
                }
                // The total is split over the result count; for example inputs 2 × 2e9 plus 1 ×
                // 1e9 giving 3 items cost 5e9 / 3 ≈ 1.667e9 each.
                double each = total / s.result().getCount();
                var out = s.result().getItem();
                // A new price replaces the old one only when it is cheaper by more than one part
                // in a million, so rounding noise cannot keep passes running.
                if (each < cost.getOrDefault(out, Double.MAX_VALUE) * 0.999999) {
                    cost.put(out, each);
                    via.put(out, s.id());
                    changed = true;
                }
            }
            if (!changed) {
                break;
            }
        }

        // ペレット1個の電力を16で割り、質量あたりの炉の電力とする
        double perPellet = ServerConfig.PENROSE_ENERGY_PER_PELLET.get()
            * io.github.zensavan.singulo.reactor.PenroseReactorBlockEntity.efficiency(1.0);
        double yieldPerMass = perPellet / 16.0;

        StringBuilder bad = new StringBuilder();
        for (var entry : cost.entrySet()) {
            double mass = io.github.zensavan.singulo.data.MassValues.INSTANCE
                .massOf(new ItemStack(entry.getKey()));
            // Items with zero mass are skipped; an item is flagged when making it costs no more
            // than burning its mass returns, and both values are printed in GFE.
            if (mass > 0 && entry.getValue() <= mass * yieldPerMass) {
                bad.append(String.format("%n  %s: 生成から %.3f GFE（%s）で質量値 %.3f → 炉で最大 %.3f GFE",
                    reg.getKey(entry.getKey()), entry.getValue() / 1e9, via.get(entry.getKey()),
                    mass, mass * yieldPerMass / 1e9));
            }
        }
        // Every offender is gathered first, so a single failure lists all profitable routes
        // together with the recipe used for each.
        helper.assertTrue(bad.isEmpty(), "生成した物を加工して炉に入れると電力が増える:" + bad);
        helper.succeed();
    }
}
