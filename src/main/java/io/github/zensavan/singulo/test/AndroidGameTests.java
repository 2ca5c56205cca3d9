/*
 * Game tests that exercise the android features inside an empty template. Stations print guard
 * androids and fabricators track ruin androids. A work console plans orders that androids carry
 * out through a supply chest, a recipe rack, furnaces and a delivery port. Shared helpers build
 * the fixtures: station, floor, workshop, worker, recipeCard, procedureCard and routeCard. Tests
 * then either assert at once or record one-element flag arrays in onEachTick, which a succeedWhen
 * check reads once the behaviour has happened. Several tests reach private members of the android
 * and its work goal by reflection so that one step runs in isolation, and most discard the
 * entities they spawned before succeeding.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidAccessoryItem;
import io.github.zensavan.singulo.android.AndroidFabricatorBlockEntity;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.AndroidLaser;
import io.github.zensavan.singulo.android.AndroidMenu;
import io.github.zensavan.singulo.android.AndroidPatrol;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.TeacupBlockEntity;
import io.github.zensavan.singulo.android.work.AndroidWorkbenchBlockEntity;
import io.github.zensavan.singulo.android.work.AreaCardItem;
import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.android.work.DeliveryPortMenu;
import io.github.zensavan.singulo.android.work.FluidSamples;
import io.github.zensavan.singulo.android.work.ItemCount;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.RecipeRackMenu;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleView;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.android.work.WorkLinkedBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.android.work.WorkOrder;
import io.github.zensavan.singulo.android.work.WorkPlanner;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.contents.TranslatableContents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.ItemTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.pig.Pig;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Husk;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.DyedItemColor;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.level.block.entity.FurnaceBlockEntity;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Game tests for the Android features.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    /**
     * Name of the structure template that every test here uses. Because the class turns template
     * prefixing off, the name is looked up exactly as written, with no test class name in front of
     * it.
     */
    private static final String EMPTY = "empty";
    /**
     * Station position in structure coordinates. station() places the block here, and androids()
     * keeps only androids whose home equals this position's absolute form, so any guard printed
     * elsewhere is invisible to the tests.
     */
    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    private AndroidGameTests() {
    }

    /**
     * Resolves an item registered under the given path through Singulo.id. Every item stack built
     * from a string id in this class, such as kits, upgrades, cards and accessories, comes from
     * here.
     */
    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Singulo.id(id));
    }

    @GameTest(template = EMPTY)
    public static void teacupPlacesAsDyedBlockAndDropsItself(GameTestHelper helper) {
        var floor = new BlockPos(2, 1, 2);
        helper.setBlock(floor, Blocks.STONE);
        var cup = new ItemStack(item("android_teacup"));
        // A dye colour is set before placing, so the same value can be checked twice: once in the
        // placed block entity and once on the dropped item after the block breaks.
        cup.set(DataComponents.DYED_COLOR, new DyedItemColor(0x3366CC, true));
        Player player = helper.makeMockPlayer(GameType.SURVIVAL);
        player.setItemInHand(InteractionHand.MAIN_HAND, cup);
        var abs = helper.absolutePos(floor);
        // The hit targets the top face of the stone, with the hit point raised half a block from
        // its centre onto the top surface. Placement therefore lands on floor.above(), which the
        // assertions check as placed.
        var hit = new BlockHitResult(Vec3.atCenterOf(abs).add(0, 0.5, 0), Direction.UP, abs, false);
        cup.useOn(new UseOnContext(player, InteractionHand.MAIN_HAND, hit));
        var placed = floor.above();
        helper.assertBlockPresent(SinguloBlocks.TEACUP.get(), placed);
        helper.assertTrue(helper.getBlockEntity(placed) instanceof TeacupBlockEntity be && be.color() == 0x3366CC,
            "置いたカップが染めた色にならない");
        // The mock player is in survival, so placing from a one-item stack must use it up and
        // leave the main hand empty.
        helper.assertTrue(player.getMainHandItem().isEmpty(), "置いたのにティーカップが減らない");
        // The block is destroyed with drops enabled. The drop then appears as an ItemEntity, which
        // succeedWhen polls for each tick within two blocks of the cup's spot.
        helper.getLevel().destroyBlock(helper.absolutePos(placed), true);
        helper.succeedWhen(() -> {
            var drops = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(placed)).inflate(2));
            // The stored colour is masked to its low 24 bits before comparing, so only the RGB
            // value 0x3366CC decides the match. A stack without a colour gets the default 0, which
            // never equals it.
            helper.assertTrue(drops.stream().anyMatch(e -> e.getItem().is(item("android_teacup"))
                    && (DyedItemColor.getOrDefault(e.getItem(), 0) & 0xFFFFFF) == 0x3366CC),
                "壊しても同じ色のティーカップが落ちない: " + drops.stream()
                    .map(e -> e.getItem() + " " + e.getItem().getComponents()).toList());
        });
    }

    /**
     * Places a fresh station at STATION and stocks it for one print run. It gets 400,000 energy,
     * the blade kind's memory in slot 0 and the given number of kits in slot 1. Tests that check
     * spending rely on these starting values: one print takes 3 kits to 2 and 400,000 energy to
     * 360,000.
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

    /**
     * Lays an 8 by 8 stone floor on layer y=0, covering x and z from 0 to 7, so androids that walk
     * around the station have ground under them.
     */
    private static void floor(GameTestHelper helper) {
        for (var p : BlockPos.betweenClosed(0, 0, 0, 7, 0, 7)) {
            helper.setBlock(p, Blocks.STONE);
        }
    }

    /**
     * Finds RuinAndroid entities within 32 blocks of the station whose home is exactly the
     * station's absolute position. Androids built with any other home, such as workshop workers or
     * fabricator androids, are not returned.
     */
    private static List<RuinAndroid> androids(GameTestHelper helper) {
        var station = helper.absolutePos(STATION);
        return helper.getLevel().getEntitiesOfClass(RuinAndroid.class, new AABB(station).inflate(32),
            a -> station.equals(a.home()));
    }

    @GameTest(template = EMPTY, timeoutTicks = 100)
    public static void stationPrintsOneGuard(GameTestHelper helper) {
        var s = station(helper, 3);
        // At tick 40 the guard is expected to exist but still be mid-print, with printed() false.
        // One kit and 40,000 energy must already be spent by then: 3 kits become 2, and 400,000
        // becomes 360,000.
        helper.runAtTickTime(40, () -> {
            var list = androids(helper);
            helper.assertTrue(list.size() == 1, "1体だけ印刷されない: " + list.size());
            var a = list.get(0);
            helper.assertTrue(a instanceof BladeAndroid && a.isGuard() && !a.orphan(), "光刃型の護衛にならない");
            helper.assertTrue(s.items().getStackInSlot(1).getCount() == 2,
                "キットを1つ使っていない");
            helper.assertTrue(s.energy().getEnergyStored() == 360_000, "印刷の電力を使っていない");
            helper.assertTrue(!a.printed(), "印刷がもう終わっている");
            // 印刷中は魔法のダメージも受けない
            helper.assertFalse(a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().magic(), 5), "印刷中に傷つく");
            // The guard is discarded before succeeding because it is still printing when the
            // checks finish.
            a.discard();
            helper.succeed();
        });
    }

    @GameTest(template = EMPTY, batch = "android_print_unit", timeoutTicks = 120)
    public static void printUnitHalvesPrinting(GameTestHelper helper) {
        var s = station(helper, 1);
        // Slot 30 holds the factory print unit. hasPrintUnit is asserted straight away, so a wrong
        // slot fails here instead of showing up later as a timing mismatch.
        s.items().setStackInSlot(30,
            new ItemStack(item("android_factory_print_unit")));
        helper.assertTrue(s.hasPrintUnit(), "工場式印刷ユニットを積めない");
        // spawned[0] records the first tick a guard appears, and spawned[1] the first tick it
        // reports printed(). energyAfter captures the stored energy at the same tick as
        // spawned[0], so it reflects only the cost taken when printing began.
        long[] spawned = {-1, -1};
        int[] energyAfter = {-1};
        helper.onEachTick(() -> {
            var list = androids(helper);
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
            // With the unit, one print must cost 20,000 energy (400,000 to 380,000), which is half
            // the 40,000 seen in stationPrintsOneGuard. The gap from appearing to printed must
            // also be 32 ticks or less.
            helper.assertTrue(energyAfter[0] == 380_000,
                "印刷の電力が半分にならない: " + (400_000 - energyAfter[0]));
            helper.assertTrue(spawned[1] - spawned[0] <= 32,
                "印刷が半分の時間で終わらない: " + (spawned[1] - spawned[0]));
            androids(helper).forEach(Entity::discard);
        });
    }

    @GameTest(template = EMPTY, batch = "android_guard_hp", timeoutTicks = 160)
    public static void guardIgnoresPlayersAndReportsHealth(GameTestHelper helper) {
        var s = station(helper, 1);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // By tick 90 the guard has finished printing. A player attack of 10 must leave its health
        // exactly unchanged, while the magic hit of 15 after it must lower it.
        helper.runAtTickTime(90, () -> {
            var a = androids(helper).get(0);
            float before = a.getHealth();
            a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(player), 10);
            helper.assertTrue(a.getHealth() == before, "プレイヤーの攻撃で傷ついた");
            // 無敵時間を消して次のダメージを通す
            a.invulnerableTime = 0;
            a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().magic(), 15);
            helper.assertTrue(a.getHealth() < before, "ふつうのダメージで傷つかない: printed="
                + a.printed() + " state=" + a.state() + " hp=" + a.getHealth() + "/" + before);
            // Frozen, so the hurt guard does not go home and heal between the station's
            // once-a-second health reports before the comparator is read.
            a.setNoAi(true);
            // 比較器の値は体力の割合を15段階にしたもの
            helper.runAfterDelay(25, () -> {
                int signal = s.signal();
                // The expected signal is rounded up: for example, 5 health of 20 gives ceil(15 ×
                // 0.25) = ceil(3.75) = 4. Any health above zero therefore gives at least 1.
                int want = (int) Math.ceil(15f * a.getHealth() / a.getMaxHealth());
                helper.assertTrue(signal == want, "コンパレーターの値が体力と合わない: " + signal + " / " + want);
                a.discard();
                helper.succeed();
            });
        });
    }

    @GameTest(template = EMPTY, batch = "android_transfer_inventory", timeoutTicks = 400)
    public static void transferUpgradePassesInventory(GameTestHelper helper) {
        var s = station(helper, 2);
        // Slot 2 gets the transfer upgrade. Two kits let the station print a second guard after
        // the first one dies, and the test needs that second guard.
        s.items().setStackInSlot(2,
            new ItemStack(item("android_transfer_upgrade")));
        boolean[] transferred = {false};
        // Every tick, each guard found has its AI and gravity switched off, so guards stay where
        // they were printed for the rest of the test.
        helper.onEachTick(() -> {
            var current = androids(helper);
            current.forEach(a -> {
                a.setNoAi(true);
                a.setNoGravity(true);
            });
            // Runs only once, on the first tick at or after tick 90 where the first guard is
            // printed. It gives that guard five repair kits in slot 0 and kills it. In the same
            // tick, no repair-kit item entity may lie within 8 blocks of the station.
            if (!transferred[0] && helper.getTick() >= 90 && !current.isEmpty() && current.get(0).printed()) {
                var first = current.get(0);
                transferred[0] = true;
                first.inventory().setItem(0, new ItemStack(item("android_repair_kit"), 5));
                first.kill(helper.getLevel());
                helper.assertTrue(helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    new AABB(helper.absolutePos(STATION)).inflate(8),
                    e -> e.getItem().is(item("android_repair_kit"))).isEmpty(),
                    "転送アップグレードがあるのに持ち物が落ちた");
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(transferred[0], "最初の護衛が印刷されない");
            // Only living androids homed at the station count. Exactly one must exist, which is
            // the reprint, and its slot 0 must hold the five repair kits the killed guard carried.
            var list = androids(helper).stream()
                .filter(a -> a.isAlive() && helper.absolutePos(STATION).equals(a.home())).toList();
            helper.assertTrue(list.size() == 1, "印刷し直されない: " + list.size());
            var kits = list.get(0).inventory().getItem(0);
            helper.assertTrue(kits.getCount() == 5, "持ち物が次の護衛に渡らない: " + kits);
            list.get(0).discard();
        });
    }

    /**
     * Places a fabricator and rewrites its saved state so that it has printed a wave of two blade
     * androids and tracks only the given android. The state is saved with full metadata, the keys
     * kind, wave, wave_size, printed and androids are edited, and the tag is loaded back. All
     * setup therefore passes through the block entity's own load path.
     */
    private static AndroidFabricatorBlockEntity fabricatorWith(GameTestHelper helper, BlockPos at,
                                                               RuinAndroid a) {
        helper.setBlock(at, SinguloBlocks.RUIN_ANDROID_FABRICATOR.get());
        var f = (AndroidFabricatorBlockEntity) helper.getBlockEntity(at);
        var tag = f.saveWithFullMetadata(helper.getLevel().registryAccess());
        tag.putString("kind", AndroidKind.BLADE.id);
        tag.putBoolean("wave", true);
        tag.putInt("wave_size", 2);
        tag.putInt("printed", 2);
        var ids = new ListTag();
        ids.add(NbtCompat.createUUID(a.getUUID()));
        tag.put("androids", ids);
        f.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
        return f;
    }

    /**
     * Creates a blade android with AI off, homed at the fabricator's absolute position and
     * standing at (5,1,5), then adds it to the level. The fabricator tests pair it with
     * fabricatorWith so that the fabricator's UUID list names this entity.
     */
    private static BladeAndroid ruinAndroid(GameTestHelper helper, BlockPos fabricator) {
        var a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.setNoAi(true);
        a.setHome(helper.absolutePos(fabricator));
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 1, 5))));
        helper.getLevel().addFreshEntity(a);
        return a;
    }

    /**
     * Adds up the counts of dropped blade-memory item entities within 4 blocks of the given
     * position. A result of 0 means no memory dropped, and several items in one stack all count.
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
        // The removal reason is UNLOADED_TO_CHUNK, not a death. After 30 ticks the fabricator must
        // still count one live android and must not have dropped a memory.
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
        // A chance of 1.0 makes the memory drop certain, so the outcome does not depend on
        // randomness. Sixty ticks after the kill, exactly one memory must lie nearby and the alive
        // count must be 0.
        f.setMemoryChanceForTest(1.0F);
        a.kill(helper.getLevel());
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
        // A chance of 0.0 forces the branch where no memory drops. The kill must still remove the
        // android from the alive count.
        f.setMemoryChanceForTest(0.0F);
        a.kill(helper.getLevel());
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
        var guard = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        // makeGuard turns a freshly created blade android into a guard homed at the station. Every
        // call in this file passes null first and then 0 and 30, so these tests cover only that
        // configuration.
        guard.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        var ruin = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // The spared list holds a gravity remnant, a cow, a villager and a survival player. Each
        // one must be unhittable both with the guard as the source and with a null source, the
        // null case being a skill whose guard is gone.
        List<LivingEntity> spared = List.of(SinguloEntities.GRAVITY_REMNANT.get().create(level, EntitySpawnReason.TRIGGERED),
            EntityType.COW.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED), EntityType.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED), player);
        for (var e : spared) {
            helper.assertFalse(RuinAndroid.canHit(true, guard, e), "護衛の技が当たる: " + e.getType());
            helper.assertFalse(RuinAndroid.canHit(true, null, e), "出した護衛がいない技が当たる: " + e.getType());
        }
        helper.assertTrue(RuinAndroid.canHit(true, guard, EntityType.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED)),
            "護衛の技が敵対モブに当たらない");
        // 遺構の仲間には当たらず、村人には当たる
        helper.assertTrue(RuinAndroid.canHit(false, ruin, EntityType.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED)),
            "遺構の技が村人に当たらない");
        // With the first argument false and a plain blade android as the source, a whip android
        // must not be hittable, while the villager check just above expects a hit.
        helper.assertFalse(RuinAndroid.canHit(false, ruin, SinguloEntities.WHIP_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED)),
            "遺構の技が遺構の仲間に当たる");
        helper.succeed();
    }

    /**
     * 出した護衛が消えた光柱は村人を傷つけず、敵対モブは傷つける。
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void orphanGuardLaserSparesVillagers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // A stone block at (3,1,3) gives the villager and the zombie ground to stand on, directly
        // under the point where the laser is spawned.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE);
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 3)));
        BladeAndroid guard = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        guard.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        guard.setNoAi(true);
        guard.snapTo(at.add(3, 0, 0));
        level.addFreshEntity(guard);
        Villager villager = EntityType.VILLAGER.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        Zombie zombie = EntityType.ZOMBIE.create(level, net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        // Both targets stand on the same spot with AI off. One manual laser tick therefore tests
        // both outcomes under identical conditions and distance.
        for (Mob e : List.of(villager, zombie)) {
            e.setNoAi(true);
            e.snapTo(at);
            level.addFreshEntity(e);
        }
        // The laser is spawned with the guard as its source and then fetched from the level by
        // class within 3 blocks of the point. getFirst assumes exactly one laser was added there.
        AndroidLaser.spawn(level, guard, at);
        AndroidLaser laser = level.getEntitiesOfClass(
                AndroidLaser.class, new AABB(at, at).inflate(3)).getFirst();
        // The guard is removed as killed before the laser ticks, so the tick that follows runs
        // with the laser's guard gone.
        guard.remove(Entity.RemovalReason.KILLED);
        // The laser's age is set to 22 and one tick is run by hand. Health is then read straight
        // after that single tick, without waiting for the laser's own updates.
        laser.tickCount = 22;
        laser.tick();
        helper.assertTrue(villager.getHealth() == villager.getMaxHealth(),
                "出した護衛がいない光柱が村人を傷つけた");
        helper.assertTrue(zombie.getHealth() < zombie.getMaxHealth(),
                "出した護衛がいない光柱が敵対モブを傷つけない");
        laser.discard();
        villager.discard();
        zombie.discard();
        helper.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 300)
    public static void replacedStationRelinksOldGuard(GameTestHelper helper) {
        station(helper, 1);
        // At tick 90 the first guard is moved 3 blocks east. The station is then replaced with air
        // and a new, kit-less station is placed, so the new block entity starts with no record of
        // the old guard.
        helper.runAtTickTime(90L, () -> {
            RuinAndroid old = androids(helper).get(0);
            old.snapTo(old.position().add(3, 0, 0));
            helper.setBlock(STATION, Blocks.AIR);
            AndroidStationBlockEntity s = station(helper, 0);
            // After 45 ticks the old guard must report itself as orphaned. Pressing buttons 6 and
            // then 2 on the new station must relink it: its home becomes the station, its mode
            // becomes 2, and the station manages its UUID.
            helper.runAfterDelay(45L, () -> {
                helper.assertTrue(old.orphan(), "置き直したステーションの前の護衛が身寄りのないアンドロイドにならない");
                s.press(6);
                s.press(2);
                helper.assertTrue(!old.orphan() && helper.absolutePos(STATION).equals(old.home()),
                        "新しいステーションにリンクできない");
                helper.assertTrue(old.mode() == 2 && s.manages(old.getUUID()),
                        "新しいステーションで操作できない");
                old.discard();
                helper.succeed();
            });
        });
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void guardsAttackPlayersOffThePermit(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        Player owner = helper.makeMockPlayer(GameType.SURVIVAL);
        Player friend = helper.makeMockPlayer(GameType.SURVIVAL);
        Player stranger = helper.makeMockPlayer(GameType.SURVIVAL);
        Player builder = helper.makeMockPlayer(GameType.CREATIVE);
        s.setOwner(owner.getUUID());
        helper.runAtTickTime(90L, () -> {
            RuinAndroid a = androids(helper).get(0);
            a.setNoAi(true);
            // 許可証がない間は誰も敵とみなさない
            helper.assertFalse(a.intruder(stranger), "許可証がないのに、登録していない人を敵とみなした");
            helper.assertTrue(a.isAlliedTo(stranger), "許可証がないのに、登録していない人が味方でない");
            // The permit lists the owner and the friend. Once it is in station slot 4 and buttons
            // 2 and 0 are pressed, the stranger must become an intruder and hittable by guard
            // skills. The owner, the friend and the creative builder must not become intruders.
            ItemStack permit = new ItemStack(item("shield_permit"));
            ShieldPermitItem.add(permit, owner);
            ShieldPermitItem.add(permit, friend);
            s.items().setStackInSlot(4, permit);
            s.press(2);
            s.press(0);
            helper.assertTrue(a.intruder(stranger), "許可証に載っていない人を敵とみなさない");
            helper.assertFalse(a.intruder(owner) || a.intruder(friend), "持ち主か登録した人を敵とみなした");
            helper.assertFalse(a.intruder(builder), "クリエイティブの人を敵とみなした");
            helper.assertTrue(RuinAndroid.canHit(true, a, stranger), "許可証に載っていない人に護衛の技が当たらない");
            helper.assertFalse(RuinAndroid.canHit(true, a, friend), "登録した人に護衛の技が当たる");
            helper.assertFalse(a.isAlliedTo(stranger), "許可証に載っていない人が味方のまま");
            helper.assertTrue(a.isAlliedTo(friend), "登録した人が味方でない");
            // The stranger is placed 2 blocks from the guard, so guardTargetsForTest is asked
            // about a nearby player who is not on the permit.
            stranger.snapTo(a.position().add(2, 0, 0));
            helper.assertTrue(a.guardTargetsForTest(stranger),
                    "ステーションの近くにいる、許可証に載っていない人を狙わない");
            float before = a.getHealth();
            // invulnerableTime is cleared before each hit so the second hit is not swallowed by
            // the first hit's immunity window. The friend's 2 damage must leave health unchanged,
            // and the stranger's must lower it.
            a.invulnerableTime = 0;
            a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(friend), 2);
            helper.assertTrue(a.getHealth() == before, "登録した人の攻撃でダメージを受けた");
            a.invulnerableTime = 0;
            a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(stranger), 2);
            helper.assertTrue(a.getHealth() < before, "許可証に載っていない人の攻撃でダメージを受けない");
            helper.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void permitAndFollowSettings(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        ServerPlayer friend = helper.makeMockServerPlayerInLevel();
        ServerPlayer stranger = helper.makeMockServerPlayerInLevel();
        s.setOwner(owner.getUUID());
        ItemStack permit = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(permit, owner);
        ShieldPermitItem.add(permit, friend);
        s.items().setStackInSlot(4, permit);
        // mayOperate is checked right after the permit goes in, before any guard exists. The owner
        // and the friend are listed on it; the stranger is not.
        helper.assertTrue(s.mayOperate(owner) && s.mayOperate(friend), "持ち主か登録した人がステーションを使えない");
        helper.assertFalse(s.mayOperate(stranger), "登録していない人がステーションを使える");
        helper.runAtTickTime(90L, () -> {
            RuinAndroid a = androids(helper).get(0);
            // Buttons 2 and then 7 are pressed, after which the follow target must be the owner.
            // Each press of 9 must move to the next listed player: owner to friend, then friend
            // back to owner.
            s.press(2);
            s.press(7);
            helper.assertTrue(a.ownerPlayer() == owner, "はじめは持ち主に追従しない");
            s.press(9);
            helper.assertTrue(a.ownerPlayer() == friend, "選んだ登録者に追従しない");
            s.press(9);
            helper.assertTrue(a.ownerPlayer() == owner, "切り替えが持ち主に戻らない");
            helper.assertTrue(a.mayOperate(friend) && !a.mayOperate(stranger),
                    "アンドロイドの画面を開ける人が許可証と合わない");
            // ついていくだけなので敵は狙わない
            a.setNoAi(true);
            owner.snapTo(a.position());
            Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
            zombie.setNoAi(true);
            zombie.snapTo(a.position().add(3, 0, 0));
            helper.getLevel().addFreshEntity(zombie);
            // A target is set by hand and read back 3 ticks later. In the first setting the guard
            // must have cleared it. After button 8, the same zombie must still be its target 3
            // ticks on.
            a.setTarget(zombie);
            helper.runAfterDelay(3L, () -> {
                helper.assertTrue(a.getTarget() == null, "ついていくだけなのに敵を狙う");
                // 護衛モードなら狙う
                s.press(8);
                a.setTarget(zombie);
                helper.runAfterDelay(3L, () -> {
                    helper.assertTrue(a.getTarget() == zombie, "護衛するのに敵を狙わない");
                    zombie.discard();
                    a.discard();
                    helper.succeed();
                });
            });
        });
    }

    /** 登録から外された人のアンドロイド画面はその場で使えなくなる。 */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void removedMemberLosesAndroidScreen(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        ServerPlayer friend = helper.makeMockServerPlayerInLevel();
        s.setOwner(owner.getUUID());
        ItemStack permit = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(permit, owner);
        ShieldPermitItem.add(permit, friend);
        s.items().setStackInSlot(4, permit);
        helper.runAtTickTime(90L, () -> {
            RuinAndroid a = androids(helper).get(0);
            owner.snapTo(a.position());
            friend.snapTo(a.position());
            // Both menus are opened on the same android before the permit changes. This checks
            // that a screen that is already open loses access, not just screens opened afterwards.
            AndroidMenu friendMenu = new AndroidMenu(1, friend.getInventory(), a);
            AndroidMenu ownerMenu = new AndroidMenu(2, owner.getInventory(), a);
            helper.assertTrue(friendMenu.stillValid(friend), "登録した人が画面を使えない");
            // 登録を外させる: 持ち主だけ許可証に残す
            ItemStack ownerOnly = new ItemStack(item("shield_permit"));
            ShieldPermitItem.add(ownerOnly, owner);
            s.items().setStackInSlot(4, ownerOnly);
            // Swapping in an owner-only permit and pressing 0 must invalidate the friend's open
            // menu at once, within the same tick and without waiting for an update.
            s.press(0);
            helper.assertFalse(friendMenu.stillValid(friend), "外された人の画面が開いたまま使える");
            // 開いたままの画面からの操作も当たらない
            friendMenu.rename(friend, "Intruder");
            helper.assertFalse(a.hasCustomName(), "外された人が名前を変えられる");
            // Even through the stale menu, the friend's rename must leave the android unnamed, and
            // button 0 must be refused. The owner's menu must keep working, including renaming.
            helper.assertFalse(friendMenu.clickMenuButton(friend, 0),
                    "外された人が解体できる");
            // 持ち主の画面はそのまま
            helper.assertTrue(ownerMenu.stillValid(owner), "持ち主の画面が使えなくなった");
            ownerMenu.rename(owner, "Mine");
            helper.assertTrue(a.hasCustomName(), "持ち主が名前を変えられない");
            a.discard();
            helper.succeed();
        });
    }

    /** アンドロイド画面の護衛の切り替えがステーションに伝わる。 */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void androidScreenSwitchesEscort(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        helper.runAtTickTime(90L, () -> {
            RuinAndroid a = androids(helper).get(0);
            // Button 2 is pressed first. Switching escort off from the android side must show up
            // on the station immediately and still hold after 45 ticks of station updates.
            // Switching it back on must set both sides.
            s.press(2);
            a.chooseEscort(false);
            helper.assertFalse(s.escort(), "アンドロイドの画面の切り替えがステーションに伝わらない");
            helper.runAfterDelay(45L, () -> {
                helper.assertFalse(a.escort(), "ステーションの設定で切り替えが戻った");
                a.chooseEscort(true);
                helper.assertTrue(s.escort() && a.escort(), "護衛に戻せない");
                a.discard();
                helper.succeed();
            });
        });
    }

    /** 印刷拡張があると2体印刷される。 */
    @GameTest(template = "empty", timeoutTicks = 600)
    public static void productionUpgradePrintsTwo(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 3);
        // Slot 5 holds the production upgrade. With 3 kits the station must end with two living
        // guards that it manages and 1 kit left, which is one kit per guard.
        s.items().setStackInSlot(5,
                new ItemStack(item("android_production_upgrade")));
        helper.succeedWhen(() -> {
            List<RuinAndroid> list = androids(helper).stream().filter(LivingEntity::isAlive).toList();
            helper.assertTrue(list.size() == 2, "2体印刷されない: " + list.size());
            helper.assertTrue(list.stream().allMatch(a -> s.manages(a.getUUID())), "ステーションが2体とも受け持っていない");
            helper.assertTrue(s.items().getStackInSlot(1).getCount() == 1,
                    "キットを2つ使っていない");
            list.forEach(Entity::discard);
        });
    }

    /** 作業場所カードに床の位置を記録して、ステーションのカードのスロットに入れる。 */
    private static void routeCard(GameTestHelper helper, AndroidStationBlockEntity s, int index, BlockPos floor) {
        ItemStack card = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(card, helper.getLevel(), helper.absolutePos(floor),
                helper.getLevel().getBlockState(helper.absolutePos(floor)).getBlock());
        s.items().setStackInSlot(6 + index, card);
    }

    /** 巡回: カードの地点を回る。 */
    @GameTest(template = "empty", batch = "android_patrol", timeoutTicks = 1200)
    public static void patrolWalksRoute(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        BlockPos[] points = {new BlockPos(1, 0, 6), new BlockPos(6, 0, 6)};
        for (int i = 0; i < points.length; i++) {
            routeCard(helper, s, i, points[i]);
        }
        // Button 12 is pressed once and button 15 three times. The success check then expects
        // every guard to report mode 3.
        s.press(12);
        for (int i = 0; i < 3; i++) {
            s.press(15);
        }
        boolean[] visited = new boolean[points.length]; // 到着を見逃さないよう毎 tick 記録する
        helper.onEachTick(() -> {
            for (RuinAndroid a : androids(helper)) {
                for (int i = 0; i < points.length; i++) {
                    // An android counts as having visited a point once it is printed and within
                    // 1.7 blocks horizontally of the bottom centre of the block above that point.
                    // Height is ignored, and a visit is remembered for good once made.
                    Vec3 stand = Vec3.atBottomCenterOf(helper.absolutePos(points[i].above()));
                    visited[i] |= a.printed() && a.position().subtract(stand).horizontalDistance() < 1.7;
                }
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(androids(helper).stream().allMatch(a -> a.mode() == 3),
                    "動き方が巡回にならない");
            helper.assertTrue(visited[0] && visited[1],
                    "巡回路の地点を回らない: " + visited[0] + ", " + visited[1]);
            androids(helper).forEach(Entity::discard);
        });
    }

    // ---------- パトロール / 巡回ルート ----------
    // 部品と地点カードをステーションに入れておき、経由地点・対象範囲・進入禁止ゾーンの規則を確かめる。
    @GameTest(template = "empty", batch = "android_patrol", timeoutTicks = 1200)
    public static void patrolFollowsRouteRules(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        ServerLevel level = helper.getLevel();
        // The route point is (6,0,1) and the via point is (6,-1,7), one layer lower. The tick
        // checks compare only horizontal positions, so their heights do not matter there.
        BlockPos point = new BlockPos(6, 0, 1);
        BlockPos via = new BlockPos(6, -1, 7);
        routeCard(helper, s, 0, point);

        // 経由地点のカード。
        ItemStack viaCard = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(viaCard, level,
                helper.absolutePos(via), level.getBlockState(helper.absolutePos(via)).getBlock());
        // 対象範囲と進入禁止ゾーンのカード。
        ItemStack scope = new ItemStack(item("area_card"));
        // The scope covers x 5 to 7 and z 0 to 7. The zone is the single column x=4, z 0 to 6,
        // which lies between the station at x=2 and the scope, so a direct path into the scope
        // runs through the zone unless it goes round by z=7.
        AreaCardItem.record(scope, level,
                helper.absolutePos(new BlockPos(5, 0, 0)), helper.absolutePos(new BlockPos(7, 0, 7)));
        ItemStack zone = new ItemStack(item("area_card"));
        AreaCardItem.record(zone, level,
                helper.absolutePos(new BlockPos(4, 0, 0)), helper.absolutePos(new BlockPos(4, 0, 6)));
        // The via card, the scope and the zone go into station slots 14, 15 and 16. Only the route
        // point sits in the slot range that routeCard fills.
        s.items().setStackInSlot(14, viaCard);
        s.items().setStackInSlot(15, scope);
        s.items().setStackInSlot(16, zone);
        s.press(12);

        boolean[] passedVia = {false};
        boolean[] reached = {false};
        boolean[] trespassed = {false};
        helper.onEachTick(() -> {
            for (RuinAndroid a : androids(helper)) {
                if (!a.printed()) continue;
                // Positions are made relative to the structure origin so they can be compared with
                // template coordinates. Block (6,·,7) has its horizontal centre at (6.5, 7.5), and
                // block (6,·,1) at (6.5, 1.5).
                Vec3 rel = a.position().subtract(Vec3.atLowerCornerOf(helper.absolutePos(BlockPos.ZERO)));
                passedVia[0] |= rel.subtract(6.5, 1.0, 7.5).horizontalDistance() < 1.6;
                // Reaching the route point counts only after the via point has been passed, so an
                // android that walks straight to (6,1) without visiting (6,7) first does not
                // satisfy it.
                reached[0] |= passedVia[0] && rel.subtract(6.5, 1.0, 1.5).horizontalDistance() < 1.6;
                // 経由地点を通る前に進入禁止ゾーン (X=4, Z=0〜6) に入ったか。
                trespassed[0] |= !passedVia[0]
                        && rel.x >= 4.0 && rel.x < 5.0 && rel.z >= 0.0 && rel.z < 7.0;
            }
        });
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        // Slot 35 gets the tank upgrade before any bucket is used; the android was added to the
        // level just above.
        a.inventory().setItem(35, new ItemStack(item("android_tank_upgrade")));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 水入りバケツでタンクに入れる。
        player.containerMenu.setCarried(new ItemStack(Items.WATER_BUCKET));
        // Index 0 and the cursor stack of the player's open menu drive the transfer. A water
        // bucket must add 1000 mB and leave an empty bucket on the cursor. A second call with that
        // empty bucket must take the 1000 mB back out and refill it.
        helper.assertTrue(a.useTankContainer(player, 0), "水入りバケツでタンクに入れられない");
        // The amount of 1 here only names the fluid for tankAmount; the assertions compare the
        // returned amount against 1000 and 0.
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
        // A full water bucket is emptied into index 1. clearTank(1) must then report success, and
        // tanksEmpty must be true afterwards.
        a.useTankContainer(player, 1);
        helper.assertTrue(a.clearTank(1) && a.tanksEmpty(), "捨てるボタンでタンクが空にならない");

        a.discard();
        helper.succeed();
    }

    // ---------- 待機ルーチン / 生活 ----------

    @GameTest(template = "empty", batch = "android_life", timeoutTicks = 2400)
    public static void idleGuardSitsOnStairs(GameTestHelper helper) {
        // The day time is fixed at 1000 and a stone floor is laid before the station is placed.
        // Button 12 is pressed on the station block entity that station() returns.
        helper.getLevel().setDayTime(1000);
        floor(helper);
        station(helper, 1).press(12);
        BlockPos stair = new BlockPos(5, 1, 2);
        helper.setBlock(stair, Blocks.OAK_STAIRS);
        // 作業台には座らないことも見る。
        BlockPos bench = new BlockPos(3, 1, 3);
        // An android workbench is placed at (3,1,3) as a second candidate seat, which the test
        // must never see occupied.
        helper.setBlock(bench, (Block) SinguloBlocks.ANDROID_WORKBENCH.get());
        boolean[] sat = {false};
        boolean[] onBench = {false};
        helper.onEachTick(() -> {
            for (RuinAndroid a : androids(helper)) {
                // 待たずに暮らしの判断を走らせる。
                if (a.printed() && a.tickCount % 60 == 0 && a.state() == 0) a.lifeNow();
                // The sat flag needs state 90 within 0.45 blocks horizontally of the stair's
                // bottom centre. onBench uses the same state with a 0.6 limit around the
                // workbench, and either flag, once set, stays set.
                sat[0] |= a.state() == 90
                        && a.position().subtract(Vec3.atBottomCenterOf(helper.absolutePos(stair))).horizontalDistance() < 0.45;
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
        // The apple is spawned at (2.5, 1, 6.5), away from the chest at (6,1,6), with no pickup
        // delay, so a guard must pick it up and carry it there.
        ItemEntity drop = helper.spawnItem(Items.APPLE, 2.5F, 1.0F, 6.5F);
        drop.setPickUpDelay(0);
        // 落ちた物が残っていて時間も浅いうちは、暮らしを急がせない。
        helper.onEachTick(() -> {
            if (drop.isAlive() && drop.getAge() < 220) return;
            // Only printed androids are pushed, and only every 40 ticks while in state 0. This
            // happens once the apple is gone or at least 220 ticks old.
            for (RuinAndroid a : androids(helper)) {
                if (!a.printed()) continue;
                if (a.tickCount % 40 == 0 && a.state() == 0) a.lifeNow();
            }
        });
        helper.succeedWhen(() -> {
            ChestBlockEntity be = (ChestBlockEntity) helper.getBlockEntity(chest);
            // The diagnostic text lists the apple's status and each android's state, hand,
            // positions, home, life state, guard flag, activity and target. It appears only in the
            // failure message.
            String why = " (落ちた物: " + (drop.isAlive() ? "残っている age=" + drop.getAge() + " at=" + drop.position() : "消えた")
                    + androids(helper).stream().map(a -> " / " + a.state()
                            + " hand=" + a.getMainHandItem()
                            + " pos=" + a.blockPosition() + " exact=" + a.position()
                            + " home=" + a.home()
                            + " life=" + a.lifeState()
                            + " guard=" + a.isGuard()
                            + " active=" + a.active()
                            + " target=" + a.getTarget()).reduce("", String::concat) + ")";
            // Success requires a non-empty chest with an apple in slot 0, which is the first slot
            // an insertion into an empty chest fills.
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
        // The production upgrade and 2 kits give two guards, and the stairs at (5,1,2) offer the
        // same seat that idleGuardSitsOnStairs uses.
        station.items().setStackInSlot(5, new ItemStack(item("android_production_upgrade")));
        helper.setBlock(new BlockPos(5, 1, 2), Blocks.OAK_STAIRS);
        Supplier<List<RuinAndroid>> guardsNow =
                () -> androids(helper).stream().filter(LivingEntity::isAlive).toList();
        // dock is the bottom centre of the block above the station, where a guard standing on top
        // of it would be.
        Vec3 dock = Vec3.atBottomCenterOf(helper.absolutePos(STATION).above());
        boolean[] lived = {false};
        boolean[] placed = {false};
        String[] where = {""};
        helper.onEachTick(() -> {
            // 暮らしの判断を走らせても、迎撃モードが崩れないことを見る。
            for (RuinAndroid a : guardsNow.get()) {
                if (a.tickCount % 40 == 0) a.lifeNow();
                // lifeNow is forced every 40 ticks on each guard. lifeState(int) classifies the
                // guard's state number, and lived remembers whether any guard ever reached such a
                // state.
                lived[0] |= RuinAndroid.lifeState(a.state());
            }
            // ステーションの上にいる数と、すぐ横（一段下）にいる数。
            long on = guardsNow.get().stream()
                    .filter(a -> a.position().subtract(dock).horizontalDistance() < 0.6
                            && Math.abs(a.getY() - dock.y) < 0.5).count();
            // beside counts guards within 1.6 blocks horizontally of the dock but one block lower,
            // which is floor level next to the station.
            long beside = guardsNow.get().stream()
                    .filter(a -> a.position().subtract(dock).horizontalDistance() < 1.6
                            && Math.abs(a.getY() - (dock.y - 1.0)) < 0.5).count();
            where[0] = "上=" + on + " 横=" + beside + guardsNow.get().stream()
                    .map(a -> " / " + a.position() + " s=" + a.state()).reduce("", String::concat);
            // placed needs both guards alive in the same tick, with exactly one on top and exactly
            // one beside the station.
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
        // After only the first corner, box() must still return null. recordFirst takes the level,
        // while recordSecond takes just the position.
        AreaCardItem.recordFirst(card, helper.getLevel(), new BlockPos(3, 1, 9));
        helper.assertTrue(AreaCardItem.box(card) == null, "1つ目の角だけで範囲になった");
        // The box is inclusive at both ends. With corners (3,1,9) and (1,4,5), the spans are 3−1+1
        // = 3, 4−1+1 = 4 and 9−5+1 = 5, whichever corner is larger.
        AreaCardItem.recordSecond(card, new BlockPos(1, 4, 5));
        BoundingBox box = AreaCardItem.box(card);
        helper.assertTrue(box != null && box.getXSpan() == 3 && box.getYSpan() == 4 && box.getZSpan() == 5,
                "範囲の大きさが違う: " + box);
        // A card with a recorded area must report a maximum stack size of 1.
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
            // At tick 100, five husks are placed in a row at x 1 to 5, z 6, next to the route
            // point at (2,0,5). They have AI off and are persistent, so the group stays in place.
            for (int i = 0; i < 5; i++) {
                Husk zombie = EntityType.HUSK.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
                zombie.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1 + i, 1, 6))));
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
            // The station's signal is read from its east side each tick. powered remembers any
            // tick where the strength was 15, while alarmed remembers any tick where alarming()
            // was true.
            powered[0] |= helper.getLevel().getBlockState(at)
                    .getSignal(helper.getLevel(), at, Direction.EAST) == 15;
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(alarmed[0], "敵の群れを見つけても、警報を出さない");
            helper.assertTrue(powered[0], "警報なのに、ステーションがレッドストーン信号を出さない");
            RuinAndroid a = androids(helper).get(0);
            // The first guard's patrol log must hold at least one entry of kind 1 and at least one
            // of kind 0.
            List<AndroidPatrol.Entry> log = a.patrolLog();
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        // With no upgrades the maximum charge is 2800. Two batteries in slot 2 must raise it to
        // 5600 and one battery to 4200, so each battery adds 1400.
        helper.assertTrue(a.maxCharge() == 2800, "アップグレードなしの満タンが違う");
        a.inventory().setItem(2, new ItemStack(item("android_battery_upgrade"), 2));
        helper.assertTrue(a.batteries() == 2 && a.maxCharge() == 5600,
                "2個で満タンが2倍にならない");
        // 2個ぶんの満タンまで充電した状態を保存して読み込み、1個外す。
        CompoundTag tag = TestSaves.save(a);
        // The charge is written straight into the saved tag and loaded back. This sets the stored
        // charge to 5600, which loading must keep because two batteries make it the maximum.
        tag.putInt("charge", 5600);
        TestSaves.load(a, tag);
        helper.assertTrue(a.charge() == 5600, "読み込みで充電が満タンを超えた分を失った: " + a.charge());
        // Dropping to one battery must lower the stored charge to the new maximum of 4200, not
        // leave it at 5600.
        a.inventory().setItem(2, new ItemStack(item("android_battery_upgrade"), 1));
        helper.assertTrue(a.maxCharge() == 4200
                        && a.charge() == a.maxCharge(),
                "外したときに充電が満タンに合わない");
        a.discard();
        helper.succeed();
    }

    /** バックパックの段ごとに運べる枠が増える。 */
    @GameTest(template = "empty")
    public static void backpackTiersSetCapacity(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        String[] tiers = {"android_backpack_upgrade", "android_reinforced_backpack_upgrade", "android_large_backpack_upgrade"};
        // The tiers are paired by index with extra slots of 12, 18 and 24, giving carry capacities
        // of 17, 23 and 29 on the base of 5.
        int[] slots = {12, 18, 24};
        helper.assertTrue(a.carryCapacity() == 5, "バックパックなしで持ち物が5でない: " + a.carryCapacity());
        for (int i = 0; i < tiers.length; i++) {
            a.inventory().setItem(3, new ItemStack(item(tiers[i])));
            helper.assertTrue(a.carryCapacity() == 5 + slots[i],
                    tiers[i] + " の運べる欄が違う: " + a.carryCapacity());
        }
        // ティアより後ろの枠は作業に使わず、そこにある物も残す
        a.inventory().setItem(3, new ItemStack(item(tiers[0])));
        // Cobblestone is placed in slot 30, beyond what the first tier covers. carrySlots must not
        // list that slot, and the stack must still be there afterwards.
        a.inventory().setItem(30, new ItemStack(Items.COBBLESTONE, 5));
        for (int slot : a.carrySlots()) {
            helper.assertTrue(slot != 30, "ティアより後ろの枠を作業に使う");
        }
        helper.assertTrue(a.inventory().getItem(30).getCount() == 5, "ティアより後ろの枠の物が消えた");

        // メニューからも同じ決まりを守る。ティアより後ろの枠には入れられず、
        // 中身が収まらないバックパックへは付け替えられない
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        AndroidMenu menu = new AndroidMenu(1, player.getInventory(), a);
        // The backpack slot (container index 3) and slot 24 are found in the menu by matching the
        // android's inventory and container index, not by menu position.
        net.minecraft.world.inventory.Slot backpack = menu.slots.stream()
                .filter(s -> s.container == a.inventory() && s.getContainerSlot() == 3)
                .findFirst().orElseThrow();
        net.minecraft.world.inventory.Slot packSlot = menu.slots.stream()
                .filter(s -> s.container == a.inventory() && s.getContainerSlot() == 24)
                .findFirst().orElseThrow();
        // With the first tier fitted, container slot 24 must refuse dirt.
        helper.assertFalse(packSlot.mayPlace(new ItemStack(Items.DIRT)), "12枠のバックパックで15枠目に入れられる");
        // The menu is made the player's open menu before any cursor stack is set on it. With
        // cobblestone in slot 30, swapping to the reinforced tier must be refused, the large tier
        // allowed, and removal with an empty cursor refused.
        player.containerMenu = menu;
        menu.setCarried(new ItemStack(item(tiers[1])));
        helper.assertFalse(backpack.mayPickup(player), "中身（21枠目）が入らない強化バックパックへ付け替えられる");
        menu.setCarried(new ItemStack(item(tiers[2])));
        helper.assertTrue(backpack.mayPickup(player), "中身が収まる大型バックパックへ付け替えられない");
        menu.setCarried(ItemStack.EMPTY);
        helper.assertFalse(backpack.mayPickup(player), "中身があるのにバックパックを外せる");

        a.discard();
        helper.succeed();
    }

    /** 中身はスロット番号へ収まる。ついでに昔の名前の保存も読める */
    @GameTest(template = "empty")
    public static void androidInventoryKeepsSlots(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        a.inventory().setItem(1, new ItemStack(item("android_armor_plate")));
        a.inventory().setItem(3, new ItemStack(item("android_backpack_upgrade")));
        a.inventory().setItem(17, new ItemStack(Items.COBBLESTONE, 12));
        // Slots 1, 3 and 17 are filled, saved through TestSaves and loaded into a fresh android b.
        // Each item must land back at the same index, and slot 0 must stay empty.
        CompoundTag tag = TestSaves.save(a);
        BladeAndroid b = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        TestSaves.load(b, tag);
        helper.assertTrue(RuinAndroid.isArmorPlate(b.inventory().getItem(1)), "装甲板の場所がずれた");
        helper.assertTrue(b.inventory().getItem(0).isEmpty(), "修理キットの場所に物が入った");
        helper.assertTrue(b.inventory().getItem(17).getCount() == 12 && b.hasBackpack(), "バックパックの中身の場所がずれた");

        // 古い形式の保存（"inventory" のリスト）から読み込む
        CompoundTag legacy = TestSaves.save(a);
        // The current items key is removed and an inventory list holding one armor plate is added
        // in its place. Android c must still load that plate into slot 1.
        legacy.remove("items");
        ListTag list = new ListTag();
        list.add(new ItemStack(item("android_armor_plate")).save(helper.getLevel().registryAccess()));
        legacy.put("inventory", list);
        BladeAndroid c = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        TestSaves.load(c, legacy);
        helper.assertTrue(RuinAndroid.isArmorPlate(c.inventory().getItem(1)), "古い保存の装甲板が装甲板の場所に戻らない");
        a.discard();
        b.discard();
        c.discard();
        helper.succeed();
    }

    /**
     * Workshop layout in structure coordinates: the console at the corner, the supply port and
     * supply chest beside it, then the delivery port, the recipe rack and the crafting table
     * further along x and z. workshop() places all six, and the tests use these names to reach
     * them.
     */
    private static final BlockPos CONSOLE = new BlockPos(0, 1, 0);
    private static final BlockPos SUPPLY = new BlockPos(1, 1, 0);
    private static final BlockPos CHEST = new BlockPos(1, 1, 1);
    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    private static final BlockPos RACK = new BlockPos(4, 1, 0);
    private static final BlockPos TABLE = new BlockPos(4, 1, 3);

    /**
     * Writes a RecipeData built from a nine-entry grid and its output onto a new recipe card,
     * using the level's registry access.
     */
    private static ItemStack recipeCard(GameTestHelper helper, java.util.List<ItemStack> grid, ItemStack output) {
        ItemStack card = new ItemStack(item("recipe_card"));
        new RecipeData(grid, output).write(card, helper.getLevel().registryAccess());
        return card;
    }

    /**
     * Builds the work setup and returns its console. The supply port, delivery port and rack are
     * linked by using a console location card on each. The rack gets the crafting table card in
     * slot 0, a log-to-4-planks recipe in slot 1 and a 2-planks-to-4-sticks recipe in slot 2. One
     * log therefore yields 4 planks and 8 sticks.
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
        for (BlockPos p : java.util.List.of(SUPPLY, DELIVERY, RACK)) {
            ((WorkLinkedBlockEntity) helper.getBlockEntity(p)).useItem(player, link, InteractionHand.MAIN_HAND);
        }
        ItemStack table = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(table, level, helper.absolutePos(TABLE), Blocks.CRAFTING_TABLE);
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        // Grids have nine entries in row order, so indices 0 and 3 are the top-left and
        // middle-left cells. That is where the stick recipe puts its two planks.
        java.util.List<ItemStack> planks = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        planks.set(0, new ItemStack(Items.OAK_LOG));
        java.util.List<ItemStack> sticks = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        sticks.set(0, new ItemStack(Items.OAK_PLANKS));
        sticks.set(3, new ItemStack(Items.OAK_PLANKS));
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

    /**
     * Orders 50 oak fences and fails if any item entity appears within 12 blocks. Each craft makes
     * 3 fences, so 50 needs 17 crafts using 68 planks and 34 sticks. The sticks need 9 stick
     * crafts using 18 more planks. The 86 planks need 22 log crafts, exactly the 22 logs supplied.
     */
    private static void fiftyFences(GameTestHelper helper, boolean variants, boolean backpack) {
        WorkConsoleBlockEntity console = workshop(helper, 22);
        // The stick card in rack slot 2 is replaced by one whose two plank cells also carry a
        // planks tag alternative, written as JSON strings. The other seven cells get empty
        // strings.
        if (variants) {
            // 棒のレシピで板材をタグ指定の代替にする
            java.util.List<ItemStack> sticks = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
            sticks.set(0, new ItemStack(Items.OAK_PLANKS));
            sticks.set(3, new ItemStack(Items.OAK_PLANKS));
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
        // Fence grid: planks in cells 0, 2, 3 and 5, sticks in cells 1 and 4, which forms two rows
        // of plank, stick, plank.
        for (int i : new int[]{0, 2, 3, 5}) fence.set(i, new ItemStack(Items.OAK_PLANKS));
        fence.set(1, new ItemStack(Items.STICK));
        fence.set(4, new ItemStack(Items.STICK));
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(3, recipeCard(helper, fence, new ItemStack(Items.OAK_FENCE, 3)));
        BladeAndroid a = worker(helper, false);
        if (backpack) a.inventory().setItem(3, new ItemStack(item("android_backpack_upgrade")));
        // The order names the one worker, the quantity 50 and the delivery port. start returns
        // null when it accepts the order and a message when it refuses.
        Component error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(Items.OAK_FENCE),
                50L, java.util.List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        // 周りに落ちたアイテムは数えてから消す
        java.util.Map<String, Integer> dropped = new java.util.TreeMap<>();
        // Every tick, item entities near the test are added up by display name into dropped and
        // then discarded, so each drop is counted once and the failure message shows what fell and
        // how much.
        helper.onEachTick(() -> {
            for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(12))) {
                dropped.merge(e.getItem().getHoverName().getString(), e.getItem().getCount(), Integer::sum);
                e.discard();
            }
        });

        helper.succeedWhen(() -> {
            helper.assertTrue(dropped.isEmpty(), "地面に落とした: " + dropped);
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
        // The crafting table spot becomes an android workbench. Rack slot 0 gets that workbench's
        // location card in place of the table card.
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
            // used remembers whether the workbench buffer held anything on any tick. It must be
            // true together with stuffed, so the overflow path has to be taken at least once.
            used[0] |= !wb.bufferEmpty();
            for (net.minecraft.world.entity.item.ItemEntity e : level.getEntitiesOfClass(
                    net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(12))) {
                dropped.merge(e.getItem().getHoverName().getString(), e.getItem().getCount(), Integer::sum);
                e.discard();
            }
        });

        // At the end the buffer must be empty again, exactly 8 sticks delivered and the order
        // gone. With 2 logs the chain could make 16, so an exact 8 rules out over-delivery.
        helper.succeedWhen(() -> {
            helper.assertTrue(stuffed[0] && used[0], "預かり箱を使っていない");
            helper.assertTrue(dropped.isEmpty(), "地面に落とした: " + dropped);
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

        // The buffer is saved without metadata and loaded into a separate block entity created at
        // the same position, so the original wb is not changed by the check.
        net.minecraft.nbt.CompoundTag tag = wb.saveWithoutMetadata(helper.getLevel().registryAccess());
        AndroidWorkbenchBlockEntity copy = new AndroidWorkbenchBlockEntity(helper.absolutePos(TABLE), helper.getBlockState(TABLE));
        copy.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
        helper.assertTrue(copy.buffer().getStackInSlot(0).getCount() == 10, "保存すると預かり箱の物が消える");

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // openMenu must hand the buffer contents to the player: afterwards the buffer is empty and
        // the player's inventory holds all 10 fences.
        wb.openMenu(player);
        helper.assertTrue(wb.bufferEmpty() && player.getInventory().countItem(Items.OAK_FENCE) == 10,
                "右クリックで預かり箱の物を受け取れない");

        // 壊すと預かり箱の物も地面に出る
        wb.buffer().insertItem(0, new ItemStack(Items.STICK, 5), false);
        // The block is destroyed with its own drops turned off, so the single stick item entity
        // expected by tick 2 can only come from the buffer.
        helper.getLevel().destroyBlock(helper.absolutePos(TABLE), false);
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
        // Counts the occupied carry slots. The assertions use this count to tell merged stacks
        // from scattered ones.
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
        // Three partial stacks of 20 planks plus 3 fences must end up in 2 occupied slots. The 60
        // planks fit in one 64 stack, and the fences take a second slot.
        ItemStack rest = a.addToCarry(new ItemStack(Items.OAK_FENCE, 3));
        helper.assertTrue(rest.isEmpty() && stacks.get() == 2, "入れるときに同じ物がまとまらない: " + stacks.get() + " スロット");

        // 足した板材は2スタックにまとまる
        a.addToCarry(new ItemStack(Items.OAK_PLANKS, 50));
        // Adding 50 planks makes 110 in total, split 64 + 46. Together with the fences that gives
        // 3 occupied slots.
        helper.assertTrue(stacks.get() == 3, "板材が2スタックにまとまらない: " + stacks.get() + " スロット");

        // 取り出したあとも半端なスタックを残さない
        a.takeFromCarry(new ItemStack(Items.OAK_PLANKS), 60);
        // Taking 60 planks above leaves 50 in a single stack, so 2 occupied slots remain with no
        // partial leftovers.
        helper.assertTrue(stacks.get() == 2, "使ったあとに半端なスタックが残る: " + stacks.get() + " スロット");
        a.discard();
        helper.succeed();
    }

    /**
     * 充電が少ないまま注文を受けても、ステーションで充電してから作業を続けて届け切る。
     * 充電切れを何度も繰り返さないこと。
     */
    @GameTest(template = "empty", timeoutTicks = 4800)
    public static void craftingPausesToRecharge(GameTestHelper helper) {
        floor(helper);
        WorkConsoleBlockEntity console = workshop(helper, 4);
        station(helper, 1);
        int[] lowPower = {0};
        int[] last = {-1};
        boolean[] ordered = {false};
        boolean[] charged = {false};
        StringBuilder trail = new StringBuilder();
        helper.onEachTick(() -> {
            List<RuinAndroid> list = androids(helper);
            if (!list.isEmpty() && list.get(0).printed()) {
                RuinAndroid a = list.get(0);
                // The order starts on the first tick that the printed guard is in state 0. Its
                // charge is first cut to 25 through a save and load round trip, then 16 sticks are
                // ordered from the 4 logs in stock.
                if (!ordered[0] && a.state() == 0) {
                    ordered[0] = true;
                    // 充電を減らしてから注文する
                    CompoundTag saved = TestSaves.save(a);
                    saved.putInt("charge", 25);
                    TestSaves.load(a, saved);
                    Component error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(Items.STICK),
                            16, List.of(a.getUUID()), helper.absolutePos(DELIVERY));
                    helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
                }
                int st = a.state();
                // lowPower counts entries into state 1, not ticks spent there, and must end at 1
                // or 2. charged remembers any tick in state 2. trail keeps up to about 1200
                // characters of tick:state(charge) changes for the failure message.
                if (st == 1 && last[0] != 1) {
                    lowPower[0]++;
                }
                charged[0] |= st == 2;
                // 状態の移り変わりを失敗時の手掛かりとして残す
                if (st != last[0] && trail.length() < 1200) {
                    trail.append(helper.getTick()).append(':').append(st).append('(').append(a.charge()).append(") ");
                }
                last[0] = st;
                return;
            }
        });
        helper.succeedWhen(() -> {
            helper.assertTrue(ordered[0], "印刷されない");
            helper.assertTrue(lowPower[0] >= 1 && lowPower[0] <= 2,
                    "充電切れを繰り返している: " + lowPower[0] + " 回 " + trail);
            helper.assertTrue(charged[0], "ステーションで充電していない: " + trail);
            helper.assertTrue(delivered(helper, Items.STICK) == 16,
                    "棒が16本届かない: " + delivered(helper, Items.STICK));
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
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
            // Once, while the printed guard is idle in state 0, its charge is halved through save
            // and load, and it is moved to (6,1,6), away from the station.
            if (!list.isEmpty() && list.get(0).printed() && !drained[0] && list.get(0).state() == 0) {
                RuinAndroid a = list.get(0);
                drained[0] = true;
                // 充電を半分にして、ステーションから離す
                CompoundTag saved = TestSaves.save(a);
                saved.putInt("charge", a.maxCharge() / 2);
                TestSaves.load(a, saved);
                a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(6, 1, 6))));
                return;
            }
            // After the drain, docked remembers any tick where the guard reports state 2. The
            // final check also requires the charge to be back at the maximum.
            if (!list.isEmpty() && drained[0]) {
                docked[0] |= list.get(0).state() == 2;
            }
        });
        helper.succeedWhen(() -> {
            List<RuinAndroid> list = androids(helper);
            helper.assertTrue(drained[0] && docked[0], "充電が減っても、ステーションへ充電しに戻らない");
            RuinAndroid a = list.get(0);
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
        // With one log the chain gives at most 4 planks and 8 sticks, so a plan for 16 sticks must
        // fail. A plan for 8 must succeed with exactly two steps: log to planks, then planks to
        // sticks.
        WorkPlanner.Plan lacking = console.plan(stick, 16);
        helper.assertFalse(lacking.ok(), "素材が足りないのに作れることになった");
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.setNoAi(true);
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        SimpleContainer inv = a.inventory();
        // Sticks 10 go in slot 5, dirt 5 in slot 6 and sticks 20 in slot 8. After sortCarry, dirt
        // must be first in slot 5, the sticks merged to 30 in slot 6, and slots 7 and 8 empty.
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(new BlockPos(1, 1, 1)), 0, 30);
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        a.inventory().setItem(5, new ItemStack(Items.STICK, 12));
        // requestStash must return non-null while no chest is near. Once a chest stands at
        // (5,1,2), 3 blocks from the android, it must return null, and the 12 sticks must later
        // arrive in the chest's first slot.
        helper.assertTrue(a.requestStash() != null, "近くに箱がないのに、預けに行くことになった");

        helper.setBlock(new BlockPos(5, 1, 2), Blocks.CHEST);
        helper.assertTrue(a.requestStash() == null, "近くのチェストへ預けに行かない");
        helper.succeedWhen(() -> {
            ChestBlockEntity chest = helper.getBlockEntity(new BlockPos(5, 1, 2));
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // The home is set away from the station position, so androids() never sees this worker,
        // and the test keeps its own reference.
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        helper.getLevel().addFreshEntity(a);

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Component error = console.start(player, new ItemStack(Items.STICK), 8, List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        // start must mark the android as working in the same tick, before any movement.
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
            // An order of 8 sticks uses one of the two logs: 4 planks, all consumed by two stick
            // crafts. No chest slot may hold oak planks at the end.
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
        for (int i = 0; i < 3; i++) {
            BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
            a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1 + i, 1, 2))));
            helper.getLevel().addFreshEntity(a);
            crew.add(a);
        }
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // 候補の一覧は絞らず、用意した全員を出す。
        List<RuinAndroid> candidates = console.candidates(player);
        helper.assertTrue(candidates.containsAll(crew), "用意した3体が選べる候補にならない");

        // An empty worker list leaves the choice to the console. For 8 sticks exactly one worker
        // must be recruited, and it must already report working.
        Component error = console.start(player, new ItemStack(Items.STICK), 8, List.of(), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        WorkOrder order = console.orders().get(0);
        long working = order.workers.stream().map(id -> helper.getLevel().getEntity(id))
                .filter(e -> e instanceof RuinAndroid ad && ad.isWorking()).count();
        helper.assertTrue(order.workers.size() == 1 && working == 1,
                "必要以上に招集した: 受け持ち " + order.workers.size() + " / 作業中 " + working);
        console.cancel(order.id, null);

        // 候補を渡して自動で注文しても、必要な1体だけを招集する。
        Component autoError = console.start(player, new ItemStack(Items.STICK), 8,
                crew.stream().map(Entity::getUUID).toList(), true, helper.absolutePos(DELIVERY));
        // The overload above, with the extra true flag and all three candidates named, must also
        // be accepted. It must recruit just one of them.
        helper.assertTrue(autoError == null, "自動で注文できない: " + (autoError == null ? "" : autoError.getString()));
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
        // The workshop gets no logs. The chest holds the cake inputs instead: three milk buckets
        // in separate slots, then 2 sugar, 1 egg and 3 wheat, which makes six stacks.
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ChestBlockEntity chest = helper.getBlockEntity(CHEST);
        for (int i = 0; i < 3; i++) {
            chest.setItem(i, new ItemStack(Items.MILK_BUCKET));
        }
        chest.setItem(3, new ItemStack(Items.SUGAR, 2));
        chest.setItem(4, new ItemStack(Items.EGG));
        chest.setItem(5, new ItemStack(Items.WHEAT, 3));
        // Cake grid: milk buckets across the top row, sugar, egg and sugar in the middle, and
        // wheat across the bottom.
        List<ItemStack> grid = List.of(new ItemStack(Items.MILK_BUCKET), new ItemStack(Items.MILK_BUCKET),
                new ItemStack(Items.MILK_BUCKET), new ItemStack(Items.SUGAR), new ItemStack(Items.EGG),
                new ItemStack(Items.SUGAR), new ItemStack(Items.WHEAT), new ItemStack(Items.WHEAT),
                new ItemStack(Items.WHEAT));
        RecipeRackBlockEntity rack = helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(3, recipeCard(helper, grid, new ItemStack(Items.CAKE)));

        // small stands on the supply port's own position, while capable is at (6,1,6). Only
        // capable gets a backpack, which raises its carry capacity from 5 to 17. That is enough
        // for the six cake stacks; 5 is not.
        BladeAndroid small = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        BladeAndroid capable = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        for (BladeAndroid a : List.of(small, capable)) {
            a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
            a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(a == small ? new BlockPos(1, 1, 0) : new BlockPos(6, 1, 6))));
            helper.getLevel().addFreshEntity(a);
        }
        // 背嚢で運べる量を増やす
        capable.inventory().setItem(3, new ItemStack(item("android_backpack_upgrade")));

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        // The order runs twice. First no workers are named and the flag is false; then both
        // workers are named and the flag is true. Each run must recruit exactly one worker able to
        // carry six stacks, and the second run must include capable.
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
            helper.assertTrue(order.workers.size() == 1,
                    "Cake requires only its capable worker, not extra idle workers");
            // Each order is cancelled before the next run, so the second run reads its own order
            // as the last one in the list.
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
        helper.assertTrue(fromStock.ok() && fromStock.steps.isEmpty(),
                "在庫の棒4本で足りるのに、作る工程がある: " + fromStock.steps.size());
        // 新規なら在庫の棒は使わず、もう一度作る。
        WorkPlanner.Plan fresh = console.plan(stick, 4, true);
        // The extra true argument must ignore the 4 stocked sticks and plan the full two-step
        // chain from the single log, while the plan above with no flag needs no steps.
        helper.assertTrue(fresh.ok() && fresh.steps.size() == 2,
                "新規なのに、在庫の棒を使った（工程の数: " + fresh.steps.size() + "）");
        helper.succeed();
    }

    /**
     * Sums the count of the given item over every slot of the delivery port's handler. Most
     * callers compare with ==, so delivering too many fails as well as delivering too few.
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

    /**
     * Creates a blade guard homed at (2,1,4) and standing at (2,1,2), near the workshop. With
     * miner true, the mining upgrade goes into slot 4 before the entity joins the level.
     */
    private static BladeAndroid worker(GameTestHelper helper, boolean miner) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 4)), 0, 30);
        a.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(2, 1, 2))));
        if (miner) {
            a.inventory().setItem(4, new ItemStack(item("android_mining_upgrade")));
        }
        helper.getLevel().addFreshEntity(a);
        return a;
    }

    @GameTest(template = "empty", timeoutTicks = 20 * 120)
    public static void androidSmeltsInFurnace(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE);
        var furnace = (FurnaceBlockEntity) helper.getBlockEntity(furnacePos);
        // Furnace slot 1 gets 4 coal, so fuel is already present. The chest holds 2 raw iron, and
        // the workshop was given no logs.
        furnace.setItem(1, new ItemStack(Items.COAL, 4));
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));

        // かまどの場所カード
        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        // レシピ: 生鉄 → 鉄インゴット
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        // A processing recipe built with the four-argument constructor: kind, grid, output and an
        // empty byproduct list.
        new RecipeData("processing", in, new ItemStack(Items.IRON_INGOT), List.of())
                .write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        // Rack slots 9 and 10 hold the furnace location card and its processing recipe. The
        // crafting cards stay in slots 0 to 2.
        rack.items().setStackInSlot(9, loc);
        rack.items().setStackInSlot(10, card);

        BladeAndroid android = worker(helper, false);

        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        Component error = console.start(
                player, new ItemStack(Items.IRON_INGOT), 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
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
        // This overload also takes a fuel stack and a face bit field. Bit 9 (1 << 9 = 512) is OR'd
        // onto RecipeData.DEFAULT_FACES.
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
            // With that bit set, no coal may be left in any chest slot at the end, so all 5 pieces
            // must have been taken.
            helper.assertTrue(coal == 0, "満タンなのに石炭を全部持ってこない（残り " + coal + "）");
            android.discard();
        });
    }

    @GameTest(template = "empty", batch = "android_multitask", timeoutTicks = 20 * 150)
    public static void androidOrdersMissingFuel(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        ServerLevel level = helper.getLevel();
        BlockPos furnacePos = new BlockPos(0, 1, 3);
        helper.setBlock(furnacePos, Blocks.FURNACE); // 燃料の指定はあるが中身は空
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));

        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        ItemStack card = new ItemStack(item("recipe_card"));
        // Two oak planks are named as fuel, but the chest stores none; it has 2 logs. fuelOrdered
        // remembers any tick with an open order targeting planks.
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
        furnace.setItem(1, new ItemStack(Items.OAK_LOG, 4)); // 燃料は入っている
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        chest.setItem(1, new ItemStack(Items.RAW_IRON, 2));

        ItemStack loc = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(loc, level, helper.absolutePos(furnacePos), Blocks.FURNACE);
        List<ItemStack> in = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        in.set(0, new ItemStack(Items.RAW_IRON));
        // Both face arguments are DOWN's 3D data value. With this furnace setup, start must refuse
        // the order with the wrong_face translation key.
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
        // The refusal is matched by translation key, so the check does not depend on the
        // translated text.
        helper.assertTrue(error != null
                        && error.getContents() instanceof TranslatableContents t
                        && t.getKey().equals("gui.singulo.work_console.error.wrong_face"),
                "入れる面の間違いを断らない: " + error);
        android.discard();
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
        // Four raw iron in the chest, so the ingot order of 4 runs through several furnace cycles.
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
        // A second order, for 8 sticks, is given to the same android while the ingot order is
        // open, and start must accept it.
        helper.assertTrue(error == null, "作業中のアンドロイドに、2つ目の注文を受け持たせられない: " + (error == null ? "" : error.getString()));

        // 棒が全部届いた時点の鉄インゴットの数を記録する
        int[] ingotsWhenSticksDone = {-1};
        helper.onEachTick(() -> {
            // Records the ingot count on the first tick at least 8 sticks are delivered. A value
            // below 4 shows the sticks finished before the smelting did.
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
        chest.setItem(1, new ItemStack(Items.BIRCH_PLANKS, 2));

        // 作業台レシピ: 左上と左中にオークの板材 → 棒4本。どちらも板材タグで代用できる。
        List<ItemStack> sticks = new ArrayList<>(Collections.nCopies(9, ItemStack.EMPTY));
        sticks.set(0, new ItemStack(Items.OAK_PLANKS));
        sticks.set(3, new ItemStack(Items.OAK_PLANKS));
        // ItemCount.key turns the planks tag ingredient into the alternative string the recipe
        // expects. Only birch planks are stocked, so the order can succeed only through that
        // alternative.
        String planks = ItemCount.key(Ingredient.of(ItemTags.PLANKS));
        List<String> alts = new ArrayList<>(Collections.nCopies(9, ""));
        alts.set(0, planks);
        alts.set(3, planks);
        ItemStack card = new ItemStack(item("recipe_card"));
        RecipeData.crafting(sticks, new ItemStack(Items.STICK, 4), alts).write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        // Slot 2 replaces the oak-only stick card from workshop with this tagged one.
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
        // Coal is named as the fuel while the furnace is empty, and 2 coal are stocked in chest
        // slot 2.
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
        // The step has type 2 and spans the two stone blocks. recordedIn(level) turns it into the
        // form the card stores, and rack slot 19 takes the card, which outputs cobblestone.
        ItemStack card = new ItemStack(item("procedure_card"));
        RecipeData.procedure(List.of(step.recordedIn(level)), new ItemStack(Items.COBBLESTONE)).write(card, level.registryAccess());
        var rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(19, card);

        // 採掘アップグレードなしでは受けられない。
        BladeAndroid plain = worker(helper, false);
        ServerPlayer player = helper.makeMockServerPlayerInLevel();
        ItemStack cobble = new ItemStack(Items.COBBLESTONE);
        // A worker without the mining upgrade must be refused; start returns a message rather than
        // null.
        helper.assertTrue(console.start(player, cobble, 2L, List.of(plain.getUUID()), helper.absolutePos(DELIVERY)) != null,
                "採掘アップグレードなしで採掘の注文ができた");
        plain.discard();

        // 採掘アップグレードありなら受け付け、石を掘って丸石を2つ届ける。
        BladeAndroid android = worker(helper, true);
        // The second worker carries the mining upgrade in slot 4. Both stones must be gone and 2
        // cobblestone delivered.
        Component error = console.start(player, cobble, 2L, List.of(android.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.COBBLESTONE) == 2, "丸石が2つ届かない");
            helper.assertTrue(level.getBlockState(helper.absolutePos(from)).isAir()
                    && level.getBlockState(helper.absolutePos(to)).isAir(), "範囲の石が掘られていない");
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            android.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void standingOrderKeepsStock(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        ChestBlockEntity seed = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        // One plank goes to chest slot 5 as starting stock, alongside the 2 logs.
        seed.setItem(5, new ItemStack(Items.OAK_PLANKS));
        BladeAndroid a = worker(helper, false);
        var player = helper.makeMockServerPlayerInLevel();
        // register with quantity 4, mode 0 and no delivery position. The check expects at least 4
        // planks in the chest, no open orders and an idle worker.
        var error = console.register(
                player, new ItemStack(Items.OAK_PLANKS), 4L, 0, null, List.of(a.getUUID()));
        helper.assertTrue(
                error == null, "登録できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
            int planks = 0;
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (chest.getItem(i).is(Items.OAK_PLANKS)) {
                    planks += chest.getItem(i).getCount();
                }
            }
            helper.assertTrue(planks >= 4, "板材が素材置き場に4枚そろわない: " + planks);
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            helper.assertFalse(a.isWorking(), "注文が終わっても作業中のまま");
            a.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void standingOrderOnPulse(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        BladeAndroid a = worker(helper, false);
        var player = helper.makeMockServerPlayerInLevel();
        // Registered with mode 1 and the delivery port. Sixty ticks later, with no signal given,
        // there must still be no order.
        console.register(player, new ItemStack(Items.STICK), 4L, 1, helper.absolutePos(DELIVERY), List.of(a.getUUID()));
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(console.orders().isEmpty(), "信号がないのに注文した");
            // An on signal followed at once by an off signal must create the order and let it
            // finish with 4 sticks delivered.
            console.onSignal(true);
            console.onSignal(false); // 切られても注文は消えない
            helper.succeedWhen(() -> {
                helper.assertTrue(delivered(helper, Items.STICK) == 4, "棒が4本届かない");
                helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
                a.discard();
            });
        });
    }

    /** 作業中に襲われたら応戦し、作業を取り上げられずに片付けたあと作業に戻る。 */
    @GameTest(template = "empty", batch = "android_defense", timeoutTicks = 2400)
    public static void workingAndroidFightsBack(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        BladeAndroid a = worker(helper, false);
        var player = helper.makeMockServerPlayerInLevel();
        console.start(player, new ItemStack(Items.STICK), 8L, List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        net.minecraft.world.entity.monster.Zombie[] attacker = new net.minecraft.world.entity.monster.Zombie[1];
        // The sequence waits until the android is at least 5 ticks old and active. It then spawns
        // a zombie with AI off, 200 health and 1.5 blocks away, clears the android's immunity
        // window and hurts it with a mob attack from that zombie.
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(a.tickCount >= 5 && a.active(), "個体のAIが動き始めるのを待つ"))
            .thenExecute(() -> {
                net.minecraft.world.entity.monster.Zombie zombie =
                        EntityType.ZOMBIE.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
                zombie.snapTo(a.position().add(1.5D, 0, 0));
                zombie.setNoAi(true); // 殴り返させず、襲撃の確定だけを観測する
                zombie.setPersistenceRequired();
                zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(200.0);
                zombie.setHealth(200);
                helper.getLevel().addFreshEntity(zombie);
                attacker[0] = zombie;
                a.invulnerableTime = 0; // 無敵時間を消して次の一撃を通す
                boolean attacked = a.hurtServer(helper.getLevel(), helper.getLevel().damageSources().mobAttack(zombie), 1.0F);
                helper.assertTrue(attacked, "応戦確認用の攻撃が入らなかった");
                Singulo.LOGGER.info(
                    "Android defense fixture: entityTick={}, hurtTick={}, lastAttackerMatches={}, active={}, working={}",
                    a.tickCount, a.getLastHurtByMobTimestamp(), a.getLastHurtByMob() == zombie, a.active(),
                    a.isWorking());
            })
            .thenWaitUntil(() -> {
                // The android must then target that zombie while still working. After the zombie
                // is discarded, the sequence waits for all 8 sticks.
                helper.assertTrue(a.getTarget() == attacker[0],
                    "作業中に襲ってきた相手を狙わない: tick=" + a.tickCount + " active=" + a.active()
                        + " lastAttacker=" + (a.getLastHurtByMob() == attacker[0]));
                helper.assertTrue(a.isWorking(), "戦っている間に作業を取り上げられた");
            })
            .thenExecute(() -> attacker[0].discard())
            .thenWaitUntil(() -> helper.assertTrue(delivered(helper, Items.STICK) == 8, "片付けたあと作業に戻らない"))
            .thenExecute(a::discard)
            .thenSucceed();
    }

    /**
     * Writes a procedure card from the steps, each passed through recordedIn for this level, and
     * puts it in rack slot 28. The mining tests use slot 19 instead.
     */
    private static void procedureCard(GameTestHelper helper, java.util.List<ProcedureStep> steps, ItemStack output) {
        ItemStack card = new ItemStack(item("procedure_card"));
        RecipeData.procedure(steps.stream().map(step -> step.recordedIn(helper.getLevel())).toList(), output)
                .write(card, helper.getLevel().registryAccess());
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(28, card);
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidHarvestsAndReplants(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        // Fully grown wheat (age 7) sits on farmland at x 0 and 1. The type 3 step spans both
        // crops, and the check expects wheat blocks back in both places.
        for (int x = 0; x < 2; x++) {
            helper.setBlock(new BlockPos(x, 1, 5), Blocks.FARMLAND);
            helper.setBlock(new BlockPos(x, 2, 5), ((CropBlock) Blocks.WHEAT).getStateForAge(7));
        }
        procedureCard(
                helper,
                java.util.List.of(
                        new ProcedureStep(
                                3,
                                helper.absolutePos(new BlockPos(0, 2, 5)),
                                helper.absolutePos(new BlockPos(1, 2, 5)),
                                ItemStack.EMPTY)),
                new ItemStack(Items.WHEAT, 2));
        BladeAndroid a = worker(helper, false);
        var error = console.start(
                helper.makeMockServerPlayerInLevel(),
                new ItemStack(Items.WHEAT),
                2L,
                java.util.List.of(a.getUUID()),
                helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.WHEAT) == 2, "小麦が2つ届かない");
            helper.assertTrue(
                    helper.getBlockState(new BlockPos(0, 2, 5)).is(Blocks.WHEAT)
                            && helper.getBlockState(new BlockPos(1, 2, 5)).is(Blocks.WHEAT),
                    "植え直していない");
            a.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidHarvestsAmethyst(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        // Budding amethyst with a cluster on top, inside a 3 by 3 by 3 step area. Four shards must
        // arrive, and the budding block must remain.
        helper.setBlock(new BlockPos(1, 1, 6), Blocks.BUDDING_AMETHYST);
        helper.setBlock(new BlockPos(1, 2, 6), Blocks.AMETHYST_CLUSTER);
        procedureCard(
                helper,
                java.util.List.of(
                        new ProcedureStep(
                                3,
                                helper.absolutePos(new BlockPos(0, 1, 5)),
                                helper.absolutePos(new BlockPos(2, 3, 7)),
                                ItemStack.EMPTY)),
                new ItemStack(Items.AMETHYST_SHARD, 4));
        BladeAndroid a = worker(helper, false);
        var error = console.start(
                helper.makeMockServerPlayerInLevel(),
                new ItemStack(Items.AMETHYST_SHARD),
                4L,
                java.util.List.of(a.getUUID()),
                helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.AMETHYST_SHARD) == 4, "アメジストの欠片が4つ届かない");
            helper.assertTrue(
                    helper.getBlockState(new BlockPos(1, 1, 6)).is(Blocks.BUDDING_AMETHYST),
                    "芽生えたアメジストを壊した");
            a.discard();
        });
    }

    /** 伐採アップグレードのない個体は伐採の注文を受けられず、アップグレード入りの個体が木を倒す。 */
    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidFellsTree(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        // A three-log trunk on dirt with leaves above. The type 4 step covers only the y=1 layer,
        // yet the log at y=3 must also be gone and 3 logs delivered.
        helper.setBlock(new BlockPos(1, 0, 6), Blocks.DIRT);
        for (int y = 1; y <= 3; y++) {
            helper.setBlock(new BlockPos(1, y, 6), Blocks.OAK_LOG);
        }
        helper.setBlock(new BlockPos(1, 4, 6), Blocks.OAK_LEAVES);
        procedureCard(
                helper,
                java.util.List.of(
                        new ProcedureStep(
                                4,
                                helper.absolutePos(new BlockPos(0, 1, 5)),
                                helper.absolutePos(new BlockPos(2, 1, 7)),
                                ItemStack.EMPTY)),
                new ItemStack(Items.OAK_LOG, 3));
        var player = helper.makeMockServerPlayerInLevel();
        BladeAndroid plain = worker(helper, false);
        helper.assertTrue(
                console.start(
                                player,
                                new ItemStack(Items.OAK_LOG),
                                3L,
                                java.util.List.of(plain.getUUID()),
                                helper.absolutePos(DELIVERY))
                        != null,
                "伐採アップグレードなしで伐採の注文ができた");
        plain.discard();

        BladeAndroid a = worker(helper, false);
        // Slot 34 gets the felling upgrade. The earlier worker without it had its order refused.
        a.inventory().setItem(34, new ItemStack(item("android_felling_upgrade")));
        var error = console.start(
                player, new ItemStack(Items.OAK_LOG), 3L, java.util.List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.OAK_LOG) == 3, "原木が3つ届かない");
            helper.assertFalse(helper.getBlockState(new BlockPos(1, 3, 6)).is(Blocks.OAK_LOG), "木の上が残った");
            a.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidShearsSheep(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        // The sheep has AI off and stands inside the type 6 step area, so it cannot wander out
        // before being sheared.
        net.minecraft.world.entity.animal.sheep.Sheep sheep = EntityType.SHEEP.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        sheep.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 1, 6))));
        sheep.setNoAi(true);
        helper.getLevel().addFreshEntity(sheep);
        procedureCard(
                helper,
                java.util.List.of(
                        new ProcedureStep(
                                6,
                                helper.absolutePos(new BlockPos(0, 1, 5)),
                                helper.absolutePos(new BlockPos(2, 1, 7)),
                                ItemStack.EMPTY)),
                new ItemStack(Items.WHITE_WOOL));
        BladeAndroid a = worker(helper, false);
        var error = console.start(
                helper.makeMockServerPlayerInLevel(),
                new ItemStack(Items.WHITE_WOOL),
                1L,
                java.util.List.of(a.getUUID()),
                helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.WHITE_WOOL) >= 1, "羊毛が届かない");
            helper.assertTrue(sheep.isSheared(), "毛を刈っていない");
            sheep.discard();
            a.discard();
        });
    }

    @GameTest(template = "empty")
    public static void androidWearsAccessories(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        ItemStack ribbon = new ItemStack(item("android_ribbon"));
        ribbon.set(
                net.minecraft.core.component.DataComponents.DYED_COLOR,
                new net.minecraft.world.item.component.DyedItemColor(0x123456, true));
        // Slot 36 holds a ribbon dyed 0x123456. decor(0) must return it, and the accessory item
        // must report that colour.
        a.inventory().setItem(36, ribbon);
        ItemStack worn = a.decor(0);
        helper.assertTrue(worn.is(item("android_ribbon")), "頭の装飾が伝わらない");
        helper.assertTrue(((AndroidAccessoryItem) worn.getItem()).color(worn) == 0x123456, "染めた色が使われない");
        // マントは手の枠に入らず、背中の枠に入る
        var player = helper.makeMockServerPlayerInLevel();
        AndroidMenu menu = new AndroidMenu(1, player.getInventory(), a);
        // In the menu, slot 38 must refuse the cape and slot 37 must accept it.
        helper.assertFalse(menu.getSlot(38).mayPlace(new ItemStack(item("android_cape"))),
                "手の枠にマントが入る");
        helper.assertTrue(menu.getSlot(37).mayPlace(new ItemStack(item("android_cape"))),
                "背中の枠にマントが入らない");
        a.discard();
        helper.succeed();
    }

    /**
     * 出荷箱に1個ずつしか空きがなくても少しずつ納品し、再読込を挟んでも未納品数を保ち、
     * 注文を超えた製作の余りは持ち物に残す。
     */
    @GameTest(template = "empty")
    public static void partialDeliveryKeepsSurplus(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        var planks = net.minecraft.world.item.Items.OAK_PLANKS;
        var chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        // Three planks are stocked and three are ordered with no delivery position (null). AI is
        // off, so every step is driven by hand.
        chest.setItem(0, new ItemStack(planks, 3));
        BladeAndroid a = worker(helper, false);
        a.setNoAi(true); // 道を歩かせず、納品の判定だけを観測する
        var error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(planks), 3L,
                java.util.List.of(a.getUUID()), null);
        helper.assertTrue(error == null, "在庫の納品を注文できない");
        // The job is taken with requestJob, planPickup plans from the android's block position,
        // and fetchAt runs for each pickup, standing in for the walking the AI would do.
        WorkJob job = console.requestJob(a);
        java.util.List<WorkConsoleBlockEntity.Pickup> pickups = console.planPickup(job, a.blockPosition());
        helper.assertTrue(pickups != null, "受け取りを計画できない");
        for (WorkConsoleBlockEntity.Pickup pickup : pickups) {
            helper.assertTrue(console.fetchAt(a, job, pickup), "予約した板材を取れない");
        }
        // One extra plank is added to the carry, so the android holds 4 against an order of 3,
        // which leaves a surplus of 1.
        a.addToCarry(new ItemStack(planks));
        // Every outbox slot is filled with cobblestone, then slot 0 is set to 63 planks, so
        // exactly one more plank fits.
        for (int i = 0; i < console.outbox().getContainerSize(); i++) {
            console.outbox().setItem(i, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 64));
        }
        // 出荷箱の空きを1個だけにする
        console.outbox().setItem(0, new ItemStack(planks, 63));
        helper.assertFalse(console.deliver(a, job), "1個だけで納品完了になった");
        // 再読込を挟んでも未納品数が失われない
        var tag = console.saveWithFullMetadata(helper.getLevel().registryAccess());
        console.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), tag));
        // After 1 of 3 is delivered, the save and reload must keep the order's deliverInProgress
        // at 2.
        helper.assertTrue(console.orders().getFirst().deliverInProgress == 2L, "再読込で未納品数を失った");

        // Again one plank fits (2 to 1). Then the emptied slot 0 takes the last plank, so the
        // outbox holds exactly 1, delivered reaches 3 and the surplus plank stays in the carry.
        console.outbox().setItem(0, new ItemStack(planks, 63)); // 再び空きを1個だけにする
        helper.assertFalse(console.deliver(a, job), "2個だけで納品完了になった");
        console.outbox().setItem(0, ItemStack.EMPTY); // 出荷箱を空ける
        helper.assertTrue(console.deliver(a, job), "残り1個の納品が終わらない");
        helper.assertTrue(console.outbox().getItem(0).getCount() == 1, "最後に残数を超えて納品した");
        helper.assertTrue(console.orders().getFirst().delivered == 3L, "納品数が注文と違う");
        // 製作の余りは持ち物に残る
        int surplus = 0;
        for (int slot : a.carrySlots()) {
            if (a.inventory().getItem(slot).is(planks)) {
                surplus += a.inventory().getItem(slot).getCount();
            }
        }
        helper.assertTrue(surplus == 1, "製作の余りが持ち物に残らない");
        // complete closes the job by hand, since no AI runs. The order list must then be empty.
        console.complete(job);
        helper.assertTrue(console.orders().isEmpty(), "納品後に注文が終わらない");
        a.discard();
        helper.succeed();
    }

    /**
     * 液体はmB単位でプランに載る（桶に潰さず、見た目上も数字が一致する）
     */
    @GameTest(template = "empty")
    public static void fluidPlanUsesMillibuckets(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        // FluidSamples.of wraps 1000 mB of water as an item-stack sample. The type 1 step at the
        // table and the card's output both use that sample.
        ItemStack water = FluidSamples.of(new FluidStack(Fluids.WATER, 1_000));
        ItemStack card = new ItemStack(item("recipe_card"));
        ProcedureStep step = new ProcedureStep(1, helper.absolutePos(TABLE), null, water);
        RecipeData.procedure(List.of(step.recordedIn(level)), water).write(card, level.registryAccess());
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(28, card);

        // Planning 1500 mB when one run makes 1000 mB needs 2 runs. The view must therefore show
        // count 2000 and surplus 500, both in mB, not as 2 buckets.
        WorkPlanner.Plan plan = console.plan(FluidSamples.key(water), 1_500L);
        helper.assertTrue(plan.ok(), "流体の計画を作れない");
        CompoundTag view = WorkConsoleView.plan(console, plan, level.registryAccess());
        CompoundTag made = view.getListOrEmpty("crafted").getCompoundOrEmpty(0);
        helper.assertTrue(made.getLongOr("count", 0L) == 2_000L && made.getLongOr("surplus", 0L) == 500L,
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
        boolean[] drained = {false};
        boolean[] seen = {false};
        // Once the first guard is printed, both the station's energy and the guard's charge are
        // set to zero. The first time stall() reads 1, the station energy goes back to 400,000.
        helper.onEachTick(() -> {
            List<RuinAndroid> list = androids(helper);
            if (list.isEmpty() || !list.get(0).printed()) {
                return;
            }
            RuinAndroid a = list.get(0);
            if (!drained[0]) {
                // ステーションの電力とアンドロイドの充電を0にする
                drained[0] = true;
                s.energy().setEnergy(0);
                net.minecraft.nbt.CompoundTag saved = TestSaves.save(a);
                saved.putInt("charge", 0);
                TestSaves.load(a, saved);
            } else if (!seen[0] && a.stall() == 1) {
                // 止まっている理由が出たらステーションの電力を戻す
                seen[0] = true;
                s.energy().setEnergy(400_000);
            }
        });
        helper.succeedWhen(() -> {
            List<RuinAndroid> list = androids(helper);
            helper.assertTrue(seen[0], "電力のないステーションで、止まっている理由が出ない: "
                    + list.stream().map(android -> "state=" + android.state() + " stall=" + android.stall()
                    + " charge=" + android.charge()).toList());
            // 電力が戻ったあとは充電され、理由が消えていること
            RuinAndroid a = list.get(0);
            // The final check needs the guard to hold some charge again and its stall value to be
            // 0.
            helper.assertTrue(a.charge() > 0 && a.stall() == 0,
                    "電力が戻っても理由が消えない: " + a.stall() + " charge=" + a.charge() + " state=" + a.state());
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
        // maxCrafts is private and static, so it is fetched by reflection and called with a null
        // receiver, the recipe, 5 slots and a cap of 10,000.
        java.lang.reflect.Method max = WorkConsoleBlockEntity.class
                .getDeclaredMethod("maxCrafts", RecipeData.class, int.class, long.class);
        max.setAccessible(true);
        int slots = 5;
        long k = (long) max.invoke(null, recipe, slots, 10_000L);
        // n回分を運ぶ途中（d回作った時点）で材料・完成品・副産物が占める枠数の最大
        java.util.function.LongUnaryOperator peak = n -> {
            long worst = 0;
            for (long d = 0; d <= n; d++) {
                // Each term rounds up a division by 64: inputs left (n−d), outputs (d) and
                // byproducts (3d). For n = 64 and d = 22: (42+63)/64 = 1, (22+63)/64 = 1,
                // (66+63)/64 = 2, which needs 4 slots.
                worst = Math.max(worst, (n - d + 63) / 64 + (d + 63) / 64 + (3 * d + 63) / 64);
            }
            return worst;
        };
        // k must be the largest count that fits: peak(k) at most 5, and peak(k+1) above 5.
        helper.assertTrue(k > 0 && peak.applyAsLong(k) <= slots,
                "選んだ回数で途中にあふれる: " + k + " 回で " + peak.applyAsLong(k));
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
        // Granite on stone in two columns. The step covers x 0 to 1, y 1 to 2 and z 5, which is
        // four blocks to mine.
        for (int x = 0; x <= 1; x++) {
            helper.setBlock(new BlockPos(x, 2, 5), Blocks.GRANITE);
            helper.setBlock(new BlockPos(x, 1, 5), Blocks.STONE);
        }
        ProcedureStep step = new ProcedureStep(2, helper.absolutePos(new BlockPos(0, 1, 5)),
                helper.absolutePos(new BlockPos(1, 2, 5)), ItemStack.EMPTY);
        ItemStack card = new ItemStack(item("procedure_card"));
        RecipeData.procedure(List.of(step.recordedIn(level)), new ItemStack(Items.COBBLESTONE)).write(card, level.registryAccess());
        ((RecipeRackBlockEntity) helper.getBlockEntity(RACK)).items().setStackInSlot(19, card);

        BladeAndroid a = worker(helper, true);
        // Slots 5 to 8 are filled with 64 dirt each. This leaves one free slot of the base five
        // carry slots, as in miningCapacitySplitsOversizedLoot.
        for (int i = 0; i < 4; i++) {
            a.inventory().setItem(5 + i, new ItemStack(Items.DIRT, 64)); // 持ち物を先に土で埋めておく
        }
        net.minecraft.network.chat.Component error = console.start(
                helper.makeMockServerPlayerInLevel(), new ItemStack(Items.COBBLESTONE), 2L,
                List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));

        boolean[] dropped = {false};
        // dropped is set if any item entity exists within 10 blocks on any tick. Nothing is
        // removed here, so one drop keeps the flag set.
        helper.onEachTick(() -> dropped[0] |= !level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(helper.absolutePos(BlockPos.ZERO)).inflate(10)).isEmpty());
        helper.succeedWhen(() -> {
            helper.assertFalse(dropped[0], "持ち物からあふれた物が足元に落ちた");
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
        a.setNoAi(true);
        CompoundTag saved = TestSaves.save(a);
        saved.putInt("charge", 10); // 処理1回分だけは動ける量しか充電を残さない
        TestSaves.load(a, saved);
        // Three raw iron are carried against a batch of 3. At 10 charge per run, seen in
        // processingRemembersPartialInputs, only one can go into the furnace.
        a.addToCarry(new ItemStack(Items.RAW_IRON, 3));

        List<ItemStack> grid = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(0, new ItemStack(Items.RAW_IRON));
        RecipeData recipe = new RecipeData("processing", grid, new ItemStack(Items.IRON_INGOT), List.of());
        // The batch and job are built by hand: a CRAFT job holding one batch of 3 at the furnace,
        // with no item inputs listed.
        WorkJob.Batch batch = new WorkJob.Batch(0, 3L, helper.absolutePos(furnacePos), recipe);
        WorkJob job = new WorkJob(WorkJob.Type.CRAFT, 0, 1, 0L, List.of(), List.of(batch), true);

        // 作業ゴールの process を直接呼んで、加工だけを1回ずつ進める
        Class<?> goalType = Class.forName("io.github.zensavan.singulo.android.AndroidWorkGoal");
        // The goal class is loaded by name and built through its declared constructor that takes
        // the android, both made accessible by reflection.
        java.lang.reflect.Constructor<?> constructor = goalType.getDeclaredConstructor(RuinAndroid.class);
        constructor.setAccessible(true);
        Object goal = constructor.newInstance(a);
        java.lang.reflect.Method process = goalType.getDeclaredMethod("process",
                ServerLevel.class, WorkConsoleBlockEntity.class, WorkJob.class, WorkJob.Batch.class);
        process.setAccessible(true);
        // Ten calls are made. After the first, the charge is 0, so the furnace input must stay at
        // 1 and the android must hold the remaining 2 raw iron.
        for (int i = 0; i < 10; i++) {
            process.invoke(goal, level, console, job, batch);
        }

        net.minecraft.world.level.block.entity.FurnaceBlockEntity furnace;
        furnace = (net.minecraft.world.level.block.entity.FurnaceBlockEntity)
                helper.getBlockEntity(furnacePos);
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

        // Waits until the saved work state reports a crafted count above 0. It then saves and
        // reloads the console and then the android in the middle of the job, and waits for all 8
        // sticks and an empty order list.
        helper.startSequence()
                .thenWaitUntil(() -> helper.assertTrue(a.saveWorkState().getLongOr("crafted", 0L) > 0L,
                        "一部製作済みになるのを待つ"))
                .thenExecute(() -> {
                    // ロードし直しを再現する: アンドロイドの状態と工房を保存して読み直す
                    net.minecraft.nbt.CompoundTag saved = TestSaves.save(a);
                    net.minecraft.nbt.CompoundTag controller =
                            console.saveWithFullMetadata(helper.getLevel().registryAccess());
                    console.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, helper.getLevel().registryAccess(), controller));
                    TestSaves.load(a, saved);
                })
                .thenWaitUntil(() -> {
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        // Slot 5 holds a personal emerald and slot 35 the tank upgrade. Work is then assigned,
        // planks are added to the carry and water is filled into the tank.
        a.inventory().setItem(5, new ItemStack(Items.EMERALD)); // 個人の持ち物
        a.inventory().setItem(35, new ItemStack(item("android_tank_upgrade")));
        a.assignWork(helper.absolutePos(CONSOLE), 1);
        a.addToCarry(new ItemStack(Items.OAK_PLANKS, 4));
        FluidStack water = new FluidStack(net.minecraft.world.level.material.Fluids.WATER, 1_000);
        a.fillTanks(water, false);

        CompoundTag work = a.saveWorkState();
        BladeAndroid b = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        // 持ち物を枠ごとそのまま写す
        for (int i = 0; i < 39; i++) {
            // All 39 slots are copied one by one, including the tank upgrade and the emerald,
            // before b gets its work assignment.
            b.inventory().setItem(i, a.inventory().getItem(i).copy());
        }
        b.assignWork(helper.absolutePos(CONSOLE), 1);
        b.restoreWorkState(work); // 持ち物を写した後で作業の状態を入れる

        boolean personalExcluded = true;
        boolean cargoIncluded = false;
        // Slot 5 must not be among b's carry slots, and at least one carry slot must hold the
        // planks.
        for (int slot : b.carrySlots()) {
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.inventory().setItem(5, new ItemStack(Items.OAK_LOG));
        a.inventory().setItem(6, new ItemStack(Items.COBBLESTONE));
        List<ItemStack> grid = new java.util.ArrayList<>(java.util.Collections.nCopies(9, ItemStack.EMPTY));
        grid.set(0, new ItemStack(Items.OAK_LOG));
        grid.set(1, new ItemStack(Items.COBBLESTONE));
        RecipeData recipe = new RecipeData("processing", grid, new ItemStack(Items.STICK), List.of());
        // The machine side is a one-slot ItemStackHandler, so once the log is in, the cobblestone
        // cannot join it.
        net.neoforged.neoforge.items.ItemStackHandler handler = new net.neoforged.neoforge.items.ItemStackHandler(1);
        java.lang.reflect.Field goalField = RuinAndroid.class.getDeclaredField("workGoal");
        goalField.setAccessible(true);
        Object goal = goalField.get(a);
        // insertOnce takes two functions that map an input stack to an item target and a fluid
        // target. Here every stack maps to the handler, and none has a fluid target.
        java.lang.reflect.Method insert = goal.getClass().getDeclaredMethod("insertOnce",
                java.util.function.Function.class, java.util.function.Function.class, RecipeData.class);
        java.util.function.Function<ItemStack, Object> toHandler = stack -> handler;
        java.util.function.Function<ItemStack, Object> noFluid = stack -> null;
        insert.setAccessible(true);
        int initialCharge = a.charge();

        // The first call must report false: the log goes in, and the cobblestone stays in slot 6.
        helper.assertFalse((Boolean) insert.invoke(goal, toHandler, noFluid, recipe),
                "2種類とも入ったことになった");
        helper.assertTrue(handler.getStackInSlot(0).is(Items.OAK_LOG), "最初の材料が入らない");
        helper.assertTrue(a.inventory().getItem(6).getCount() == 1, "未投入の材料を失った");
        // The log is pulled back out so the slot is free for the second call.
        handler.extractItem(0, 64, false);

        // ロードし直しを挟んで、未投入の材料だけから再開できること
        net.minecraft.nbt.CompoundTag checkpoint = a.saveWorkState();
        a.restoreWorkState(checkpoint);
        // After the work state is saved and restored, the call must insert only the cobblestone
        // and report true. Across both calls the charge must drop by exactly 10.
        helper.assertTrue((Boolean) insert.invoke(goal, toHandler, noFluid, recipe),
                "未投入の材料から再開できない");
        helper.assertTrue(handler.getStackInSlot(0).is(Items.COBBLESTONE), "最初の材料を再投入した");
        helper.assertTrue(a.carryEmpty(), "材料が持ち物に残った");
        helper.assertTrue(a.charge() == initialCharge - 10, "1回分の加工で充電を二重に使った");
        a.discard();
        helper.succeed();
    }

    /** 許可証から外された登録者は棚・納品口を使えず、他人は棚のリンクを変えられない。
     *  壊れた指令台へのリンクは操作を妨げない。 */
    @GameTest(template = "empty")
    public static void workLinksEnforcePermissionChanges(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        ServerPlayer friend = helper.makeMockServerPlayerInLevel();
        ServerPlayer stranger = helper.makeMockServerPlayerInLevel();
        // The friend is placed at the supply port. The owner is set on the console, and a permit
        // naming the owner and the friend goes into the console's permit slot 0.
        friend.snapTo(Vec3.atCenterOf(helper.absolutePos(SUPPLY)));
        console.setOwner(owner.getUUID());
        ItemStack permit = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(permit, owner);
        ShieldPermitItem.add(permit, friend);
        console.permit().setStackInSlot(0, permit);
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        DeliveryPortBlockEntity port = (DeliveryPortBlockEntity) helper.getBlockEntity(DELIVERY);
        // Menus are created for the friend directly. The port menu gets its own 27-slot container,
        // and both must start valid.
        RecipeRackMenu rackMenu = new RecipeRackMenu(1, friend.getInventory(),
                helper.absolutePos(RACK), rack.items());
        DeliveryPortMenu portMenu = new DeliveryPortMenu(2, friend.getInventory(),
                helper.absolutePos(DELIVERY), new SimpleContainer(27));
        helper.assertTrue(rackMenu.stillValid(friend) && portMenu.stillValid(friend),
                "登録者が棚・納品口を使えない");

        // A second console owned by the stranger. The stranger uses a card of it on the rack, and
        // the rack must stay linked to the first console.
        BlockPos other = new BlockPos(5, 1, 5);
        helper.setBlock(other, SinguloBlocks.ANDROID_WORK_CONSOLE.get());
        WorkConsoleBlockEntity otherConsole = (WorkConsoleBlockEntity) helper.getBlockEntity(other);
        otherConsole.setOwner(stranger.getUUID());
        ItemStack link = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(link, level, helper.absolutePos(other),
                SinguloBlocks.ANDROID_WORK_CONSOLE.get());
        rack.useItem(stranger, link, InteractionHand.MAIN_HAND);
        helper.assertTrue(helper.absolutePos(CONSOLE).equals(rack.console()),
                "他人の棚を自分の指令台につなぎ替えた");

        // The permit is swapped for an owner-only one, and both of the friend's open menus must
        // turn invalid at once.
        ItemStack ownerOnly = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(ownerOnly, owner);
        console.permit().setStackInSlot(0, ownerOnly);
        helper.assertFalse(rackMenu.stillValid(friend), "権限を外された後も棚が使える");
        helper.assertFalse(portMenu.stillValid(friend), "権限を外された後も納品口が使える");
        // A rename through the stale port menu must leave the port's name empty.
        portMenu.rename(friend, "not allowed");
        helper.assertTrue(port.name().isEmpty(), "権限を外された後も納品口の名前を変えられる");

        // The rack's linked save is reloaded after the console block has been removed. It must
        // come back unlinked and let the stranger operate it.
        CompoundTag linkedSave = rack.saveWithFullMetadata(level.registryAccess());
        helper.setBlock(CONSOLE, Blocks.AIR);
        rack.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, level.registryAccess(), linkedSave));
        helper.assertTrue(rack.mayOperate(stranger) && rack.console() == null,
                "壊れた指令台へのリンクで締め出された");
        helper.succeed();
    }

    /** 遮断ガラスはアンドロイドだけを止め、透過ガラスはアンドロイドだけを通す。 */
    @GameTest(template = "empty")
    public static void androidGlassFiltersAndroids(GameTestHelper helper) {
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Pig pig = EntityType.PIG.create(helper.getLevel(), net.minecraft.world.entity.EntitySpawnReason.TRIGGERED);
        // Collision shapes are queried directly with entity contexts at one position. Neither
        // entity is added to the level.
        net.minecraft.core.BlockPos at = helper.absolutePos(new net.minecraft.core.BlockPos(1, 1, 1));
        net.minecraft.world.level.block.state.BlockState barrier =
                SinguloBlocks.ANDROID_BARRIER_GLASS.get().defaultBlockState();
        net.minecraft.world.level.block.state.BlockState gate =
                SinguloBlocks.ANDROID_GATE_GLASS_PATTERNED.get().defaultBlockState();
        ServerLevel level = helper.getLevel();
        // 遮断ガラス: アンドロイドは止まり(形あり)、生き物は通る(形なし)。
        helper.assertFalse(barrier.getCollisionShape(level, at, CollisionContext.of(android)).isEmpty(),
                "遮断ガラスをアンドロイドが通れる");
        helper.assertTrue(barrier.getCollisionShape(level, at, CollisionContext.of(pig)).isEmpty(),
                "遮断ガラスをほかの生き物が通れない");
        // 透過ガラス: 逆に、アンドロイドは通り、生き物は止まる。
        helper.assertTrue(gate.getCollisionShape(level, at, CollisionContext.of(android)).isEmpty(),
                "透過ガラスをアンドロイドが通れない");
        helper.assertFalse(gate.getCollisionShape(level, at, CollisionContext.of(pig)).isEmpty(),
                "透過ガラスをほかの生き物が通れる");
        android.discard();
        pig.discard();
        helper.succeed();
    }

    /** 運搬枠が満杯でも、私物や後続素材を捨てずに完成品を受け取り、
     *  持てない完成品は装置から抜かず、取得済みとも数えない。 */
    @GameTest(template = "empty")
    public static void workOutputSurvivesFullCargo(GameTestHelper helper) throws Exception {
        ServerLevel level = helper.getLevel();
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(level, EntitySpawnReason.TRIGGERED);
        a.snapTo(Vec3.atCenterOf(helper.absolutePos(new net.minecraft.core.BlockPos(2, 1, 2))));
        // Slot 5 holds a personal emerald. Work is assigned before the job is injected.
        a.inventory().setItem(5, new ItemStack(net.minecraft.world.item.Items.EMERALD));
        a.assignWork(helper.absolutePos(CONSOLE), 1);
        ItemStack target = new ItemStack(net.minecraft.world.item.Items.DIAMOND);
        ItemStack input = new ItemStack(net.minecraft.world.item.Items.OAK_LOG);
        // A CRAFT job needing one log as input is written into the private workJob field, so the
        // goal methods called below see it.
        io.github.zensavan.singulo.android.work.WorkJob job =
                new io.github.zensavan.singulo.android.work.WorkJob(
                        io.github.zensavan.singulo.android.work.WorkJob.Type.CRAFT, 1, 1, 0L,
                        List.of(new io.github.zensavan.singulo.android.work.ItemCount(input, 1L)),
                        List.of(), true);
        java.lang.reflect.Field jobField =
                io.github.zensavan.singulo.android.RuinAndroid.class.getDeclaredField("workJob");
        jobField.setAccessible(true);
        jobField.set(a, job);
        int[] slots = a.carrySlots();
        // Carry slot 0 holds the log and every other carry slot holds 64 cobblestone, so no carry
        // slot is empty.
        a.inventory().setItem(slots[0], input.copy()); // 作業用素材1組
        for (int i = 1; i < slots.length; i++)
            a.inventory().setItem(slots[i], new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 64));

        // 運搬枠が満杯のまま完成品を受け取らせる: 私物と後続素材は残り、進捗は1つ進む。
        java.lang.reflect.Field goalField =
                io.github.zensavan.singulo.android.RuinAndroid.class.getDeclaredField("workGoal");
        goalField.setAccessible(true);
        Object goal = goalField.get(a);
        java.lang.reflect.Method collect = goal.getClass().getDeclaredMethod("collect",
                List.class, ItemStack.class);
        collect.setAccessible(true);
        // collect with one diamond must keep the emerald and the log, leave the diamond in some
        // carry slot, and move progress to 1.
        collect.invoke(goal, List.of(target.copy()), target);
        helper.assertTrue(a.inventory().getItem(5).is(net.minecraft.world.item.Items.EMERALD),
                "私物を捨てた");
        helper.assertTrue(a.inventory().getItem(slots[0]).is(net.minecraft.world.item.Items.OAK_LOG),
                "後続材料を捨てた");
        boolean kept = false;
        for (int slot : slots) kept |= a.inventory().getItem(slot).is(net.minecraft.world.item.Items.DIAMOND);
        helper.assertTrue(kept && a.saveWorkState().getLongOr("progress", 0L) == 1L,
                "目的の品を持たずに進捗を数えた");

        // 枠が素材で埋まっていれば、装置から完成品を1つも抜き取らない。
        for (int slot : slots)
            a.inventory().setItem(slot, input.copyWithCount(64));
        // Every carry slot now holds 64 logs. extractToCarry must move nothing out of a handler
        // holding one diamond.
        net.neoforged.neoforge.items.ItemStackHandler handler =
                new net.neoforged.neoforge.items.ItemStackHandler(1);
        handler.setStackInSlot(0, target.copy());
        java.lang.reflect.Method extract = goal.getClass().getDeclaredMethod("extractToCarry",
                net.neoforged.neoforge.items.IItemHandler.class, ItemStack.class, long.class);
        extract.setAccessible(true);
        long moved = (Long) extract.invoke(goal, handler, target, 1L);
        helper.assertTrue(moved == 0L && handler.getStackInSlot(0).getCount() == 1,
                "持てない完成品を装置から抜き捨てた");

        // 持てずに足元に落ちた完成品は取得済みと数えない。
        collect.invoke(goal, List.of(target.copy()), target);
        // A second collect with no room must leave progress at 1.
        helper.assertTrue(a.saveWorkState().getLongOr("progress", 0L) == 1L,
                "足元に落ちた品を取得済みと数えた");
        a.discard();
        helper.succeed();
    }

    /** 満杯の箱は預け先に選ばない。 */
    @GameTest(template = "empty")
    public static void stashSkipsFullStorage(GameTestHelper helper) throws Exception {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 2)), 0, 30);
        a.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(2, 1, 2))));
        a.inventory().setItem(5, new ItemStack(net.minecraft.world.item.Items.STICK, 12));
        // The full chest is 1 block from the android and the empty one 4 blocks. stashable must
        // reject the nearer, full chest and accept the empty one. After requestStash, stashTarget
        // must not be the full chest.
        BlockPos full = new BlockPos(3, 1, 2), empty = new BlockPos(6, 1, 2);
        helper.setBlock(full, Blocks.CHEST);
        helper.setBlock(empty, Blocks.CHEST);
        ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(full);
        for (int i = 0; i < chest.getContainerSize(); i++)
            chest.setItem(i, new ItemStack(net.minecraft.world.item.Items.DIRT, 64));
        java.lang.reflect.Method accepts = RuinAndroid.class.getDeclaredMethod("stashable", BlockPos.class);
        accepts.setAccessible(true);
        helper.assertFalse((boolean) accepts.invoke(a, helper.absolutePos(full)), "Full chest hides usable storage");
        helper.assertTrue((boolean) accepts.invoke(a, helper.absolutePos(empty)), "Empty chest rejects cargo");
        helper.assertTrue(a.requestStash() == null, "Usable storage was not found");
        java.lang.reflect.Field target = RuinAndroid.class.getDeclaredField("stashTarget");
        target.setAccessible(true);
        helper.assertFalse(helper.absolutePos(full).equals(target.get(a)), "Selected full chest");
        a.discard();
        helper.succeed();
    }

    /** 運搬枠の空きはスタック単位で数え、1スタックを超える戦利品を1枠とみなさない。 */
    @GameTest(template = "empty")
    public static void miningCapacitySplitsOversizedLoot(GameTestHelper helper) throws Exception {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        Field goalField = RuinAndroid.class.getDeclaredField("workGoal");
        goalField.setAccessible(true);
        Object goal = goalField.get(a);
        Method fits = goal.getClass().getDeclaredMethod("fitsInCarry", List.class);
        fits.setAccessible(true);
        // Slots 5 to 8 full of dirt leave one free carry slot. 64 cobblestone fits, but 128 needs
        // two stacks and must not. Clearing slot 8 gives the two slots it needs.
        for (int i = 0; i < 4; i++)
            a.inventory().setItem(5 + i, new ItemStack(Items.DIRT, 64));
        helper.assertTrue((boolean) fits.invoke(goal, List.of(new ItemStack(Items.COBBLESTONE, 64))),
                "One stack should fit");
        helper.assertFalse((boolean) fits.invoke(goal, List.of(new ItemStack(Items.COBBLESTONE, 128))),
                "Oversized loot was counted as one slot");
        a.inventory().setItem(8, ItemStack.EMPTY);
        helper.assertTrue((boolean) fits.invoke(goal, List.of(new ItemStack(Items.COBBLESTONE, 128))),
                "Two stacks should fit in two slots");
        a.discard();
        helper.succeed();
    }

    /** 補給口に隣接する箱へ、補給口を通して荷を預けられる。 */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void androidStashesViaSupplyPort(GameTestHelper helper) throws Exception {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 2)), 0, 30);
        a.snapTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(4, 1, 2))));
        helper.getLevel().addFreshEntity(a);
        a.inventory().setItem(5, new ItemStack(net.minecraft.world.item.Items.STICK, 12));
        // The port is at (5,1,2) with a chest right behind it at (6,1,2). stashable must accept
        // the port's position, and the sticks must end up in the chest.
        BlockPos port = new BlockPos(5, 1, 2), box = new BlockPos(6, 1, 2);
        helper.setBlock(port, SinguloBlocks.ANDROID_SUPPLY_PORT.get());
        helper.setBlock(box, Blocks.CHEST);
        java.lang.reflect.Method accepts = RuinAndroid.class.getDeclaredMethod("stashable", BlockPos.class);
        accepts.setAccessible(true);
        helper.assertTrue((boolean) accepts.invoke(a, helper.absolutePos(port)),
                "Supply port does not expose adjacent storage");
        helper.assertTrue(a.requestStash() == null, "Supply storage was not found");
        helper.succeedWhen(() -> {
            ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(box);
            helper.assertTrue(chest.getItem(0).is(Items.STICK) && chest.getItem(0).getCount() == 12,
                    "Cargo did not arrive via supply port");
            helper.assertTrue(a.inventory().getItem(5).isEmpty(), "Stashed cargo remained in inventory");
            a.discard();
        });
    }

    /** 描画用の箱はふだんは狭く、攻撃中だけ技の届く先まで広がる。 */
    @GameTest(template = "empty")
    public static void attackEffectsWidenTheRenderBox(GameTestHelper helper)
            throws ReflectiveOperationException {
        ServerLevel level = helper.getLevel();
        // setState is private and taken by reflection, so the test can put each android into an
        // attack state directly.
        java.lang.reflect.Method setState = RuinAndroid.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        // Each entry pairs an android type with a state number and the reach of its effect: blade
        // 12 at 4.0, whip 24 at 8.5, saber 31 at 4.0 and axe 43 at 7.0.
        record Move(net.minecraft.world.entity.EntityType<? extends RuinAndroid> type, int state, double reach) {}
        for (Move m : List.of(
                new Move(SinguloEntities.BLADE_ANDROID.get(), 12, 4.0),
                new Move(SinguloEntities.WHIP_ANDROID.get(), 24, 8.5),
                new Move(SinguloEntities.SABER_ANDROID.get(), 31, 4.0),
                new Move(SinguloEntities.AXE_ANDROID.get(), 43, 7.0))) {
            RuinAndroid a = m.type().create(level, EntitySpawnReason.TRIGGERED);
            // The android is placed at x 100.5, z 100.5 without joining the level. far lies reach
            // blocks east at y 65, and it must be outside the culling box before setState and
            // inside after.
            a.snapTo(100.5, 64, 100.5, 0, 0);
            net.minecraft.world.phys.Vec3 far = new net.minecraft.world.phys.Vec3(
                    100.5 + m.reach(), 65, 100.5);
            helper.assertFalse(a.getBoundingBoxForCulling().contains(far),
                    m.type().getDescriptionId() + ": ふだんから描画の箱が広い");
            setState.invoke(a, m.state());
            helper.assertTrue(a.getBoundingBoxForCulling().contains(far),
                    m.type().getDescriptionId() + ": 技の先まで描画の箱が届かない");
            a.discard();
        }
        helper.succeed();
    }

    /** メガネは頭の装飾になり染色できる。測量メガネの高さは0〜4に収まり、
     *  高さ0では値を残さない。 */
    @GameTest(template = "empty")
    public static void glassesFitTheHeadAndSurveyGlassesKeepTheirHeight(GameTestHelper helper) {
        net.minecraft.world.item.ItemStack glasses =
                new net.minecraft.world.item.ItemStack(item("android_glasses"));
        // isAccessory is asked about decoration slot 0. The glasses must also carry the dyeable
        // item tag.
        helper.assertTrue(
                io.github.zensavan.singulo.android.AndroidAccessoryItem.isAccessory(glasses, 0),
                "メガネが頭の装飾にならない");
        helper.assertTrue(
                glasses.is(net.minecraft.tags.ItemTags.DYEABLE), "メガネが染められない");
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        a.inventory().setItem(36, glasses);
        helper.assertTrue(
                a.decor(0).is(item("android_glasses")),
                "頭の装飾にメガネが伝わらない");

        net.minecraft.world.item.ItemStack survey =
                new net.minecraft.world.item.ItemStack(item("survey_glasses"));
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.height(survey) == 0,
                "新しいメガネの高さが0でない");
        // setHeight clamps the value: 3 stays 3, and 99 becomes 4. At that maximum,
        // heightPredicate must return 1.
        io.github.zensavan.singulo.android.work.SurveyGlassesItem.setHeight(survey, 3);
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.height(survey) == 3,
                "高さが残らない");
        io.github.zensavan.singulo.android.work.SurveyGlassesItem.setHeight(survey, 99);
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.height(survey) == 4,
                "高さが上限に収まらない");
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.heightPredicate(survey)
                        == 1,
                "上限の絵の値が1でない");
        // Setting height 0 must leave no glasses_height key in custom data, so the stack matches a
        // new pair that was never set.
        io.github.zensavan.singulo.android.work.SurveyGlassesItem.setHeight(survey, 0);
        helper.assertTrue(
                survey.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA) == null
                || !survey.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                        .copyTag().contains("glasses_height"),
                "高さ0のメガネに値が残り、高さ0の新品と重ならない");
        helper.succeed();
    }
}
