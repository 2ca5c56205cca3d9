/*
 * Game tests for the gunner android cover four things: that it is hidden from ruin and lab kinds
 * and from the creative listing, that an awakened foundry overseer rarely drops its design memory,
 * its stat bonuses and print energy cost, and whether its pistol and railgun hit targets. Two
 * helpers build the fixtures. dummy spawns a motionless husk at 200 health with zero armor, so any
 * hit shows as health below 200. gunner places an AI-less gunner facing yaw 0, toward +z. The
 * direct-fire tests call aimRail, fireRail or shoot from tick 10 on, so the results do not depend
 * on AI choices; one test runs the AI and records the state values it passes through.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidKind;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.GunnerAndroid;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.ruin.FoundryOverseer;
import io.github.zensavan.singulo.ruin.RuinBoss;

import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.Rarity;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 射撃型アンドロイドのゲームテスト。
 */
@GameTestHolder("singulo_gunner")
@PrefixGameTestTemplate(false)
public final class GunnerGameTests {

    private GunnerGameTests() {}

    /**
     * Template name shared by the tests that need the larger arena; each of those also names its
     * own batch.
     */
    private static final String HUGE = "huge";
    private static final String BATCH = "gunner";

    /** AIを切った的。体力200・防具0 */
    private static Zombie dummy(GameTestHelper helper, BlockPos at) {
        // A husk is a Zombie subclass, so it fits the declared return type while keeping husk
        // behaviour.
        Zombie z = helper.spawn(EntityType.HUSK, at);
        // No AI, so the target stays exactly on or off the firing line set up by the caller.
        z.setNoAi(true);
        z.setPersistenceRequired();
        // Max health is raised first because setHealth clamps to the current maximum, which would
        // cap the 200 below it.
        z.getAttribute(Attributes.MAX_HEALTH).setBaseValue(200.0);
        z.setHealth(200.0f);
        // 防具を0にしておく
        z.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        return z;
    }

