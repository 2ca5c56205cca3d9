/*
 * Builds an abandoned android factory room on a large floor and checks the foundry boss that wakes
 * from it, using GameTest assertions. The room holds a sealed vault, four production lines aimed
 * at a central guardian core, and a row of east-facing conveyors. Each factory test first calls
 * hall so the core scans this layout, then foundry to wake the boss from it. Each test then drives
 * one mechanic directly, checks the result at a fixed tick, and discards the boss and any spawned
 * mobs before succeeding. Each factory test gets its own batch suffix, and the compass test runs
 * on the empty template without placing any blocks.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AxeAndroid;
import io.github.zensavan.singulo.android.BitAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.item.ExplorerCompassItem;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.ruin.FactoryConveyorBlock;
import io.github.zensavan.singulo.ruin.FactoryLineBlock;
import io.github.zensavan.singulo.ruin.FoundryOverseer;
import io.github.zensavan.singulo.ruin.GuardianCoreBlockEntity;
import io.github.zensavan.singulo.ruin.RuinBoss;
import io.github.zensavan.singulo.ruin.RuinCacheBlock;
import io.github.zensavan.singulo.ruin.RuinCacheBlockEntity;
import io.github.zensavan.singulo.ruin.lab.PressureHullBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 製造ライン・コンベア・ファウンドリ（工場長）のGameTest。広い床に廃アンドロイド工場の
 * 部屋を組み立て、ラインの盾、撃破時の報酬と停止、コンベア、各攻撃、量産型と試作機、
 * 覚醒の製造核による召喚、コンパスの解放順を確かめる。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class FactoryGameTests {
    /**
     * Only static test methods are used, so the class is never instantiated.
     */
    private FactoryGameTests() {}

    private static final String HUGE = "huge";
    /**
     * Each test appends its own number to this prefix, which puts every factory test in a separate
     * batch.
     */
    private static final String BATCH = "factory";

    private static final BlockPos VAULT = new BlockPos(1, 1, 1);
    /**
     * The core sits at the centre of the layout, six blocks from each line along one axis (for
     * example, x=1 and x=13 around x=7).
     */
    private static final BlockPos CORE = new BlockPos(7, 1, 7);
    /** 4本の製造ラインの位置と、向いている方角。 */
    private static final List<BlockPos> LINES = List.of(
            new BlockPos(1, 1, 7), new BlockPos(13, 1, 7),
            new BlockPos(7, 1, 1), new BlockPos(7, 1, 13));
    /**
     * The index matches LINES, so each line faces the core: (1,1,7) faces east toward x=7,
     * (13,1,7) faces west, (7,1,1) faces south toward z=7, and (7,1,13) faces north. The line test
     * relies on index 0 being EAST.
     */
    private static final List<Direction> FACING = List.of(Direction.EAST, Direction.WEST, Direction.SOUTH, Direction.NORTH);
    /** コンベアを敷く列（z=11）。 */
    private static final int CONVEYOR_Z = 11;
    /**
     * The conveyors lie on the same floor layer as the lines and the core.
     */
    private static final int CONVEYOR_Y = 1;

    /**
     * Looks up a mod item by its id in the item registry, for items used here only by id.
     */
    private static Item item(String id) { return BuiltInRegistries.ITEM.getValue(Singulo.id(id)); }

    /**
     * 広い床に封じた保管庫・4本のライン・コンベアの列・封印核を置き、
     * テンプレ外のライン・コンベアを除いた封印核を返す。
     */
    private static GuardianCoreBlockEntity hall(GameTestHelper helper) {
        // The vault starts sealed, so the defeat test can see it open and the summon test has to
        // unseal it itself.
        helper.setBlock(VAULT, SinguloBlocks.RUIN_CACHE.get().defaultBlockState()
                .setValue(RuinCacheBlock.SEALED, true));
        ((RuinCacheBlockEntity) helper.getBlockEntity(VAULT)).setRuin("android_lab");
        // One index walks both LINES and FACING, which each hold four entries.
        for (int i = 0; i < LINES.size(); i++) {
            helper.setBlock(LINES.get(i), SinguloBlocks.FACTORY_LINE.get().defaultBlockState()
                    .setValue(FactoryLineBlock.FACING, FACING.get(i)));
        }
        // z=11 の列に x=3〜11 の東向きコンベアを敷く
        for (int x = 3; x <= 11; x++) {
            // This lays nine conveyors from x=3 to x=11. The probe the tests read at x=5 falls
            // inside this run.
            helper.setBlock(new BlockPos(x, CONVEYOR_Y, CONVEYOR_Z),
                    SinguloBlocks.FACTORY_CONVEYOR.get().defaultBlockState()
                            .setValue(FactoryConveyorBlock.FACING, Direction.EAST));
        }
        // The core is placed after the lines and conveyors, so the scan below finds them.
        helper.setBlock(CORE, SinguloBlocks.GUARDIAN_CORE.get());
        GuardianCoreBlockEntity be = (GuardianCoreBlockEntity) helper.getBlockEntity(CORE);
        be.scan(helper.getLevel());

        // テストのテンプレ外は数えない
        AABB bounds = helper.getBounds();
        // AABB.contains takes a point, so each position is tested by its block centre. Only blocks
        // inside this test's template stay, which is what makes lineCount equal 4 in the line
        // test.
        be.lines().removeIf(p -> !bounds.contains(net.minecraft.world.phys.Vec3.atCenterOf(p)));
        be.conveyors().removeIf(p -> !bounds.contains(net.minecraft.world.phys.Vec3.atCenterOf(p)));
        return be;
    }

    /** 揃った配置で工場長を起動し、出現演出を飛ばす。 */
    private static FoundryOverseer foundry(GameTestHelper helper, GuardianCoreBlockEntity core) {
        // awaken can return something other than the foundry, or null, so the assertion guards the
        // cast below.
        RuinBoss boss = core.awaken(helper.getLevel());
        helper.assertTrue(boss instanceof FoundryOverseer,
                "廃アンドロイド工場の部屋でファウンドリが現れない: " + boss);
        // Skipping the entrance lets the damage and attack checks start on the same tick.
        boss.skipEmerging();
        return (FoundryOverseer) boss;
    }

    /** 反撃しないダミー（範囲攻撃の被弾判定用に十分な体力）。 */
    private static Zombie dummy(GameTestHelper helper, BlockPos at) {
        // A husk is spawned and held as a Zombie, which its type extends.
        Zombie z = helper.spawn(EntityType.HUSK, at);
        // With AI off, the dummy stays where it was placed, so area hits depend only on that
        // position.
        z.setNoAi(true);
        z.setPersistenceRequired(); // デスポーンさせない
        // Max health is raised before setHealth, because health is capped at the max. Any hit then
        // shows as health below max.
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        z.setHealth(200.0f);
        return z;
    }

    /**
     * Sums the stack counts, not the number of entities, of matching dropped items. It searches a
     * box from the template origin grown 20 blocks each way, which covers the whole 15-block
     * layout.
     */
    private static int dropped(GameTestHelper helper, Item item) {
        int n = 0;
        for (ItemEntity e : helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                new AABB(helper.absolutePos(BlockPos.ZERO)).inflate(20.0))) {
            if (e.getItem().is(item)) n += e.getItem().getCount();
        }
        return n;
    }

    /** 4本のラインが工場長への被ダメージを2割に抑え、壊すと盾が消え、封印核が元の向きで直す。 */
    @GameTest(template = HUGE, batch = BATCH + "_1", timeoutTicks = 80)
    public static void linesShieldTheFoundry(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);
        helper.assertTrue(f.lineCount() == 4, "製造ラインを4つ数えない: " + f.lineCount());
        // While one boss is alive, a second awaken returns null.
        helper.assertTrue(core.awaken(helper.getLevel()) == null, "2体目が現れた");

        // 盾の実効: 4本で被弾が2割になる
        float before = f.getHealth();
        // With four lines, 10 damage should remove 2 health (10 × 0.2).
        f.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 10.0f);
        float shielded = before - f.getHealth();
        helper.assertTrue(Math.abs(shielded - 10.0f * 0.2f) < 0.01,
                "4つのラインで受けるダメージが2割にならない: " + shielded);

        // 全ラインを壊すと盾がなくなる
        for (BlockPos p : LINES) helper.setBlock(p, Blocks.AIR);
        // The line count is read at tick 30, after the removed lines have had ticks to take
        // effect.
        helper.runAtTickTime(30, () -> {
            helper.assertTrue(f.lineCount() == 0, "ラインを壊しても数が減らない: " + f.lineCount());
            float h = f.getHealth();
            f.hurtServer(helper.getLevel(), helper.getLevel().damageSources().generic(), 10.0f);
            // With no lines, the full 10 damage should land.
            helper.assertTrue(Math.abs(h - f.getHealth() - 10.0f) < 0.01,
                    "ラインがないのにダメージが減る: " + (h - f.getHealth()));
            // 封印核が壊れたラインを直す
            core.restoreProps(helper.getLevel());
            helper.assertTrue(helper.getBlockState(LINES.get(0)).is(SinguloBlocks.FACTORY_LINE.get())
                    && helper.getBlockState(LINES.get(0)).getValue(FactoryLineBlock.FACING) == Direction.EAST,
                    "封印核がラインを元の向きで直さない");
            // The boss is discarded so it does not remain in the world after the test.
            f.discard();
            helper.succeed();
        });
    }

    /** 工場長を倒すと保管庫が開き、精密アクチュエーターと試作機の設計メモリが落ち、コンベアが止まり耐圧殻の封が解ける。 */
    @GameTest(template = HUGE, batch = BATCH + "_2", timeoutTicks = 120)
    public static void foundryDefeatUnsealsVault(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);
        // The conveyors are switched on here so the test can later see the defeat switch them off.
        f.setConveyors(true); // 工場稼働中のコンベア──倒したら止まることを後で確かめる

        helper.assertTrue(helper.getBlockState(new BlockPos(5, CONVEYOR_Y, CONVEYOR_Z))
                .getValue(FactoryConveyorBlock.RUNNING), "コンベアが動き出さない");

        // 封じた耐圧殻は倒したら封が解ける
        var hull = new BlockPos(13, 1, 13);
        // The facility box runs from the origin to (14,14,14), which covers the hull and the whole
        // layout.
        helper.setBlock(hull, SinguloBlocks.PRESSURE_HULL.get().defaultBlockState()
                .setValue(PressureHullBlock.SEALED, true));
        // 施設の範囲をテンプレ内に限る
        core.setFacility(net.minecraft.world.level.levelgen.structure.BoundingBox.fromCorners(
                helper.absolutePos(BlockPos.ZERO), helper.absolutePos(new BlockPos(14, 14, 14))));

        // kill defeats the boss without damage, so the line shield plays no part.
        f.kill(helper.getLevel()); // 直接倒す
        helper.runAtTickTime(80, () -> {
            helper.assertFalse(((RuinCacheBlockEntity) helper.getBlockEntity(VAULT)).isSealed(),
                    "倒しても保管庫が開かない");
            int precision = dropped(helper, item("precision_actuator"));
            // The precision actuator drop may be either 3 or 4.
            helper.assertTrue(precision >= 3 && precision <= 4,
                    "精密アクチュエーターを3〜4個落とさない: " + precision);
            // Axe and bit memories are counted together, and exactly one must drop in total.
            int memories = dropped(helper, item("android_memory_axe")) + dropped(helper, item("android_memory_bit"));
            helper.assertTrue(memories == 1, "試作機の設計メモリを1つ落とさない: " + memories);
            // 工場が止まるとコンベアも止まる
            helper.assertFalse(helper.getBlockState(new BlockPos(5, CONVEYOR_Y, CONVEYOR_Z))
                    .getValue(FactoryConveyorBlock.RUNNING), "倒してもコンベアが止まらない");
            helper.assertFalse(helper.getBlockState(hull).getValue(PressureHullBlock.SEALED),
                    "倒しても耐圧殻の封じが解けない");
            helper.succeed();
        });
    }

    /** 稼働中のコンベアは上に乗ったものを運び、警告してから向きを逆にする。 */
    @GameTest(template = HUGE, batch = BATCH + "_3", timeoutTicks = 300)
    public static void conveyorsCarryAndReverse(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);
        f.setConveyors(true);

        // The item spawns at x=4.5 over the conveyor at x=4, at y=2.1, just above the top of the
        // block at y=1, and at z=11.5, the centre of the row.
        var box = helper.spawnItem(Items.STONE, 4.5f, 2.1f, 11.5f);
        // The pickup delay of 400 is longer than the 300-tick timeout, so nothing can pick the
        // item up during the test.
        box.setPickUpDelay(400);
        double startX = box.getX();
        var probe = new BlockPos(5, CONVEYOR_Y, CONVEYOR_Z);
        // This one-element array can be changed inside the lambda. Once the probe shows WARN on
        // any tick, it stays true.
        boolean[] warned = {false};
        helper.onEachTick(() -> warned[0] |= helper.getBlockState(probe).getValue(FactoryConveyorBlock.WARN));

        // By tick 30, the item must have moved more than one block east from where it spawned.
        helper.runAtTickTime(30, () ->
                helper.assertTrue(box.getX() > startX + 1.0, "コンベアが上に乗ったものを流さない: " + (box.getX() - startX)));
        // By tick 260, the probe must face WEST, the opposite of the EAST facing that hall set.
        helper.runAtTickTime(260, () -> {
            BlockState s = helper.getBlockState(probe);
            helper.assertTrue(warned[0], "向きを変える前に警告しない");
            helper.assertTrue(s.getValue(FactoryConveyorBlock.FACING) == Direction.WEST,
                    "コンベアが向きを変えない: " + s);
            box.discard();
            f.discard();
            helper.succeed();
        });
    }

    /** レーザーは床に立つ相手に当たり、高い所の相手には当たらない。 */
    @GameTest(template = HUGE, batch = BATCH + "_4", timeoutTicks = 120)
    public static void laserSkimsTheFloor(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);

        // 床に立つ低い相手と、積んだ石の上の高い相手
        Zombie low = dummy(helper, new BlockPos(11, 1, 7));
        // Two stacked stone blocks at y=1 and y=2 lift the second dummy to y=3, next to the low
        // one at (11,1,7).
        helper.setBlock(new BlockPos(11, 1, 6), Blocks.STONE);
        helper.setBlock(new BlockPos(11, 2, 6), Blocks.STONE);
        Zombie high = dummy(helper, new BlockPos(11, 3, 6));

        // The laser is aimed at the low dummy, so any hit on the high one means the beam reached a
        // raised spot.
        f.startLaser(low);
        helper.runAtTickTime(100, () -> {
            helper.assertTrue(low.getHealth() < low.getMaxHealth(), "床に立つ相手にレーザーが当たらない");
            helper.assertTrue(high.getHealth() >= high.getMaxHealth(), "高い所の相手にレーザーが当たった");
            low.discard();
            high.discard();
            f.discard();
            helper.succeed();
        });
    }

    /** プレスは狙った相手を叩いて鈍らせ、丸の外の相手には当たらない。 */
    @GameTest(template = HUGE, batch = BATCH + "_5", timeoutTicks = 66)
    public static void pressSlamsAndSlows(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);
        // The two dummies are eight blocks apart along x.
        Zombie in = dummy(helper, new BlockPos(3, 1, 3));   // 狙われる相手
        Zombie out = dummy(helper, new BlockPos(11, 1, 3)); // 同じ z 上だが丸の外

        f.startPress(in);
        // Both results are checked at tick 31, before the 66-tick timeout.
        helper.runAtTickTime(31, () -> {
            helper.assertTrue(in.getHealth() < in.getMaxHealth() && in.hasEffect(MobEffects.SLOWNESS),
                    "プレスが叩かない・鈍らせない");
            helper.assertTrue(out.getHealth() >= out.getMaxHealth(), "丸の外の相手にプレスが当たった");
            in.discard();
            out.discard();
            f.discard();
            helper.succeed();
        });
    }

    /** アームは相手をつかんで傷つけ、上へ投げる。 */
    @GameTest(template = HUGE, batch = BATCH + "_6", timeoutTicks = 80)
    public static void armGrabsAndThrows(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);
        Zombie z = dummy(helper, new BlockPos(4, 1, 10));

        // Arm 0 is aimed at the dummy.
        f.startArm(0, z);
        double[] rise = {0};
        // The highest upward velocity is kept across ticks, because it falls after the throw. A
        // peak above 0.5 counts as a throw.
        helper.onEachTick(() -> rise[0] = Math.max(rise[0], z.getDeltaMovement().y));
        helper.runAtTickTime(44, () -> {
            helper.assertTrue(z.getHealth() < z.getMaxHealth(), "アームがつかんだ相手が傷つかない");
            helper.assertTrue(rise[0] > 0.5, "アームが相手を投げない: " + rise[0]);
            z.discard();
            f.discard();
            helper.succeed();
        });
    }

    /** ラインは体力の低い量産型を4体まで作り、本気になると斧型・ビット型の試作機を2体呼ぶ。 */
    @GameTest(template = HUGE, batch = BATCH + "_7", timeoutTicks = 60)
    public static void linesPrintMassAndPrototypes(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        FoundryOverseer f = foundry(helper, core);

        // 量産型は4体で頭打ちになる
        for (int i = 0; i < 6; i++) f.printMass(helper.getLevel(), null);
        List<RuinAndroid> mass = f.factoryMade(helper.getLevel());
        helper.assertTrue(mass.size() == 4, "量産型が4体にならない: " + mass.size());
        RuinAndroid one = mass.get(0);
        // The mass-produced android's max health is compared with the default RuinAndroid max
        // health attribute.
        helper.assertTrue(!one.prototype()
                        && one.getMaxHealth() < RuinAndroid.createAttributes().build().getValue(Attributes.MAX_HEALTH),
                "量産型の体力が半分でない");

        // 体力を4割に下げて本気にさせる
        Zombie z = dummy(helper, new BlockPos(4, 1, 4));
        f.setTarget(z);
        // Dropping the boss to 40% health is what switches it to the phase that calls prototypes.
        f.setHealth(f.getMaxHealth() * 0.4f);
        helper.runAtTickTime(10, () -> {
            // Only prototypes among the factory-made androids are counted here.
            long prototypes = f.factoryMade(helper.getLevel()).stream()
                    .filter(RuinAndroid::prototype).count();
            helper.assertTrue(prototypes == 2, "本気になっても試作機を2体呼ばない: " + prototypes);
            // 試作機は斧型・ビット型だけ、量産型にはその型が混じらない
            helper.assertTrue(f.factoryMade(helper.getLevel()).stream().filter(RuinAndroid::prototype)
                            .allMatch(a -> a instanceof AxeAndroid || a instanceof BitAndroid),
                    "試作機が斧型・ビット型でない");
            helper.assertTrue(f.factoryMade(helper.getLevel()).stream().filter(a -> !a.prototype())
                            .noneMatch(a -> a instanceof AxeAndroid || a instanceof BitAndroid),
                    "量産型に試作機の型が混じった");
            // Every factory-made android is discarded, along with the dummy and the boss.
            f.factoryMade(helper.getLevel()).forEach(a -> a.discard());
            z.discard();
            f.discard();
            helper.succeed();
        });
    }

    /** 覚醒の製造核でだけ覚醒したファウンドリが現れ、体力が覚醒の倍率分になる。 */
    @GameTest(template = HUGE, batch = BATCH + "_8", timeoutTicks = 40)
    public static void foundryCoreSummonsAwakened(GameTestHelper helper) {
        GuardianCoreBlockEntity core = hall(helper);
        RuinCacheBlockEntity vault = (RuinCacheBlockEntity) helper.getBlockEntity(VAULT);
        // The vault is refilled and then unsealed, so the normal awaken path finds it open.
        vault.refillIfDue(helper.getLevel(), helper.getLevel().getGameTime());
        vault.setSealed(false);

        // 保管庫が開いていれば普通の番人は現れない
        helper.assertTrue(core.awaken(helper.getLevel()) == null, "保管庫が開いているのに普通の番人が現れた");

        // 重力核は工場では使えない
        helper.assertTrue(core.awakenAwakened(helper.getLevel(), null,
                new ItemStack(item("awakening_gravity_core"))) == null, "工場で覚醒の重力核が使えた");

        // The foundry core item must summon an awakened foundry in this room, even with the vault
        // open.
        RuinBoss boss = core.awakenAwakened(helper.getLevel(), null,
                new ItemStack(item("awakening_foundry_core")));
        helper.assertTrue(boss instanceof FoundryOverseer && boss.awakened(),
                "覚醒の製造核で覚醒したファウンドリが現れない: " + boss);
        boss.skipEmerging();
        // 覚醒の倍率分の体力を被弾を与えず直接量る
        double expected = FoundryOverseer.health() * RuinBoss.awakenedHealthMultiplier();
        helper.assertTrue(Math.abs(boss.effectiveMaxHealth() - expected) < 1.0,
                "体力が " + expected + " 相当でない: " + boss.effectiveMaxHealth());
        boss.discard();
        helper.succeed();
    }

    /**
     * コンパスは1回目の強化では工場（android_lab）を探せず、2回目の強化で研究棟
     * （culture_facility）と工場の両方を候補に持ち、向きは culture_facility になる。
     */
    @GameTest(template = "empty")
    public static void compassFindsFactoryAfterResearchBuilding(GameTestHelper helper) {
        // A fresh compass gets two upgrades in a row, and its targets are checked after each one.
        ItemStack compass = new ItemStack(SinguloItems.EXPLORER_COMPASS.get());
        ExplorerCompassItem.upgrade(compass);
        helper.assertFalse(ExplorerCompassItem.targets(compass).contains("android_lab"),
                "研究棟を攻略する前に工場を探せる");
        ExplorerCompassItem.upgrade(compass);
        List<String> targets = ExplorerCompassItem.targets(compass);
        helper.assertTrue(targets.contains("culture_facility") && targets.contains("android_lab"),
                "研究棟で調整しても工場を探せない: " + targets);
        // With both targets available, the compass must point at culture_facility.
        helper.assertTrue(ExplorerCompassItem.targetId(compass).equals("culture_facility"),
                "調整したら封鎖培養施設を探す向きにならない");
        helper.succeed();
    }
}
