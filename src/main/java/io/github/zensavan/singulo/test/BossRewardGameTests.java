/*
 * Regression game tests for boss rewards, run against the "empty" template. Most tests spawn an
 * Echo Sentinel with sentinel(), add fake survival players with survivor(), kill the boss with one
 * oversized player-attack hit, and compare the players' totalExperience or the nearby orbs and
 * items against the expected 500 × multiplier. Tests that change ServerConfig values restore them
 * in a finally block, and every fake player is removed with leave(). Each player test has its own
 * batch, and the framework runs batches one after another, so one test's players never count as
 * nearby challengers in another test.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.ruin.BossLoot;
import io.github.zensavan.singulo.ruin.BossScaling;
import io.github.zensavan.singulo.ruin.EchoSentinel;
import io.github.zensavan.singulo.ruin.ErgosphereLeviathan;
import io.github.zensavan.singulo.ruin.HorizonBolt;
import io.netty.channel.embedded.EmbeddedChannel;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ExperienceOrb;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * ボスドロップ・経験値まわりの回帰テスト。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class BossRewardGameTests {
    private static final String EMPTY = "empty";

    private BossRewardGameTests() {}

    /**
     * Builds a real ServerPlayer with a random UUID, joins it through the server's player list,
     * and puts it in survival mode at the given feet position. The boss code then sees it like any
     * connected player.
     */
    private static ServerPlayer survivor(GameTestHelper helper, Vec3 feet) {
        var server = helper.getLevel().getServer();
        var cookie = CommonListenerCookie.createInitial(
                new com.mojang.authlib.GameProfile(java.util.UUID.randomUUID(), "challenger"), false);
        var p = new ServerPlayer(server, helper.getLevel(), cookie.gameProfile(), cookie.clientInformation());
        var connection = new Connection(PacketFlow.SERVERBOUND);
        // The channel object is not kept. Creating it attaches the connection to an in-memory
        // Netty pipeline, so packets sent to the fake player have a channel to go to.
        new EmbeddedChannel(connection);
        server.getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        p.teleportTo(helper.getLevel(), feet.x, feet.y, feet.z, 0, 0);
        return p;
    }

    /**
     * Clears the invulnerability window that a freshly joined player gets, so the next damage
     * lands at once. A missing field surfaces as IllegalStateException and fails the test.
     */
    private static void vulnerable(ServerPlayer p) {
        try {
            var f = ServerPlayer.class.getDeclaredField("spawnInvulnerableTime");
            f.setAccessible(true);
            f.setInt(p, 0);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Every test that joins players calls this in finally, so a failed assertion still leaves no
     * stray players behind to count as challengers later.
     */
    private static void leave(GameTestHelper helper, ServerPlayer p) {
        helper.getLevel().getServer().getPlayerList().remove(p);
    }

    /**
     * Spawns an Echo Sentinel already awake and past its emerging phase. awaken() gets the
     * absolute home position before the entity is added to the level, and the body is placed two
     * blocks above the centre of the home block.
     */
    private static EchoSentinel sentinel(GameTestHelper helper, BlockPos home) {
        EchoSentinel e = SinguloEntities.ECHO_SENTINEL.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        e.awaken(helper.absolutePos(home));
        e.skipEmerging();
        Vec3 at = Vec3.atCenterOf(helper.absolutePos(home)).add(0, 2.0, 0);
        e.setPos(at.x, at.y, at.z);
        helper.getLevel().addFreshEntity(e);
        return e;
    }

    /**
     * ボスの落とし物は時間で消えず、ほかのアイテムとも合体しないこと。
     */
    @GameTest(template = EMPTY, timeoutTicks = 80)
    public static void bossLootNeverDespawnsOrMerges(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        // The boss is put at zero health before it drops anything. The diamond it then drops is
        // expected to come back with Age at Short.MIN_VALUE, which vanilla treats as never
        // despawning.
        boss.setHealth(0.0f);

        ItemEntity loot = boss.spawnAtLocation(helper.getLevel(), new ItemStack(Items.DIAMOND), 0.0f);
        helper.assertTrue(loot != null, "落とし物が出ない");
        helper.assertTrue(TestSaves.save(loot).getShortOr("Age", (short) 0) == Short.MIN_VALUE,
                "落とし物が時間で消える（無期限でない）");

        // A ten-diamond stack placed at exactly the loot's coordinates. Two ordinary stacks like
        // these would merge in vanilla within the 40 ticks below.
        ItemEntity ordinary = new ItemEntity(helper.getLevel(), loot.getX(), loot.getY(), loot.getZ(),
                new ItemStack(Items.DIAMOND, 10));
        helper.getLevel().addFreshEntity(ordinary);

        // 少し待っても、両方が元の数のまま別々に残っていること
        helper.runAtTickTime(40L, () -> {
            helper.assertTrue(loot.isRemoved() == false && loot.getItem().getCount() == 1,
                    "落とし物がほかのアイテムと結合した");
            helper.assertTrue(loot.getPersistentData().getBooleanOr("singulo_boss_loot", false),
                    "ブラックホールよけの印が消えた");
            helper.assertTrue(ordinary.getItem().getCount() == 10,
                    "ふつうのアイテムに落とし物が混ざった: " + ordinary.getItem().getCount());
            boss.discard();
            loot.discard();
            ordinary.discard();
            helper.succeed();
        });
    }

    /**
     * 倒した挑戦者には経験値がオーブを介さず直接入ること。
     */
    @GameTest(template = EMPTY, batch = "boss_reward_xp", timeoutTicks = 40)
    public static void bossExperienceGoesStraightToChallengers(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        var p = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 1, 3))));
        try {
            int before = p.totalExperience;
            boss.setHealth(1.0f);
            // With health at 1, a 1000-point player attack kills in one call. playerAttack(p)
            // credits p as the killer.
            boss.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(p), 1000f);
            helper.assertTrue(boss.isDeadOrDying(), "倒れない");

            // 基本の 500 に設定倍率を掛けた量が直接入る
            int want = (int) Math.round(500.0 * BossScaling.xpMultiplier());
            helper.assertTrue(p.totalExperience - before == want,
                    "挑戦者に経験値が入らない: " + (p.totalExperience - before) + " / " + want);

            // プレイヤーがいるあいだはオーブを出さない
            var around = new AABB(helper.absolutePos(new BlockPos(3, 1, 3))).inflate(12.0);
            helper.assertTrue(helper.getLevel().getEntitiesOfClass(ExperienceOrb.class, around).isEmpty(),
                    "経験値のオーブが出た");
        } finally {
            boss.discard();
            leave(helper, p);
        }
        helper.succeed();
    }

    /**
     * 経験値の合計は人数で増えず、挑戦者のあいだで分け合うこと。
     */
    @GameTest(template = EMPTY, batch = "boss_reward_xp_split", timeoutTicks = 40)
    public static void bossExperienceTotalIsSplitNotMultiplied(GameTestHelper helper) {
        // The old multiplier is saved here and put back in finally, so later tests see the
        // configured value again.
        double oldMultiplier = ServerConfig.BOSS_XP_MULTIPLIER.get();
        // 合計を奇数にして、余りの扱いまで確かめる
        ServerConfig.BOSS_XP_MULTIPLIER.set(1.002);
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        boss.lockRewardParticipants();

        var a = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 1, 3))));
        var b = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 1, 3))));
        // クリエイティブは挑戦者に数えない
        var creative = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 1, 5))));
        // The creative player stands as close as the others. Its totalExperience must stay
        // unchanged, so only a and b share the reward.
        creative.setGameMode(GameType.CREATIVE);
        try {
            int beforeA = a.totalExperience;
            int beforeB = b.totalExperience;
            int beforeC = creative.totalExperience;

            boss.setHealth(1.0f);
            boss.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(a), 1000f);

            int gotA = a.totalExperience - beforeA;
            int gotB = b.totalExperience - beforeB;
            int want = (int) Math.round(500.0 * BossScaling.xpMultiplier());
            helper.assertTrue(want % 2 == 1, "割り切れない額になっていない: " + want);
            helper.assertTrue(gotA + gotB == want,
                    "合計が決めた額と違う（人数で増えた・余りが消えた）: " + gotA + " + " + gotB + " / " + want);
            // For 501 split between two players, the allowed outcomes are 250 and 251 in either
            // order. Together with the sum check, this rules out dropping or duplicating the
            // leftover point.
            helper.assertTrue(Math.abs(gotA - gotB) <= 1,
                    "等しく分けていない: " + gotA + " / " + gotB);
            helper.assertTrue(creative.totalExperience == beforeC, "クリエイティブが受け取った");
        } finally {
            ServerConfig.BOSS_XP_MULTIPLIER.set(oldMultiplier);
            boss.discard();
            leave(helper, a);
            leave(helper, b);
            leave(helper, creative);
        }
        helper.succeed();
    }

    /**
     * 人数ぶんの報酬を切っていれば、参加者が何人でも経験値の合計は一人分のままであること。
     */
    @GameTest(template = EMPTY, batch = "boss_reward_xp_shared", timeoutTicks = 40)
    public static void bossExperienceIsSharedWithoutPerPlayerLoot(GameTestHelper helper) {
        boolean oldPerPlayer = ServerConfig.BOSS_LOOT_PER_PLAYER.get();
        // The per-player loot setting is saved first and restored in finally.
        ServerConfig.BOSS_LOOT_PER_PLAYER.set(false); // 共通ドロップを明示
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        // 参加人数を三人にしておく
        boss.setParticipants(3);
        boss.lockRewardParticipants();
        var party = new java.util.ArrayList<ServerPlayer>();
        try {
            for (int i = 0; i < 3; i++) {
                // The three players stand at x = 1, 3 and 5 on row z = 5, two blocks south of the
                // boss's home.
                party.add(survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1 + 2 * i, 1, 5)))));
            }
            int before = party.stream().mapToInt(p -> p.totalExperience).sum();
            boss.setHealth(1.0f);
            boss.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(party.get(0)), 1000f);

            int got = party.stream().mapToInt(p -> p.totalExperience).sum() - before;
            int want = (int) Math.round(500.0 * BossScaling.xpMultiplier());
            helper.assertTrue(got == want,
                    "人数ぶんの報酬を切ったのに合計が増えた: " + got + " / " + want);
        } finally {
            ServerConfig.BOSS_LOOT_PER_PLAYER.set(oldPerPlayer);
            boss.discard();
            party.forEach(p -> leave(helper, p));
        }
        helper.succeed();
    }

    /** 直接入る経験値でも、修繕の付いた装備が直ること */
    @GameTest(template = EMPTY, batch = "boss_reward_xp_mending", timeoutTicks = 40)
    public static void bossExperienceRepairsMendingGear(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        var p = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 1, 3))));
        try {
            var chest = new ItemStack(Items.DIAMOND_CHESTPLATE);
            chest.enchant(helper.getLevel().registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT)
                    .getOrThrow(Enchantments.MENDING), 1);
            chest.setDamageValue(200);
            p.setItemSlot(EquipmentSlot.CHEST, chest);

            int before = p.totalExperience;
            boss.setHealth(1.0f);
            boss.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(p), 1000f);

            ItemStack worn = p.getItemBySlot(EquipmentSlot.CHEST);
            helper.assertTrue(worn.getDamageValue() < 200, "修繕で直らない: " + worn.getDamageValue());
            // 直しに充てた分だけ、入る経験値が減る
            int want = (int) Math.round(500.0 * BossScaling.xpMultiplier());
            helper.assertTrue(p.totalExperience - before < want, "直した分の経験値が減っていない");
        } finally {
            boss.discard();
            leave(helper, p);
        }
        helper.succeed();
    }

    /** 近くに誰もいなければ、経験値は保護したオーブとして落ちること */
    @GameTest(template = EMPTY, batch = "boss_reward_xp_empty", timeoutTicks = 40)
    public static void bossExperienceInAnEmptyRoomIsProtected(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        // The only player stands 60 blocks east, outside the 12-block search box. The test expects
        // the kill to fall back to orbs.
        var far = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 1, 3))).add(60, 0, 0));
        try {
            boss.setHealth(1.0f);
            boss.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(far), 1000f);

            var around = new AABB(helper.absolutePos(new BlockPos(3, 1, 3))).inflate(12.0);
            var orbs = helper.getLevel().getEntitiesOfClass(ExperienceOrb.class, around);
            helper.assertTrue(!orbs.isEmpty(), "誰もいないのにオーブが出ない");
            int total = 0;
            for (var orb : orbs) {
                helper.assertTrue(orb.getPersistentData().getBooleanOr("singulo_boss_loot", false),
                        "オーブにブラックホールよけの印がない");
                // Negative Age marks a lifetime outside vanilla's normal count from zero. The
                // exact value is not checked here, only the sign.
                helper.assertTrue(TestSaves.save(orb).getShortOr("Age", (short) 0) < 0,
                        "オーブがふつうの寿命のまま");
                total += orb.getValue();
                orb.discard();
            }
            int want = (int) Math.round(500.0 * BossScaling.xpMultiplier());
            helper.assertTrue(total == want, "オーブの合計が違う: " + total + " / " + want);
        } finally {
            boss.discard();
            leave(helper, far);
        }
        helper.succeed();
    }

    /**
     * 保護したオーブの値はバニラのオーブの値と重ならず、合計も変わらないこと。
     */
    @GameTest(template = EMPTY)
    public static void protectedOrbValuesNeverMatchVanilla(GameTestHelper helper) {
        // Checks that VANILLA_ORB_VALUES holds every size vanilla can split from 1 to 100000
        // points. The avoidance check below depends on that list being complete.
        for (int t = 1; t <= 100000; t++) {
            helper.assertTrue(BossLoot.VANILLA_ORB_VALUES.contains(ExperienceOrb.getExperienceValue(t)),
                    "ふつうのオーブの値の一覧に抜けがある: " + ExperienceOrb.getExperienceValue(t));
        }

        // For each total up to 20000, the protected split must consist of positive values that add
        // up to exactly the total.
        for (int total = 1; total <= 20000; total++) {
            int sum = 0;
            for (int value : BossLoot.protectedOrbValues(total)) {
                sum += value;
                helper.assertTrue(value > 0, "値が0以下: " + total);
                if (total == 1 || total == 3) continue; // 1 と 3 はバニラの値を避けて分けられない
                helper.assertFalse(BossLoot.VANILLA_ORB_VALUES.contains(value),
                        "ふつうのオーブと同じ値: " + total + " -> " + value);
            }
            helper.assertTrue(sum == total, "合計が変わる: " + total + " -> " + sum);
        }
        helper.succeed();
    }

    /**
     * バニラのオーブが隣にあっても、保護したオーブは取り込まれず、保存し直しても印と寿命を保つこと。
     */
    @GameTest(template = EMPTY, batch = "boss_reward_xp_merge", timeoutTicks = 120)
    public static void protectedOrbsSurviveVanillaOrbsNearby(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        var far = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 1, 3))).add(60, 0, 0));
        boss.setHealth(1.0f);
        boss.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(far), 1000f);
        // The player leaves and the boss is discarded right after the kill. After that, only the
        // dropped orbs and the vanilla orbs added next stay in the 16-block box.
        leave(helper, far);
        boss.discard();

        int want = (int) Math.round(500.0 * BossScaling.xpMultiplier());
        var around = new AABB(helper.absolutePos(new BlockPos(3, 1, 3))).inflate(16.0);
        // get(0) throws if the kill produced no orb, so the test relies on the empty-room fallback
        // working. The vanilla orbs are spawned at that first orb's position.
        var sample = helper.getLevel().getEntitiesOfClass(ExperienceOrb.class, around).get(0);
        var at = sample.position();

        // いろいろな量のふつうのオーブを同じ場所に出す
        int vanilla = 0;
        for (int amount : new int[]{1, 2, 3, 5, 6, 7, 16, 17, 36, 37, 72, 73, 148, 149, 306, 307, 500}) {
            for (int i = 0; i < 3; i++) {
                ExperienceOrb.award(helper.getLevel(), at, amount);
                vanilla += amount;
            }
        }
        // Copied into a final local so the delayed lambda can read it.
        final int vanillaTotal = vanilla;
        helper.runAtTickTime(80L, () -> {
            int protectedXp = 0;
            int ordinaryXp = 0;
            for (var orb : helper.getLevel().getEntitiesOfClass(ExperienceOrb.class, around)) {
                var tag = TestSaves.save(orb);
                // The experience an orb carries is its value times its saved merge count.
                // Math.max(1, …) treats a missing Count, read as 0, as one orb.
                int xp = orb.getValue() * Math.max(1, tag.getIntOr("Count", 0));
                if (orb.getPersistentData().getBooleanOr("singulo_boss_loot", false)) {
                    protectedXp += xp;
                    helper.assertTrue(tag.getShortOr("Age", (short) 0) < 0, "保護されたオーブの寿命がふつうに戻った");
                    // Saves the protected orb into a fresh orb entity and saves that one again.
                    // Both the mark and the negative Age must survive the round trip.
                    var restored = new ExperienceOrb(net.minecraft.world.entity.EntityType.EXPERIENCE_ORB, helper.getLevel());
                    TestSaves.load(restored, tag);
                    helper.assertTrue(restored.getPersistentData().getBooleanOr("singulo_boss_loot", false)
                            && TestSaves.save(restored).getShortOr("Age", (short) 0) < 0,
                            "保存し直すと印か寿命を失う");
                } else {
                    ordinaryXp += xp;
                }
                orb.discard();
            }
            helper.assertTrue(protectedXp == want,
                    "保護されたオーブの合計が変わった（取り込まれた）: " + protectedXp + " / " + want);
            helper.assertTrue(ordinaryXp == vanillaTotal,
                    "ふつうの経験値の合計が変わった: " + ordinaryXp + " / " + vanillaTotal);
            helper.succeed();
        });
    }

    /**
     * 裂け目は予告した線の上だけに当たること。
     */
    @GameTest(template = EMPTY)
    public static void riftOnlyHitsTheWarnedLines(GameTestHelper helper) {
        Vec3 c = new Vec3(0, 64, 0);
        double len = 20.0;
        double width = 2.0;
        // The three warning lines point at 0, π/3 and 2π/3 radians.
        double[] angles = {0.0, 1.0471975511965976, 2.0943951023931953}; // 3方向

        for (double angle : angles) {
            Vec3 f = new Vec3(Math.cos(angle), 0, Math.sin(angle)); // 予告線の向き
            Vec3 side = new Vec3(-f.z, 0, f.x);
            for (int k = -1; k <= 1; k++) {
                // Checkpoints along each line: 19.7 blocks ahead must hit, 21 ahead or 21 behind
                // must miss, and 5 blocks up or 3 blocks down must miss.
                Vec3 line = c.add(side.scale(k * width * 3.0));
                // 予告線の端の手前＝当たる
                helper.assertTrue(ErgosphereLeviathan.riftHits(c, angle, line.add(f.scale(len - 0.3))),
                        "予告の線の端の手前で当たらない");
                // 予告線の先（通路など）＝当たらない
                helper.assertFalse(ErgosphereLeviathan.riftHits(c, angle, line.add(f.scale(len + 1.0))),
                        "予告の線の先（通路など）で当たる");
                // 反対側の先＝当たらない
                helper.assertFalse(ErgosphereLeviathan.riftHits(c, angle, line.add(f.scale(-len - 1.0))),
                        "予告の線の反対側の先で当たる");
                // 上下の階＝当たらない
                helper.assertFalse(ErgosphereLeviathan.riftHits(c, angle, line.add(0, 5, 0)),
                        "上の階で当たる");
                // A point 3 blocks below the line must count as a different floor.
                helper.assertFalse(ErgosphereLeviathan.riftHits(c, angle, line.add(0, -3, 0)),
                        "下の階で当たる");
            }
            // 線と線のあいだ＝当たらない
            helper.assertFalse(ErgosphereLeviathan.riftHits(c, angle, c.add(side.scale(width * 1.5))),
                    "線と線の間で当たる");
        }
        helper.succeed();
    }

    /**
     * 光弾の威力と装甲の有無、色と大きさが保存をまたいで残ること。
     */
    @GameTest(template = EMPTY)
    public static void boltKeepsItsDamageAcrossSaves(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        // The three style arguments come back as color, size and damage. The assertion reads them
        // back as 0x7FE8FF, 0.7 and 7.
        var bolt = new HorizonBolt(helper.getLevel(), boss)
                .style(0x7FE8FF, 0.7f, 7.0f).armored(true);
        var tag = TestSaves.save(bolt);
        var restored = SinguloEntities.HORIZON_BOLT.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        TestSaves.load(restored, tag);
        helper.assertTrue(restored.damage() == 7.0f && restored.armored()
                        && restored.color() == 0x7FE8FF && restored.size() == 0.7f,
                "読み込み直した光弾の強さが変わる: " + restored.damage() + " / " + restored.armored());

        // 威力の入っていない保存は既定値で読む
        tag.remove("damage");
        // With the damage and armored keys gone from the same tag, loading must fall back to 10
        // damage and not armored.
        tag.remove("armored");
        var old = SinguloEntities.HORIZON_BOLT.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        TestSaves.load(old, tag);
        helper.assertTrue(old.damage() == 10.0f && !old.armored(),
                "古い保存の光弾の読み込み方が違う");
        boss.discard();
        bolt.discard();
        restored.discard();
        old.discard();
        helper.succeed();
    }

    /**
     * 叩きつけの落下で倒れたとき、被弾と死亡の両方が戦闘ログに記録されること。
     */
    @GameTest(template = EMPTY, batch = "boss_reward_log", timeoutTicks = 40)
    public static void fatalSlamIsLoggedAsDeath(GameTestHelper helper) {
        var boss = sentinel(helper, new BlockPos(3, 1, 3));
        var p = survivor(helper, Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(5, 1, 3))));
        vulnerable(p);
        // The logging steps run two ticks in, after the player has joined and been made
        // vulnerable. Config, boss and player are all cleaned up inside this callback.
        helper.runAtTickTime(2L, () -> {
            boolean old = ServerConfig.BOSS_COMBAT_LOG.get();
            ServerConfig.BOSS_COMBAT_LOG.set(true);
            var log = net.neoforged.fml.loading.FMLPaths.GAMEDIR.get()
                    .resolve("logs").resolve("singulo-combat.log");
            try {
                // The log file can hold lines from earlier runs, so the test counts before and
                // after and expects each kind of line to grow by exactly one.
                long hitsBefore = count(log, "hit_player", "test_slam");
                long deathsBefore = count(log, "player_died", "test_slam");

                p.setHealth(1.0f);
                io.github.zensavan.singulo.ruin.BossCombatLog.slammed(p, boss, "test_slam");
                // slammed() marks the player as slammed by the boss under the "test_slam" label,
                // and this fall damage at 1 health must kill. Both a hit_player line and a
                // player_died line must then carry that label.
                p.hurtServer(helper.getLevel(), helper.getLevel().damageSources().fall(), 4.0f);

                helper.assertTrue(p.isDeadOrDying(), "落下で倒れない");
                helper.assertTrue(count(log, "hit_player", "test_slam") - hitsBefore == 1,
                        "叩きつけの落下ダメージが記録されない");
                helper.assertTrue(count(log, "player_died", "test_slam") - deathsBefore == 1,
                        "叩きつけの落下で倒れたのに死亡が記録されない");
            } catch (java.io.IOException e) {
                throw new RuntimeException(e);
            } finally {
                ServerConfig.BOSS_COMBAT_LOG.set(old);
                boss.discard();
                leave(helper, p);
            }
            helper.succeed();
        });
    }

    /**
     * Counts log lines that have both the event and the attack label as tab-delimited fields. A
     * missing file counts as 0, so a log that has not been created yet still gives a valid
     * baseline.
     */
    private static long count(java.nio.file.Path log, String event, String attack) throws java.io.IOException {
        if (!java.nio.file.Files.exists(log)) return 0L;
        try (var lines = java.nio.file.Files.lines(log)) {
            return lines.filter(l -> l.contains("\t" + event + "\t") && l.contains("\t" + attack + "\t")).count();
        }
    }
}