    private static GunnerAndroid gunner(GameTestHelper helper, BlockPos at) {
        // Created through the entity type rather than helper.spawn, so the position must be
        // converted with absolutePos before snapTo.
        GunnerAndroid g = SinguloEntities.GUNNER_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        g.setNoAi(true);
        g.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(at)), 0, 0);
        // Yaw 0 with body rotation 0 points the gunner toward +z, where every test puts its
        // targets at the same x.
        g.yBodyRot = 0;
        // create only builds the entity; it is not in the level until addFreshEntity.
        helper.getLevel().addFreshEntity(g);
        return g;
    }

    /** 射撃型は隠し型。遺構・研究所の型に入らず、クリエイティブタブにも並ばない */
    @GameTest(template = "empty")
    public static void gunnerIsCreativeOnly(GameTestHelper helper) {
        helper.assertTrue(AndroidKind.GUNNER.origin == AndroidKind.Origin.HIDDEN,
                "射撃型が隠し型でない");
        helper.assertFalse(Set.of(AndroidKind.ruinKinds()).contains(AndroidKind.GUNNER),
                "射撃型が遺構の印刷台の型に入っている");
        helper.assertFalse(Set.of(AndroidKind.prototypes()).contains(AndroidKind.GUNNER),
                "射撃型が研究所の試作機の型に入っている");

        // スポーンエッグと設計メモリは登録されるが、一覧には出さない
        for (String id : Set.of("gunner_android_spawn_egg", AndroidKind.GUNNER.memoryId())) {
            // The item registry returns air for an unknown id, so comparing against AIR detects a
            // missing registration.
            helper.assertTrue(BuiltInRegistries.ITEM.getValue(Singulo.id(id)) != Items.AIR,
                    "アイテムが登録されていない: " + id);
            helper.assertTrue(SinguloItems.HIDDEN.contains(id),
                    "一覧に出さないアイテムに入っていない: " + id);
            // Tab entries are matched by id path only, which is the same form as the ids in the
            // set.
            helper.assertFalse(SinguloItems.TAB_ORDER.stream()
                            .anyMatch(i -> i.getId().getPath().equals(id)),
                    "クリエイティブタブに並んでいる: " + id);
        }
        helper.succeed();
    }

    /** 覚醒した鋳造監督者は、まれに射撃型の設計メモリを1個落とす */
    @GameTest(template = HUGE, batch = "gunner_foundry", timeoutTicks = 60)
    public static void awakenedFoundryDropsGunnerMemory(GameTestHelper helper)
            throws Exception {
        Item memory = BuiltInRegistries.ITEM.getValue(Singulo.id(AndroidKind.GUNNER.memoryId()));
        // 設計メモリは名前が紫（エピック）
        helper.assertTrue(new ItemStack(memory).getRarity() == Rarity.EPIC,
                "射撃型の設計メモリの名前が紫（エピック）でない");

        // The reward roll is reached by reflection, so rewards can be rolled without a real kill
        // and its loot path.
        Method drop = RuinBoss.class.getDeclaredMethod(
                "dropAwakenedRewards", ServerLevel.class);
        drop.setAccessible(true);
        // ドロップは確率なので、何度も倒して数える
        int kills = 40;
        int withMemory = 0;
        // Each pass spawns a fresh awakened overseer at (7,2,7), rolls its rewards once, and
        // counts memory items within 6 blocks of its box.
        for (int i = 0; i < kills; i++) {
            FoundryOverseer foundry = SinguloEntities.FOUNDRY_OVERSEER.get()
                    .create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            foundry.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(7, 2, 7))));
            foundry.setNoAi(true);
            foundry.makeAwakened();
            helper.getLevel().addFreshEntity(foundry);
            drop.invoke(foundry, helper.getLevel());

            List<ItemEntity> items = helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                    foundry.getBoundingBox().inflate(6.0));
            int found = items.stream().filter(e -> e.getItem().is(memory))
                    .mapToInt(e -> e.getItem().getCount()).sum();
            // A single roll may give zero or one memory, never a stack of two or more.
            helper.assertTrue(found <= 1,
                    "1回の撃破で射撃型の設計メモリが2個以上落ちた: " + found);
            withMemory += found;
            // Dropped items and the boss are removed each pass; otherwise the next count would
            // include earlier drops.
            items.forEach(Entity::discard);
            foundry.discard();
        }
        // Across 40 rolls the total must be between 1 and 39: the item must drop at least once but
        // not every time.
        helper.assertTrue(withMemory >= 1 && withMemory < kills,
                "射撃型の設計メモリの落ち方が珍しくない（または一度も落ちない）: "
                        + withMemory + " / " + kills);
        helper.succeed();
    }

    /**
     * 射撃型はバックパックを内蔵し、運べる欄・充電・護衛の範囲・作業速度が上がる。
     * その代わり印刷の電力が3倍になる。
     */
    @GameTest(template = "empty")
    public static void gunnerHasPerksAndCostsMore(GameTestHelper helper) {
        GunnerAndroid g = SinguloEntities.GUNNER_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        BladeAndroid blade = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);

        // Only the gunner has the built-in pack; the blade android is the baseline for every
        // comparison below.
        helper.assertTrue(g.packOpen() && !blade.packOpen(), "射撃型だけがバックパックを内蔵していない");
        helper.assertTrue(g.carryCapacity() == 29, "射撃型の運べる欄が増えない: " + g.carryCapacity());
        int base = 2800;
        // With a base of 2800 the gunner must hold 2800 * 3 / 2 = 4200, while the blade keeps
        // 2800.
        helper.assertTrue(g.maxCharge() == base * 3 / 2 && blade.maxCharge() == base,
                "射撃型の充電の満タンが1.5倍でない: " + g.maxCharge());
        helper.assertTrue(g.guardRange() == blade.guardRange() * 2.0,
                "射撃型の護衛の範囲が2倍でない: " + g.guardRange());
        // A 40-tick job takes 27 ticks for the gunner and stays at 40 for the blade.
        helper.assertTrue(g.workTicks(40) == 27 && blade.workTicks(40) == 40,
                "射撃型の作業が速くない: " + g.workTicks(40));

        // 生産台の印刷の電力も変わる
        BlockPos at = new BlockPos(1, 1, 1);
        helper.setBlock(at, SinguloBlocks.ANDROID_STATION.get());
        AndroidStationBlockEntity s = (AndroidStationBlockEntity) helper.getBlockEntity(at);
        // The station's print cost follows the memory in slot 0: 40000 for the blade, 120000 for
        // the gunner.
        int fe = 40000;
        s.items().setStackInSlot(0,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(AndroidKind.BLADE.memoryId()))));
        helper.assertTrue(s.printFe() == fe, "光刃型の印刷の電力が変わった: " + s.printFe());
        s.items().setStackInSlot(0,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(AndroidKind.GUNNER.memoryId()))));
        helper.assertTrue(s.printFe() == fe * 3, "射撃型の印刷の電力が3倍でない: " + s.printFe());
        // 工場式印刷ユニットで印刷の電力が半分になる
        s.items().setStackInSlot(30, new ItemStack(
                BuiltInRegistries.ITEM.getValue(Singulo.id("android_factory_print_unit"))));
        // A factory print unit in slot 30 halves the gunner cost: 120000 / 2 = 60000.
        helper.assertTrue(s.printFe() == fe * 3 / 2, "工場式印刷ユニットで半分にならない: " + s.printFe());

        g.discard();
        blade.discard();
        helper.succeed();
    }

    /** レールガンは照準した相手の先まで直線に貫く */
    @GameTest(template = HUGE, batch = "gunner_pierce", timeoutTicks = 40)
    public static void railgunPiercesLine(GameTestHelper helper) {
        // The gunner is at z=2 and targets are at z=6 and z=10 on x=7. The third target, at
        // (11,8), is off the line.
        GunnerAndroid g = gunner(helper, new BlockPos(7, 1, 2));
        // 同じ線の上に2体、線から外れた所に1体
        Zombie first = dummy(helper, new BlockPos(7, 1, 6));
        Zombie second = dummy(helper, new BlockPos(7, 1, 10));
        Zombie aside = dummy(helper, new BlockPos(11, 1, 8));

        helper.runAtTickTime(10, () -> {
            g.aimRail(first);
            // fireRail returns how many entities the beam hit; both targets on the line count, so
            // the expected value is 2.
            int hit = g.fireRail(helper.getLevel());
            helper.assertTrue(hit == 2, "並んだ2体を貫かない: " + hit);
            helper.assertTrue(first.getHealth() < 200 && second.getHealth() < 200,
                    "線の上の相手に当たらない");
            helper.assertTrue(aside.getHealth() == 200, "線から外れた相手に当たった");
            helper.succeed();
        });
    }

    @GameTest(template = HUGE, batch = "gunner_wall", timeoutTicks = 40)
    public static void railgunStopsAtWall(GameTestHelper helper) {
        GunnerAndroid g = gunner(helper, new BlockPos(7, 1, 2));
        Zombie first = dummy(helper, new BlockPos(7, 1, 6));
        Zombie behind = dummy(helper, new BlockPos(7, 1, 11));
        // 照準した相手と奥の相手の間に壁
        for (BlockPos p : BlockPos.betweenClosed(5, 1, 8, 9, 3, 8)) {
            helper.setBlock(p, Blocks.STONE);
        }

        helper.runAtTickTime(10, () -> {
            g.aimRail(first);
            int hit = g.fireRail(helper.getLevel());
            helper.assertTrue(hit == 1 && first.getHealth() < 200, "壁の手前の相手に当たらない: " + hit);
            helper.assertTrue(behind.getHealth() == 200, "壁の向こうの相手に当たった");
            // 光線の終点は壁の手前
            helper.assertTrue(g.railTo().z < helper.absoluteVec(new Vec3(0, 0, 8.01)).z,
                    "光線が壁で止まらない: " + g.railTo());
            helper.succeed();
        });
    }

    /** AIを動かした射撃型が、小型銃とレールガンの両方の状態を通って敵に当てる */
    @GameTest(template = HUGE, batch = "gunner_fight", timeoutTicks = 600)
    public static void gunnerFightsWithPistolAndRailgun(GameTestHelper helper) {
        // A 16 by 16 stone floor at y=0 gives the running AI ground to stand and move on.
        for (BlockPos p : BlockPos.betweenClosed(0, 0, 0, 15, 0, 15)) {
            helper.setBlock(p, Blocks.STONE);
        }
        GunnerAndroid g = SinguloEntities.GUNNER_ANDROID.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // A random owner and a guard post at (7,0,1) put the gunner in guard mode, which lets its
        // AI pick targets.
        g.makeGuard(UUID.randomUUID(), helper.absolutePos(new BlockPos(7, 0, 1)), 0, 0);
        g.snapTo(Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(7, 1, 2))), 0, 0);
        helper.getLevel().addFreshEntity(g);

        // 倒し切れない木人
        Zombie target = dummy(helper, new BlockPos(7, 1, 11));

        Set<Integer> seen = new HashSet<>();
        // Each tick records the gunner's state and props the target's health up to at least 60, so
        // it never dies before every state is seen.
        helper.onEachTick(() -> {
            seen.add(g.state());
            target.setHealth(Math.max(target.getHealth(), 60));
        });
        // succeedWhen retries until state 60 (pistol) and states 61 to 64 (railgun stages) have
        // all been seen and the target has taken damage.
        helper.succeedWhen(() -> {
            helper.assertTrue(seen.contains(60), "小型銃を撃たない: " + seen);
            for (int s : new int[] {61, 62, 63, 64}) {
                helper.assertTrue(seen.contains(s), "レールガンの動きが進まない（" + s + " がない）: " + seen);
            }
            helper.assertTrue(target.getHealth() < 200, "敵に当たらない");
            g.discard();
        });
    }

    /** 拳銃のバーストは各発がダメージを与える */
    @GameTest(template = HUGE, batch = "gunner_burst", timeoutTicks = 60)
    public static void pistolBurstHitsEveryShot(GameTestHelper helper) {
        GunnerAndroid g = gunner(helper, new BlockPos(7, 1, 2));
        Zombie target = dummy(helper, new BlockPos(7, 1, 7));

        // Slot 0 is the baseline read at tick 8; slot i+1 holds health after shot i, so SHOT_TICKS
        // can have at most three entries.
        float[] health = new float[4];
        helper.runAtTickTime(8, () -> health[0] = target.getHealth());
        for (int i = 0; i < GunnerAndroid.SHOT_TICKS.length; i++) {
            // Copied to an effectively final local so the lambda can capture it.
            int shot = i;
            // 各発をバーストの間隔どおり、tick 10 を起点に撃つ
            int start = 10 + GunnerAndroid.SHOT_TICKS[i] - GunnerAndroid.SHOT_TICKS[0];
            helper.runAtTickTime(start, () -> {
                helper.assertTrue(g.shoot(helper.getLevel(), target),
                        "撃たない（" + (shot + 1) + "発目）");
                health[shot + 1] = target.getHealth();
                // Each shot must lower health below the value recorded after the previous shot, so
                // one landed hit cannot cover for a missed one.
                helper.assertTrue(health[shot + 1] < health[shot], (shot + 1)
                        + "発目のダメージが入らない: " + health[shot] + " → " + health[shot + 1]);
            });
        }
        // Success at tick 40 assumes every scheduled shot has already run by then.
        helper.runAtTickTime(40, helper::succeed);
    }

    /** 拳銃は見通しが切れたら撃たない */
    @GameTest(template = HUGE, batch = "gunner_pistol", timeoutTicks = 40)
    public static void pistolNeedsLineOfSight(GameTestHelper helper) {
        GunnerAndroid g = gunner(helper, new BlockPos(7, 1, 2));
        Zombie target = dummy(helper, new BlockPos(7, 1, 7));

        helper.runAtTickTime(10, () -> {
            helper.assertTrue(g.shoot(helper.getLevel(), target), "見通しがあるのに撃たない");
            helper.assertTrue(target.getHealth() < 200, "光弾が当たらない");

            // Health after the first hit; the blocked shot must leave it unchanged.
            float after = target.getHealth();
            // 間に壁を立てる。同じ距離でも撃たなくなる
            for (BlockPos p : BlockPos.betweenClosed(5, 1, 5, 9, 3, 5)) {
                helper.setBlock(p, Blocks.STONE);
            }
            // Clears the hurt cooldown from the first hit so a shot through the wall would show up
            // as damage rather than being absorbed.
            target.invulnerableTime = 0;
            helper.assertFalse(g.shoot(helper.getLevel(), target), "壁ごしに撃った");
            helper.assertTrue(target.getHealth() == after, "壁ごしに当たった");
            helper.succeed();
        });
    }
}
