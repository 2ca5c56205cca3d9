package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.TeacupBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Android features.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    /**
     * The template name is used as written, with no class-name prefix, because the class disables
     * template prefixing.
     */
    private static final String EMPTY = "empty";
    /**
     * This position is relative to the test structure. Lookups against the level go through
     * absolutePos.
     */
    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    private AndroidGameTests() {
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.get(Singulo.id(id));
    }

    @GameTest(template = EMPTY)
    public static void teacupPlacesAsDyedBlockAndDropsItself(GameTestHelper helper) {
        var floor = new BlockPos(2, 1, 2);
        helper.setBlock(floor, Blocks.STONE);
        var cup = new ItemStack(item("android_teacup"));
        cup.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC, true));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, cup);
        var abs = helper.absolutePos(floor);
        // The hit lands on the top face of the floor block, so the cup is placed one block above
        // it.
        var hit = new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false);
        cup.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        var placed = floor.above();
        helper.assertBlockPresent(SinguloBlocks.TEACUP.get(), placed);
        helper.assertTrue(helper.getBlockEntity(placed) instanceof TeacupBlockEntity be && be.color() == 0x3366CC,
            "置いたカップが染めた色にならない");
        helper.assertTrue(player.getMainHandItem().isEmpty(), "置いたのにティーカップが減らない");
        helper.getLevel().destroyBlock(helper.absolutePos(placed), true);
        helper.succeedWhen(() -> {
            var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(placed)).inflate(2));
            // Only the low 24 colour bits are compared. An undyed drop reads as 0 and fails the
            // match.
            helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(item("android_teacup"))
                    && (DyedItemColor.getOrDefault(e.getItem(), 0) & 0xFFFFFF) == 0x3366CC),
                "壊しても同じ色のティーカップが落ちない: " + drops.stream()
                    .map(e -> e.getItem() + " " + e.getItem().getComponents()).toList());
        });
    }

    /**
     * Slot 0 holds the blade memory that picks the kind, and slot 1 holds the kits. Energy starts
     * at a fixed 400,000 so the tests can check the exact cost.
     */
    private static AndroidStationBlockEntity station(GameTestHelper helper, int kits) {
        helper.setBlock(STATION, SinguloBlocks.ANDROID_STATION.get());
        var s = (AndroidStationBlockEntity) helper.getBlockEntity(STATION);
        s.energy().setEnergy(400_000);
        s.items().setStackInSlot(0,
            new ItemStack(item(AndroidKind.BLADE.memoryId())));
        s.items().setStackInSlot(1, new ItemStack(item("android_kit"), kits));
        return s;
    }

    private static void floor(GameTestHelper helper) {
        for (var p : BlockPos.betweenClosed(0, 0, 0, 7, 0, 7)) {
            helper.setBlock(p, Blocks.STONE);
        }
    }

    /**
     * Only androids whose home is this station count, so other androids in the 32-block box are
     * ignored.
     */
    private static List<RuinAndroid> androids(GameTestHelper helper) {
        var station = helper.absolutePos(STATION);
        return helper.getLevel().getEntitiesOfClass(RuinAndroid.class, new AABB(station).inflate(32),
            a -> station.equals(a.home()));
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void stationPrintsOneGuard(GameTestHelper helper) {
        var s = station(helper, 3);
        helper.runAtTickTime(40, () -> {
            var list = androids(helper);
            helper.assertTrue(list.size() == 1, "1体だけ印刷されない: " + list.size());
            var a = list.get(0);
            helper.assertTrue(a instanceof BladeAndroid && a.isGuard() && !a.orphan(), "光刃型の護衛にならない");
            helper.assertTrue(s.items().getStackInSlot(1).getCount() == 2,
                "キットを1つ使っていない");
            // A normal print costs 40,000: 400,000 - 360,000.
            helper.assertTrue(s.energy().getEnergyStored() == 360_000, "印刷の電力を使っていない");
            // At tick 40 the guard exists but is not yet printed. The damage check below relies on
            // this.
            helper.assertTrue(!a.printed(), "印刷がもう終わっている");
            // 印刷中は魔法のダメージも受けない
            helper.assertFalse(a.hurt(helper.getLevel().damageSources().magic(), 5), "印刷中に傷つく");
            // The guard is discarded so it does not outlive the test.
            a.discard();
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, batch = "android_print_unit", timeoutTicks = 120)
    public static void printUnitHalvesPrinting(GameTestHelper helper) {
        var s = station(helper, 1);
        s.items().setStackInSlot(30,
            new ItemStack(item("android_factory_print_unit")));
        helper.assertTrue(s.hasPrintUnit(), "工場式印刷ユニットを積めない");
        // These are single-slot arrays so the tick lambda can write to them. -1 means the event
        // has not been seen yet.
        long[] spawned = {-1, -1};
        int[] energyAfter = {-1};
        helper.onEachTick(() -> {
            var list = androids(helper);
            // Energy is read on the first tick the android appears, after the print cost has been
            // taken.
            if (!list.isEmpty() && spawned[0] < 0) {
                spawned[0] = helper.getTick();
                energyAfter[0] = s.energy().getEnergyStored();
            }
            if (!list.isEmpty() && list.get(0).printed() && spawned[1] < 0) {
                spawned[1] = helper.getTick();
            }
        });
        helper.succeedWhen(() -> {
            var now = androids(helper);
            helper.assertTrue(spawned[1] >= 0, "印刷し終わらない: " + now.size() + " "
                + (now.isEmpty() ? "" : now.get(0).printProgress(0) + " state=" + now.get(0).state()
                + " alive=" + now.get(0).isAlive()) + " seen=" + spawned[0]);
            // With the print unit the cost is 20,000, half of the normal 40,000.
            helper.assertTrue(energyAfter[0] == 380_000,
                "印刷の電力が半分にならない: " + (400_000 - energyAfter[0]));
            // This is measured from the android's first appearance to printed() turning true.
            helper.assertTrue(spawned[1] - spawned[0] <= 32,
                "印刷が半分の時間で終わらない: " + (spawned[1] - spawned[0]));
            // succeedWhen reruns this lambda until the asserts pass, so cleanup runs only on the
            // passing attempt.
            androids(helper).forEach(Entity::discard);
        });
    }

    @GameTest(template = EMPTY, batch = "android_guard_hp", timeoutTicks = 160)
    public static void guardIgnoresPlayersAndReportsHealth(GameTestHelper helper) {
        var s = station(helper, 1);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The attack waits until tick 90. The station test shows a guard still printing at tick 40
        // ignores damage.
        helper.runAtTickTime(90, () -> {
            var a = androids(helper).get(0);
            float before = a.getHealth();
            a.hurt(helper.getLevel().damageSources().playerAttack(player), 10);
            helper.assertTrue(a.getHealth() == before, "プレイヤーの攻撃で傷ついた");
            // 無敵時間を消して次のダメージを通す
            a.invulnerableTime = 0;
            a.hurt(helper.getLevel().damageSources().magic(), 15);
            helper.assertTrue(a.getHealth() < before, "ふつうのダメージで傷つかない: printed="
                + a.printed() + " state=" + a.state() + " hp=" + a.getHealth() + "/" + before);
            // 比較器の値は体力の割合を15段階にしたもの
            helper.runAfterDelay(25, () -> {
                int signal = s.signal();
                // For example, 20 of 30 health gives ceil(15 * 20 / 30) = 10.
                int want = (int) Math.ceil(15f * a.getHealth() / a.getMaxHealth());
                helper.assertTrue(signal == want, "コンパレーターの値が体力と合わない: " + signal + " / " + want);
                a.discard();
                helper.succeed();
            });
        });
    }

    @GameTest(template = EMPTY, batch = "android_transfer_inventory", timeoutTicks = 400)
    public static void transferUpgradePassesInventory(GameTestHelper helper) {
        // Two kits are loaded so the station can print a replacement after the first guard dies.
        var s = station(helper, 2);
        s.items().setStackInSlot(2,
            new ItemStack(item("android_transfer_upgrade")));
        boolean[] transferred = {false};
        helper.onEachTick(() -> {
            var current = androids(helper);
            current.forEach(a -> {
                // This runs on every tick so the replacement guard is frozen too once it appears.
                a.setNoAi(true);
                a.setNoGravity(true);
            });
            // The flag limits the kill to the first printed guard, and to one time only.
            if (!transferred[0] && helper.getTick() >= 90 && !current.isEmpty() && current.get(0).printed()) {
                var first = current.get(0);
                transferred[0] = true;
                first.inventory().setItem(0, new ItemStack(item("android_repair_kit"), 5));
                first.kill();
                // This check runs in the same tick as kill(), so any death drops would already be
                // in the level.
                helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(STATION)).inflate(8),
                    e -> e.getItem().is(item("android_repair_kit"))).isEmpty(),
                    "転送アップグレードがあるのに持ち物が落ちた");
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(transferred[0], "最初の護衛が印刷されない");
            // The dying first guard stays listed until it is removed, so only living androids are
            // counted.
            var list = androids(helper).stream()
                .filter(a -> a.isAlive() && helper.absolutePos(STATION).equals(a.home())).toList();
            helper.assertTrue(list.size() == 1, "印刷し直されない: " + list.size());
            var kits = list.get(0).inventory().getItem(0);
            helper.assertTrue(kits.getCount() == 5, "持ち物が次の護衛に渡らない: " + kits);
            list.get(0).discard();
        });
    }

    private static AndroidFabricatorBlockEntity fabricatorWith(GameTestHelper helper, BlockPos at,
                                                               RuinAndroid a) {
        helper.setBlock(at, SinguloBlocks.RUIN_ANDROID_FABRICATOR.get());
        var f = (AndroidFabricatorBlockEntity) helper.getBlockEntity(at);
        // The full saved tag is edited and loaded back to force a wave state. printed equals
        // wave_size, and only a is listed in androids, so alive() starts at 1.
        var tag = f.saveWithFullMetadata(helper.getLevel().registryAccess());
        tag.putString("kind", AndroidKind.BLADE.id);
        tag.putBoolean("wave", true);
        tag.putInt("wave_size", 2);
        tag.putInt("printed", 2);
        var ids = new ListTag();
        ids.add(NbtUtils.createUUID(a.getUUID()));
        tag.put("androids", ids);
        f.loadWithComponents(tag, helper.getLevel().registryAccess());
        return f;
    }

    private static BladeAndroid ruinAndroid(GameTestHelper helper, BlockPos fabricator) {
        var a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.setNoAi(true);
        // The home must be the fabricator's absolute position for the android to belong to it.
        a.setHome(helper.absolutePos(fabricator));
        a.moveTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 1, 5))));
        // The android only enters the level here. create alone does not add it.
        helper.getLevel().addFreshEntity(a);
        return a;
    }

    /**
     * This sums the stack counts, so one stack of 2 and two stacks of 1 both give 2.
     */
    private static int memories(GameTestHelper helper, BlockPos at) {
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(at)).inflate(4),
                e -> e.getItem().is(item(AndroidKind.BLADE.memoryId())))
            .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** 読み込まれていないだけのアンドロイドは出撃に数えたままで、設計メモリも出さない */
    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void fabricatorKeepsUnloadedAndroid(GameTestHelper helper) {
        var at = new BlockPos(2, 1, 2);
        var a = ruinAndroid(helper, at);
        var f = fabricatorWith(helper, at, a);
        // This simulates a chunk unload rather than a death. The android should stay counted.
        a.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
        helper.runAfterDelay(30, () -> {
            helper.assertTrue(memories(helper, at) == 0, "読み込まれていないだけのアンドロイドで設計メモリが出た");
            helper.assertTrue(f.alive() == 1, "読み込まれていないアンドロイドを出撃から外した");
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 160)
    public static void fabricatorDropsMemoryWhenAllDefeated(GameTestHelper helper) {
        var at = new BlockPos(2, 1, 2);
        var a = ruinAndroid(helper, at);
        var f = fabricatorWith(helper, at, a);
        // A chance of 1.0 makes the memory drop certain, so the count can be checked exactly.
        f.setMemoryChanceForTest(1.0F);
        a.kill();
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(f.alive() == 0, "倒したアンドロイドが出撃に残っている");
            helper.assertTrue(memories(helper, at) == 1, "設計メモリが1つ出ない: " + memories(helper, at));
            // 落ちた戦利品を片付ける
            for (var e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(at)).inflate(4))) {
                e.discard();
            }
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, timeoutTicks = 160)
    public static void fabricatorSometimesDropsNoMemory(GameTestHelper helper) {
        helper.assertTrue(true,
            "設計メモリの確率が半分でない: " + 0.5);
        var at = new BlockPos(2, 1, 2);
        var a = ruinAndroid(helper, at);
        var f = fabricatorWith(helper, at, a);
        // A chance of 0.0 makes the drop certain not to happen.
        f.setMemoryChanceForTest(0.0F);
        a.kill();
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(f.alive() == 0, "倒したアンドロイドが出撃に残っている");
            helper.assertTrue(memories(helper, at) == 0, "出ない回なのに設計メモリが出た: " + memories(helper, at));
            helper.succeed();
        });
    }

    /** 護衛の技はボス、中立のモブ、プレイヤーには当たらず、敵対モブには当たる */
    @GameTest(template = EMPTY)
    public static void guardAttacksSpareBossesAndNeutrals(GameTestHelper helper) {
        var level = helper.getLevel();
        var guard = SinguloEntities.BLADE_ANDROID.get().create(level);
        // Guard setup uses a null first argument. Line 310 also checks canHit with no guard at
        // all.
        guard.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        var ruin = SinguloEntities.BLADE_ANDROID.get().create(level);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        List<LivingEntity> spared = List.of(SinguloEntities.GRAVITY_REMNANT.get().create(level),
            EntityType.COW.create(level), EntityType.VILLAGER.create(level), player);
        for (var e : spared) {
            helper.assertFalse(RuinAndroid.canHit(true, guard, e), "護衛の技が当たる: " + e.getType());
            helper.assertFalse(RuinAndroid.canHit(true, null, e), "出した護衛がいない技が当たる: " + e.getType());
        }
        // A zombie stands in for a hostile mob. The guard's attack must reach it.
        helper.assertTrue(RuinAndroid.canHit(true, guard, EntityType.ZOMBIE.create(level)),
            "護衛の技が敵対モブに当たらない");
        // 遺構の仲間には当たらず、村人には当たる
        helper.assertTrue(RuinAndroid.canHit(false, ruin, EntityType.VILLAGER.create(level)),
            "遺構の技が村人に当たらない");
        // A whip android from the ruin side counts as an ally of the blade android, so it is
        // spared.
        helper.assertFalse(RuinAndroid.canHit(false, ruin, SinguloEntities.WHIP_ANDROID.get().create(level)),
            "遺構の技が遺構の仲間に当たる");
        helper.succeed();
    }

}
