/*
 * Game tests that check balance settings really change machine behaviour, each building its setup
 * in an empty template. Some tests place a machine or catalyst device, register an onEachTick task
 * that refills its energy, feed items through its handlers, then assert at fixed ticks. The others
 * change a static ServerConfig value, recompute a recipe through adjusted(), and in a finally
 * block restore the old value and call RecipeTweaks.invalidate() so later tests see the original
 * recipes. Each config-changing test has its own batch name.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.QuantumHeatEngineBlockEntity;
import io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity;
import io.github.zensavan.singulo.recipe.MachineRecipe;
import io.github.zensavan.singulo.recipe.RecipeTweaks;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloRecipes;
import io.github.zensavan.singulo.ruin.HorizonWarden;
import io.github.zensavan.singulo.ruin.RuinCacheBlockEntity;
import io.github.zensavan.singulo.ruin.SealConsoleBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;

/**
 * レシピ・触媒寿命・アンカー上限などのバランス設定が実際に効くことを確かめるゲームテスト。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class BalanceGameTests {
    /**
     * Template name used by every test; with PrefixGameTestTemplate(false) it is looked up as is,
     * without the class name in front.
     */
    private static final String EMPTY = "empty";

    private BalanceGameTests() {}

    /**
     * Looks up a mod item by path through Singulo.id.
     */
    private static net.minecraft.world.item.Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Singulo.id(id));
    }

    /**
     * Places a precision assembler, then registers a task that refills its energy to maximum every
     * tick so power never limits a test; the lambda keeps the cast block entity for the whole
     * test.
     */
    private static MachineBlockEntity assembler(GameTestHelper helper, BlockPos pos) {
        helper.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.PRECISION_ASSEMBLER).get());
        MachineBlockEntity m = (MachineBlockEntity) helper.getBlockEntity(pos);
        helper.onEachTick(() -> m.energy().setEnergy(m.energy().getMaxEnergyStored()));
        return m;
    }

    /**
     * Fills slots in order: each insertItem call (not simulated) returns the remainder, which goes
     * to the next slot, and the loop stops once nothing is left; a remainder after the last slot
     * fails the test.
     */
    private static void insert(GameTestHelper helper, IItemHandler handler, ItemStack stack) {
        ItemStack rest = stack;
        for (int i = 0; i < handler.getSlots() && !rest.isEmpty(); i++) {
            rest = handler.insertItem(i, rest, false);
        }
        helper.assertTrue(rest.isEmpty(), "搬入で入らない: " + stack);
    }

    /**
     * 自動搬入で材料を普通に順に入れるだけで炉心制御装置まで完成することを確かめる。
     */
    @GameTest(template = EMPTY, timeoutTicks = 400)
    public static void coreControllerFromModulesByNormalInsertion(GameTestHelper helper) {
        // Items go through the automation handler rather than fixed slots, so the machine itself
        // chooses where each stack lands; succeedWhen retries the check every tick until the
        // output holds a core controller or 400 ticks pass.
        MachineBlockEntity m = assembler(helper, new BlockPos(2, 1, 2));
        IItemHandler auto = m.automationItems();
        insert(helper, auto, new ItemStack(item("nihonium_frame")));
        insert(helper, auto, new ItemStack(item("quantum_computing_module"), 2));
        insert(helper, auto, new ItemStack(item("time_crystal_module"), 4));
        insert(helper, auto, new ItemStack(item("gravity_field_stabilizer"), 2));
        helper.succeedWhen(() -> helper.assertTrue(
                m.items().getStackInSlot(m.type().outputSlot()).is(item("core_controller")),
                "時間結晶モジュール4個を普通に入れて炉心制御装置ができない"));
    }

    /**
     * 新品の時間結晶からはモジュールが作れ、寿命が半分の時間結晶からは作れないことを確かめる。
     */
    @GameTest(template = EMPTY, timeoutTicks = 500)
    public static void timeCrystalModuleNeedsThirtyMinutesOfLife(GameTestHelper helper) {
        // Two assemblers at separate positions so the two catalysts can be compared side by side.
        MachineBlockEntity fresh = assembler(helper, new BlockPos(1, 1, 1));
        MachineBlockEntity weak = assembler(helper, new BlockPos(5, 1, 5));
        ItemStack good = new ItemStack(item("time_crystal_catalyst"));
        // max is read from a fresh crystal so the worn one gets the same maximum.
        int max = UsesHelper.get(good).max();
        ItemStack worn = new ItemStack(item("time_crystal_catalyst"));
        // Uses data built from half of max and max, which per the test's doc comment leaves the
        // crystal with half its life.
        worn.set(io.github.zensavan.singulo.registry.SinguloComponents.USES.get(),
                new io.github.zensavan.singulo.item.UsesData(max / 2, max, 0));
        // Both machines get the same substrate and two steel plates in slots 0 and 1, so only the
        // catalyst differs between them.
        for (MachineBlockEntity m : List.of(fresh, weak)) {
            m.items().insertItem(0, new ItemStack(item("optical_lattice_substrate")), false);
            m.items().insertItem(1, new ItemStack(item("steel_plate"), 2), false);
        }
        // An empty remainder means the catalyst slot took the whole stack.
        helper.assertTrue(fresh.items().insertItem(fresh.type().catalystSlot(), good, false).isEmpty(),
                "触媒枠に入らない");
        helper.assertTrue(weak.items().insertItem(weak.type().catalystSlot(), worn, false).isEmpty(),
                "触媒枠に入らない");
        // At tick 400 both machines have had the same time. 36000 ticks is 30 minutes × 60 seconds
        // × 20 ticks, so the loaded crystal must have exactly max − 36000 remaining.
        helper.runAtTickTime(400, () -> {
            helper.assertTrue(fresh.items().getStackInSlot(fresh.type().outputSlot())
                    .is(item("time_crystal_module")), "新品の時間結晶からモジュールができない");
            // The crystal was loaded from the catalyst slot into the machine's magazine.
            ItemStack left = fresh.magazine().loaded();
            // 切り出し1回で30分（36000 tick）ぶん減る
            helper.assertTrue(left.is(item("time_crystal_catalyst"))
                            && UsesHelper.remaining(left) == max - 36000,
                    "切り出したあとに触媒が15分ぶん残っていない: " + UsesHelper.remaining(left));
            // The worn machine's output must still be empty at the same tick.
            helper.assertTrue(weak.items().getStackInSlot(weak.type().outputSlot()).isEmpty(),
                    "寿命が30分に満たない時間結晶からモジュールができた");
            helper.succeed();
        });
    }

    /**
     * 満充電の発電機は触媒を減らさずに待機し、蓄電が減れば再開することを確かめる。
     */
    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void fullGeneratorWaitsWithoutWearingCatalyst(GameTestHelper helper) {
        // Energy is set to maximum before the catalyst goes in, so the engine starts out full.
        BlockPos pos = new BlockPos(2, 1, 2);
        helper.setBlock(pos, SinguloBlocks.QUANTUM_HEAT_ENGINE.get());
        QuantumHeatEngineBlockEntity engine = (QuantumHeatEngineBlockEntity) helper.getBlockEntity(pos);
        engine.energy().setEnergy(engine.energy().getMaxEnergyStored());
        engine.catalystSlot().insertItem(0, new ItemStack(item("bose_condensate_catalyst")), false);
        // At tick 20 the full engine must be in STANDBY with a used count of 0. Draining the
        // energy to 0 then gives it a reason to run again.
        helper.runAtTickTime(20, () -> {
            helper.assertTrue(engine.status() == CatalystDeviceBlockEntity.Status.STANDBY,
                    "満充電なのに待機しない: " + engine.status());
            helper.assertTrue(UsesHelper.get(engine.catalystSlot().getStackInSlot(0)).used() == 0,
                    "待機中に触媒が減った");
            engine.energy().setEnergy(0);
        });
        // Ten ticks after the drain the engine must report RUNNING.
        helper.runAtTickTime(30, () -> {
            helper.assertTrue(engine.status() == CatalystDeviceBlockEntity.Status.RUNNING,
                    "蓄電が減っても再開しない: " + engine.status());
            helper.succeed();
        });
    }

    /**
     * 同じプレイヤーのアンカーを上限より1台多く置くと、1台だけが止められることを確かめる。
     */
    @GameTest(template = EMPTY, timeoutTicks = 60)
    public static void anchorsPerPlayerAreLimited(GameTestHelper helper) {
        // The limit comes from the block entity rather than from ServerConfig directly.
        int limit = WorldlineAnchorBlockEntity.anchorLimit();
        // Anchors go on a 3×3 grid per layer, so up to 8 + 1 = 9 fit at y = 1; outside 1..8 the
        // test passes without checking.
        if (limit <= 0 || limit > 8) {
            helper.succeed(); // 上限が無いか大きすぎる設定では検査しない
            return;
        }
        // One fresh random UUID is shared by all anchors so they count against the same owner.
        java.util.UUID owner = java.util.UUID.randomUUID();
        List<WorldlineAnchorBlockEntity> anchors = new ArrayList<>();
        for (int i = 0; i < limit + 1; i++) {
            // Worked positions: i=0 gives (1,1,1), i=4 gives (3,1,3), i=8 gives (5,1,5); i/9 would
            // only lift a layer at i=9 or more.
            BlockPos pos = new BlockPos(1 + (i % 3) * 2, 1 + (i / 9) * 2, 1 + ((i / 3) % 3) * 2);
            helper.setBlock(pos, SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get());
            WorldlineAnchorBlockEntity a = (WorldlineAnchorBlockEntity) helper.getBlockEntity(pos);
            a.setOwner(owner);
            a.catalystSlot().insertItem(0, new ItemStack(item("muon_catalyst")), false);
            anchors.add(a);
        }
        // Energy is refilled each tick so only the limit, not power, can stop an anchor.
        helper.onEachTick(() -> anchors.forEach(
                a -> a.energy().setEnergy(a.energy().getMaxEnergyStored())));
        // Exactly limit anchors must be RUNNING and exactly one LIMITED; which one gets limited is
        // not checked.
        helper.runAtTickTime(10, () -> {
            long running = anchors.stream()
                    .filter(a -> a.status() == CatalystDeviceBlockEntity.Status.RUNNING).count();
            long limited = anchors.stream()
                    .filter(a -> a.status() == CatalystDeviceBlockEntity.Status.LIMITED).count();
            helper.assertTrue(running == limit && limited == 1,
                    "上限 " + limit + " で動いた数 " + running + "、止められた数 " + limited);
            helper.succeed();
        });
    }

    /**
     * 既定の設定ではデータパックのレシピがそのまま使われることを確かめる。
     */
    @GameTest(template = EMPTY)
    public static void defaultSettingsKeepDatapackRecipes(GameTestHelper helper) {
        // The raw (List) cast turns the recipe map's result into holders of MachineRecipe; it is
        // unchecked and relies on the MACHINE type holding only MachineRecipe values.
        for (RecipeHolder<MachineRecipe> h : (List<RecipeHolder<MachineRecipe>>) (List) helper.getLevel()
                .recipeAccess().recipeMap().byType(SinguloRecipes.MACHINE.get())) {
            String path = h.id().identifier().getPath();
            if (path.equals("degenerate_compactor/reactor_shell")
                    || path.equals("degenerate_compactor/degenerate_matter_shell")
                    || path.equals("casimir_cavity/exotic_matter")) {
                // The == check needs adjust to return the very same instance under default
                // settings, not an equal copy.
                helper.assertTrue(RecipeTweaks.adjust(h.id().identifier(), h.value()) == h.value(),
                        "既定の設定なのにレシピが変わった: " + path);
            }
            // One shell must yield 24 reactor shells.
            if (path.equals("degenerate_compactor/reactor_shell")) {
                helper.assertTrue(h.value().result().getCount() == 24,
                        "殻1個から炉殻24枚にならない");
            }
        }
        helper.succeed();
    }

    // 調整のキャッシュを捨てて、今の設定で調整し直したレシピを返す
    private static MachineRecipe adjusted(GameTestHelper helper, String path) {
        // The cache is dropped first so a config value set just before the call is applied. The
        // lookup is a linear search by full id, and a missing recipe throws instead of returning
        // null.
        RecipeTweaks.invalidate();
        for (RecipeHolder<MachineRecipe> h : (List<RecipeHolder<MachineRecipe>>) (List) helper.getLevel()
                .recipeAccess().recipeMap().byType(SinguloRecipes.MACHINE.get())) {
            if (h.id().identifier().equals(Singulo.id(path))) {
                return RecipeTweaks.adjust(h.id().identifier(), h.value());
            }
        }
        throw new IllegalStateException("レシピがない: " + path);
    }

    /**
     * Adds up the amounts of every fluid input, treating them all as nitrogen; a recipe with no
     * fluid inputs gives 0.
     */
    private static int nitrogen(MachineRecipe r) {
        return r.fluidIngredients().stream().mapToInt(MachineRecipe.FluidInput::amount).sum();
    }

    /**
     * expert プリセットでも殻のレシピの窒素がタンクに収まることを確かめる。
     */
    @GameTest(template = EMPTY, batch = "balance_expert")
    public static void expertShellFitsTank(GameTestHelper helper) {
        // The old preset is saved before switching to expert and is put back in finally, even when
        // an assertion throws.
        String old = io.github.zensavan.singulo.generated.ServerConfig.PRESET.get();
        try {
            io.github.zensavan.singulo.generated.ServerConfig.PRESET.set("expert");
            MachineRecipe r = adjusted(helper, "degenerate_compactor/degenerate_matter_shell");
            // 8000 mB is the tank size assumed here; the main recipe must also still need some
            // nitrogen, while the strange-matter version only needs to fit.
            helper.assertTrue(nitrogen(r) > 0 && nitrogen(r) <= 8000,
                    "expert の殻の窒素がタンクに収まらない: " + nitrogen(r));
            MachineRecipe strange = adjusted(helper,
                    "degenerate_compactor/degenerate_matter_shell_from_strange_matter");
            helper.assertTrue(nitrogen(strange) <= 8000,
                    "expert のストレンジ物質版がタンクに収まらない");
        } finally {
            io.github.zensavan.singulo.generated.ServerConfig.PRESET.set(old);
            RecipeTweaks.invalidate();
        }
        helper.succeed();
    }

    /**
     * Sets the time crystal lifetime to 20 minutes and checks the adjusted module recipe against
     * two crystals: plan must return a plan for a fresh crystal and null for one with half its
     * life.
     */
    @GameTest(template = EMPTY, batch = "balance_lifetime")
    public static void supportedLifetimeCanProduceModule(GameTestHelper helper) {
        int old = io.github.zensavan.singulo.generated.ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.get();
        try {
            io.github.zensavan.singulo.generated.ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.set(20);
            // The recipe is recomputed after the config change so its catalyst requirement
            // reflects the 20-minute lifetime.
            MachineRecipe r = adjusted(helper, "precision_assembler/time_crystal_module");
            ItemStack fresh = new ItemStack(item("time_crystal_catalyst"));
            helper.assertTrue(r.plan(List.of(fresh,
                            new ItemStack(item("optical_lattice_substrate")), new ItemStack(item("steel_plate"), 2)))
                            != null,
                    "寿命20分の新品からモジュールを作れない: 新品 " + UsesHelper.remaining(fresh));
            // 寿命が半分しか残っていない結晶では足りない
            ItemStack worn = new ItemStack(item("time_crystal_catalyst"));
            // max is read under the 20-minute setting, so half of it is measured against the same
            // lifetime.
            int max = UsesHelper.get(worn).max();
            worn.set(io.github.zensavan.singulo.registry.SinguloComponents.USES.get(),
                    new io.github.zensavan.singulo.item.UsesData(max / 2, max, 0));
            helper.assertTrue(r.plan(List.of(worn,
                            new ItemStack(item("optical_lattice_substrate")), new ItemStack(item("steel_plate"), 2))) == null,
                    "残り半分の結晶からモジュールができてしまう");
        } finally {
            io.github.zensavan.singulo.generated.ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.set(old);
            RecipeTweaks.invalidate();
        }
        helper.succeed();
    }

    /**
     * Checks that the shell coolant setting also drives the strange-matter recipe: 0 mB removes
     * every fluid input, and 4000 mB gives 4000 / 2 = 2000 mB, half the configured amount.
     */
    @GameTest(template = EMPTY, batch = "balance_strange")
    public static void zeroShellCoolantAppliesToAlternative(GameTestHelper helper) {
        int old = io.github.zensavan.singulo.generated.ServerConfig.SHELL_NITROGEN_MB.get();
        try {
            io.github.zensavan.singulo.generated.ServerConfig.SHELL_NITROGEN_MB.set(0);
            helper.assertTrue(adjusted(helper,
                            "degenerate_compactor/degenerate_matter_shell_from_strange_matter")
                            .fluidIngredients().isEmpty(),
                    "shellNitrogenMb=0 でもストレンジ物質版に窒素が要る");
            // adjusted() invalidates the cache again, so the second check sees 4000 rather than
            // the earlier 0.
            io.github.zensavan.singulo.generated.ServerConfig.SHELL_NITROGEN_MB.set(4000);
            helper.assertTrue(nitrogen(adjusted(helper,
                            "degenerate_compactor/degenerate_matter_shell_from_strange_matter")) == 2000,
                    "shellNitrogenMb=4000 でストレンジ物質版が半分の2000 mBにならない");
        } finally {
            io.github.zensavan.singulo.generated.ServerConfig.SHELL_NITROGEN_MB.set(old);
            RecipeTweaks.invalidate();
        }
        helper.succeed();
    }

    /**
     * 覚醒した守護機を倒した直後に、再装填の時期を過ぎた保管庫が封鎖し直されないことを確かめる。
     */
    @GameTest(template = EMPTY, batch = "balance_vault")
    public static void awakenedVictoryOpensDueVault(GameTestHelper helper) {
        BlockPos vaultPos = new BlockPos(1, 1, 1);
        BlockPos consolePos = new BlockPos(4, 1, 4);
        helper.setBlock(vaultPos, SinguloBlocks.RUIN_CACHE.get());
        RuinCacheBlockEntity vault = (RuinCacheBlockEntity) helper.getBlockEntity(vaultPos);
        vault.setRuin("final_lab");
        // Game time is changed through the level data and restored in finally because the level,
        // and its clock, is shared with other tests.
        net.minecraft.world.level.storage.ServerLevelData data =
                (net.minecraft.world.level.storage.ServerLevelData) helper.getLevel().getLevelData();
        long oldTime = helper.getLevel().getGameTime();
        boolean sealed;
        try {
            // The vault is refilled, emptied, then asked to refill again at the same unchanged
            // time.
            vault.refillIfDue(helper.getLevel(), oldTime);
            vault.clearContent(); // 中身を空にする
            vault.refillIfDue(helper.getLevel(), oldTime);
            // 再装填の時期を過ぎるまで時刻を進める
            data.setGameTime(oldTime + vault.regenTicks() + 1000);
            helper.setBlock(consolePos, SinguloBlocks.SEAL_CONSOLE.get());
            SealConsoleBlockEntity console = (SealConsoleBlockEntity) helper.getBlockEntity(consolePos);
            // The warden must spawn at once; a null result fails the test before it is used.
            HorizonWarden warden = console.activateAwakened(helper.getLevel(), null);
            helper.assertTrue(warden != null, "覚醒した守護機が起きない");
            // Skipping the emerging phase, zeroing health and calling die forces the defeat path
            // within the same tick.
            warden.skipEmerging(); // 浮上演出を待たずに撃破
            warden.setHealth(0);
            warden.die(helper.getLevel().damageSources().generic());
            // The refill check runs at the advanced time, and the sealed state is captured before
            // the finally block turns the clock back.
            vault.refillIfDue(helper.getLevel(), helper.getLevel().getGameTime());
            sealed = vault.isSealed();
        } finally {
            data.setGameTime(oldTime); // 時刻を元に戻す
        }
        helper.assertFalse(sealed, "覚醒戦に勝った直後に保管庫が封鎖し直された");
        helper.succeed();
    }

    /**
     * 稼働中にアンカーの上限を下げると、既に動いているアンカーにも新しい上限が効くことを確かめる。
     */
    @GameTest(template = EMPTY, batch = "balance_anchor", timeoutTicks = 40)
    public static void loweredAnchorLimitIsEnforced(GameTestHelper helper) {
        // The old limit is saved because MAX_ANCHORS_PER_PLAYER is static and shared by every
        // test.
        int oldLimit = ServerConfig.MAX_ANCHORS_PER_PLAYER.get();
        ServerConfig.MAX_ANCHORS_PER_PLAYER.set(3);
        java.util.UUID owner = java.util.UUID.randomUUID();
        List<WorldlineAnchorBlockEntity> anchors = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            // Three anchors in a row at x = 1, 3, 5 share one random owner.
            BlockPos p = new BlockPos(1 + i * 2, 1, 2);
            helper.setBlock(p, SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get());
            WorldlineAnchorBlockEntity a = (WorldlineAnchorBlockEntity) helper.getBlockEntity(p);
            a.setOwner(owner);
            a.catalystSlot().insertItem(0, new ItemStack(item("muon_catalyst")), false);
            anchors.add(a);
        }
        helper.onEachTick(() -> anchors.forEach(
                a -> a.energy().setEnergy(a.energy().getMaxEnergyStored())));
        // A loadedRadius of 0 or more is read as a running anchor. If the first check fails, the
        // limit is restored and the anchors are broken before rethrowing, since the later cleanup
        // step would never run.
        helper.runAtTickTime(5, () -> {
            try {
                helper.assertTrue(anchors.stream()
                        .filter(a -> a.loadedRadius() >= 0).count() == 3, "3台が動き出さない");
            } catch (RuntimeException e) {
                ServerConfig.MAX_ANCHORS_PER_PLAYER.set(oldLimit);
                anchors.forEach(a -> a.onBroken(helper.getLevel()));
                throw e;
            }
            // 稼働中に上限を下げる
            ServerConfig.MAX_ANCHORS_PER_PLAYER.set(1);
        });
        // Ten ticks after lowering the limit to 1, exactly one anchor may still be running. The
        // finally block restores the limit and calls onBroken on every anchor whether the
        // assertion passes or not.
        helper.runAtTickTime(15, () -> {
            try {
                long active = anchors.stream().filter(a -> a.loadedRadius() >= 0).count();
                helper.assertTrue(active == 1, "上限1に下げても動いている数が " + active);
                helper.succeed();
            } finally {
                ServerConfig.MAX_ANCHORS_PER_PLAYER.set(oldLimit);
                anchors.forEach(a -> a.onBroken(helper.getLevel()));
            }
        });
    }
}
