/*
 * Game tests that pin down how fair the ruin boss fights are, mostly for the Last Archivist and
 * also for the Echo Sentinel, Horizon Warden and Gravity Remnant. Each test builds a boss through
 * a small helper, places real survival players on the server's player list, and drives the boss's
 * private steps by reflection in a fixed order: raise the shield, hold it, start the tide, then
 * tick it. Save and reload round trips go through TestSaves into a freshly created boss at the
 * same home, so state is checked across an unload. Each test removes its players and discards its
 * bosses before ending, so later tests in the same level do not see leftovers.
 */
package io.github.zensavan.singulo.test;

import com.mojang.authlib.GameProfile;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloEntities;
import io.github.zensavan.singulo.registry.SinguloItems;
import io.github.zensavan.singulo.ruin.BossScaling;
import io.github.zensavan.singulo.ruin.EchoSentinel;
import io.github.zensavan.singulo.ruin.GravityRemnant;
import io.github.zensavan.singulo.ruin.HorizonWarden;
import io.github.zensavan.singulo.ruin.LastArchivist;
import io.github.zensavan.singulo.ruin.RuinBoss;
import io.netty.channel.embedded.EmbeddedChannel;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.Connection;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * BOSS戦そのものの公平性を固定する。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class BossFairnessGameTests {
    /**
     * Holds only static test methods and helpers, so the constructor stays private.
     */
    private BossFairnessGameTests() {}

    /**
     * Every test uses this structure template name and no prefix, as set by the class annotations.
     */
    private static final String EMPTY = "empty";

    /**
     * Ids of the attribute modifiers that the tide applies; tests look them up on the player's
     * attributes to see whether the effect is present.
     */
    private static final Identifier TIDE_GRAVITY = Singulo.id("archivist_tide_gravity");
    private static final Identifier TIDE_FALL = Singulo.id("archivist_tide_fall");

    /**
     * Invokes a private one-argument method taking a ServerLevel, with the test level as the
     * argument. The owner is passed apart from the target because getDeclaredMethod only sees
     * methods declared on that exact class, so inherited steps such as checkChallengers must name
     * RuinBoss. Any reflection failure becomes an unchecked exception and fails the test.
     */
    private static void call(Object target, Class<?> owner, String name, GameTestHelper helper) {
        try {
            Method m = owner.getDeclaredMethod(name, ServerLevel.class);
            m.setAccessible(true);
            m.invoke(target, helper.getLevel());
        } catch (ReflectiveOperationException e) {
            // Wrapping keeps the caller free of checked exceptions and turns a renamed or re-typed
            // step into an immediate test failure.
            throw new RuntimeException(e);
        }
    }

    /** サバイバルの挑戦者を足元から所定の座標へ置く。判定にクリエイティブが紛れると何も検出されない。 */
    private static ServerPlayer survivor(GameTestHelper helper, Vec3 feet) {
        // The player gets a random UUID, so several challengers in one test never collide on the
        // player list.
        MinecraftServer server = helper.getLevel().getServer();
        CommonListenerCookie cookie = CommonListenerCookie.createInitial(
                new GameProfile(UUID.randomUUID(), "challenger"), false);
        ServerPlayer p = new ServerPlayer(server, helper.getLevel(),
                cookie.gameProfile(), cookie.clientInformation());
        // Binding the connection to an in-memory channel gives placeNewPlayer a working pipeline
        // to send its join packets into, without a real network.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        new EmbeddedChannel(connection);
        // Joining through the player list makes the fake player count as online, which the boss's
        // scans of players depend on.
        server.getPlayerList().placeNewPlayer(connection, p, cookie);
        p.setGameMode(GameType.SURVIVAL);
        p.teleportTo(helper.getLevel(), feet.x, feet.y, feet.z, 0, 0);
        // Survival is asserted because, as the doc comment says, a creative player would be
        // skipped by the checks under test and every assertion would pass for the wrong reason.
        helper.assertTrue(!p.isCreative() && p.isAlive(), "サバイバルの挑戦者を用意できない");
        return p;
    }

    /**
     * Called from finally blocks so that players leave even when an assertion throws; otherwise
     * they would stay online for the next test in the level.
     */
    private static void leave(GameTestHelper helper, ServerPlayer... players) {
        for (ServerPlayer p : players) {
            helper.getLevel().getServer().getPlayerList().remove(p);
        }
    }

    /** 目覚めの演出を飛ばし、戦える状態で据える。 */
    private static LastArchivist archivist(GameTestHelper helper) {
        // Every call builds a new boss whose home is the same relative position (3, 4, 3), so a
        // second call serves as the reloaded copy of the first at an identical home and shield
        // centre.
        LastArchivist b = SinguloEntities.LAST_ARCHIVIST.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        b.awaken(helper.absolutePos(new BlockPos(3, 4, 3)));
        b.skipEmerging();
        // Position comes from the boss's own spawn rule for that home, so shield centre and spawn
        // point stay consistent with what the game uses.
        Vec3 at = LastArchivist.spawnAt(b.home());
        b.setPos(at.x, at.y, at.z);
        return b;
    }

    /** 力場への出入りは「体の中心」で測る。 */
    private static double bodyDistance(ServerPlayer p, Vec3 c) {
        // Feet position plus half the bounding-box height gives the body centre. For a 1.8-high
        // player that adds 0.9, which is why tests spawn at c.y - 0.9 to put the body centre level
        // with the shield centre.
        return p.position().add(0, p.getBbHeight() / 2.0F, 0).distanceTo(c);
    }

    /** 潮汐で付けた属性は、部屋を出たときとボスが消えたときに戻す。 */
    @GameTest(template = EMPTY, batch = "boss_fair_tide")
    public static void tideEffectsEndWhenLeavingOrWhenBossGoes(GameTestHelper helper) {
        // The player stands 5 blocks out on the x axis, inside the room, so the tide is expected
        // to reach them.
        LastArchivist b = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(b.home());
        ServerPlayer p = survivor(helper, c.add(5, 0, 0));
        try {
            b.startTide(helper.getLevel());
            // Ticks the tide 42 times before the first check, so that the tide has applied its
            // modifiers by then.
            for (int i = 0; i < 42; i++) call(b, LastArchivist.class, "tickTide", helper);
            helper.assertTrue(p.getAttribute(Attributes.GRAVITY).hasModifier(TIDE_GRAVITY),
                    "潮汐で低重力にならない");

            // 部屋を出れば、次の潮汐の処理で効果が外れる。
            p.teleportTo(c.x + 50, c.y, c.z);
            // A single tide tick after moving 50 blocks away must be enough to strip both
            // modifiers; the check runs before any other tick.
            call(b, LastArchivist.class, "tickTide", helper);
            helper.assertFalse(p.getAttribute(Attributes.GRAVITY).hasModifier(TIDE_GRAVITY),
                    "部屋を出ても低重力が残る");
            helper.assertFalse(p.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).hasModifier(TIDE_FALL),
                    "部屋を出ても落下無効が残る");

            // 戻ってくれば、また潮汐を受ける。
            p.teleportTo(c.x + 5, c.y, c.z);
            call(b, LastArchivist.class, "tickTide", helper);
            helper.assertTrue(p.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).hasModifier(TIDE_FALL),
                    "戻ると潮汐を受ける");

            // ボスが消えれば、離れた場所にいる人の効果も片づく。
            p.teleportTo(c.x + 60, c.y, c.z);
            // Discarding the boss, with no further tide tick, must clean up a player who is
            // already 60 blocks away; the next lines check both modifiers are gone.
            b.discard();
            helper.assertFalse(p.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).hasModifier(TIDE_FALL),
                    "ボスが消えても落下無効が残る");
            // 0.08 is the vanilla base gravity, so an exact match within 1e-6 shows no leftover
            // gravity modifier of any id.
            helper.assertTrue(Math.abs(p.getAttributeValue(Attributes.GRAVITY) - 0.08) < 1e-6,
                    "重力が戻らない: " + p.getAttributeValue(Attributes.GRAVITY));
        } finally { leave(helper, p); }
        helper.succeed();
    }

    /** 力場の外にいる人には潮汐をかけない。 */
    @GameTest(template = EMPTY, batch = "boss_fair_tide_out")
    public static void tideSparesPlayersOutsideTheShield(GameTestHelper helper) {
        LastArchivist b = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(b.home());
        // Body centre lands 16 blocks from the shield centre (the -0.9 cancels half the player
        // height), one past the radius of 15 that the tests treat as the shield edge.
        ServerPlayer p = survivor(helper, c.add(16, -0.9, 0)); // 力場の中心から見て半径15の外

        try {
            call(b, LastArchivist.class, "raiseShield", helper);
            b.startTide(helper.getLevel());
            for (int i = 0; i < 42; i++) call(b, LastArchivist.class, "tickTide", helper);

            helper.assertFalse(p.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).hasModifier(TIDE_FALL),
                    "力場の外の人に潮汐がかかる");
            b.discard();
        } finally { leave(helper, p); }
        helper.succeed();
    }

    /** 戦場がチャンクから外れている間も中身は消えないので、読み込み直しで外だった扱いに変わると不正。 */
    @GameTest(template = EMPTY, batch = "boss_fair_reload")
    public static void reloadKeepsParticipantsInside(GameTestHelper helper) {
        LastArchivist b = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(b.home());
        ServerPlayer p = survivor(helper, c.add(14, -0.9, 0));

        try {
            // Order matters: the reload test depends on this player being drawn in before any
            // saving happens.
            call(b, LastArchivist.class, "raiseShield", helper); // 位置確認の前に、ここで巻き込まれている
            call(b, LastArchivist.class, "holdShield", helper); // 力場の維持と参加者の巻き込み

            // Offset 14 with the same -0.9 correction puts the body centre at about 14, one block
            // inside the radius of 15.
            double before = bodyDistance(p, c); // テストの座標変換でずれても見失わないよう、同じもので測る
            helper.assertTrue(before < 15, "用意した位置がすでに力場の外: " + before);

            // チャンクの読み込み解除と、読み込み直しと同じ筋道。
            CompoundTag tag = TestSaves.save(b);
            // Removing with the chunk-unload reason copies what the game does when the arena's
            // chunk unloads, instead of a kill.
            b.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);

            // The reloaded boss gets the saved tag and then one hold step; if the saved state lost
            // who was inside, that step would push the player past 15.
            LastArchivist reloaded = archivist(helper);
            TestSaves.load(reloaded, tag);
            call(reloaded, LastArchivist.class, "holdShield", helper);

            double after = bodyDistance(p, c);
            helper.assertTrue(after < 15,
                    "読み込み直したら外へ追い出された: " + before + " → " + after);
            reloaded.discard();
        } finally { leave(helper, p); }
        helper.succeed();
    }

    /** 中に入っていない人が戦いを続けさせたり、勝手に強くしたりできてはいけない。 */
    @GameTest(template = EMPTY, batch = "boss_fair_outside")
    public static void outsidersNeitherScaleNorHoldTheFight(GameTestHelper helper) {
        LastArchivist b = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(b.home());
        // Both players stand 18 blocks out on opposite sides, outside the shield, so nobody counts
        // as inside.
        ServerPlayer one = survivor(helper, c.add(18, 0, 0));
        ServerPlayer two = survivor(helper, c.add(-18, 0, 0));

        try {
            call(b, LastArchivist.class, "raiseShield", helper);

            // Six challenger checks are run so that the check has time to act on an empty shield;
            // the test then expects the count to stay at 1 and the boss to have removed itself.
            for (int i = 0; i < 6; i++) call(b, RuinBoss.class, "checkChallengers", helper);
            helper.assertTrue(b.participants() == 1, "外の人が強さに数えられた: " + b.participants());
            helper.assertTrue(b.isRemoved(), "中に誰もいないのに戦いが終わらない");
        } finally { leave(helper, one, two); }
        helper.succeed();
    }

    /** 合流しても強さは増えるが、報酬の人数は変わらない。 */
    @GameTest(template = EMPTY, batch = "boss_fair_rewards")
    public static void lateJoinersAddHealthButNotRewards(GameTestHelper helper) {
        // 1人で始めた戦いに、終盤で5人が合流する。
        EchoSentinel solo = SinguloEntities.ECHO_SENTINEL.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // Skipping the awaken sequence leaves the sentinel ready to fight without a home position.
        solo.makeAwakened();
        solo.lockRewardParticipants(); // 最初から1人の戦い

        // Dropping health to 1% of max puts the fight near its end before the others join.
        solo.setHealth(solo.getMaxHealth() * 0.01F);
        // Going from 1 to 6 adds five participants; the health scaling must follow this while the
        // locked reward count does not.
        solo.setParticipants(6); // 5人の合流

        helper.assertTrue(solo.participants() == 6, "合流しても強さに数えない");
        helper.assertTrue(solo.rewardParticipants() == 1,
                "終盤の合流で報酬の人数が増えた: " + solo.rewardParticipants());
        solo.discard();

        // 3人で始めた戦いに、戦闘中に2人が合流する。報酬の母数は始まりの人数のまま。
        EchoSentinel party = SinguloEntities.ECHO_SENTINEL.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        // Locking at 3 and then raising to 5 must leave the reward count at 3, and the loot roll
        // count must equal that of a three-player fight.
        party.setParticipants(3);
        party.lockRewardParticipants();
        party.setParticipants(5); // 戦闘中の合流

        helper.assertTrue(party.rewardParticipants() == 3
                        && BossScaling.lootRolls(party.rewardParticipants()) == BossScaling.lootRolls(3),
                "始めた人数ぶんの報酬にならない: " + party.rewardParticipants());

        // The locked count has to survive the save, since the reloaded sentinel is a fresh entity
        // that would otherwise start from its default.
        CompoundTag tag = TestSaves.save(party);
        // 報酬の人数は保存され、読み込み直しても変わらない。
        EchoSentinel reloaded = SinguloEntities.ECHO_SENTINEL.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        TestSaves.load(reloaded, tag);
        helper.assertTrue(reloaded.rewardParticipants() == 3,
                "読み込み直すと報酬の人数が変わる: " + reloaded.rewardParticipants());

        party.discard();
        reloaded.discard();
        helper.succeed();
    }

    @GameTest(template = EMPTY, batch = "boss_fair_health")
    public static void highHealthSettingsSurviveReload(GameTestHelper helper) {
        // Old config values are read first so the finally block can put them back; other tests
        // share this server configuration.
        int oldHealth = ServerConfig.ARCHIVIST_HEALTH.get();
        int oldMax = ServerConfig.BOSS_MAX_SCALED_PLAYERS.get();
        double oldPer = ServerConfig.BOSS_HEALTH_PER_PLAYER.get();
        try {
            // Extreme settings (100000 base health, 32 scaled players, 4.0 per player) push
            // effective max health above the 10,200,000 floor that the assertion requires.
            ServerConfig.ARCHIVIST_HEALTH.set(100000);
            ServerConfig.BOSS_MAX_SCALED_PLAYERS.set(32);
            ServerConfig.BOSS_HEALTH_PER_PLAYER.set(4.0);

            LastArchivist b = archivist(helper);
            b.setParticipants(32);
            // Effective max health is taken after setting 32 participants, so the saved value
            // includes the full scaling.
            double before = b.effectiveMaxHealth();

            LastArchivist reloaded = archivist(helper);
            TestSaves.load(reloaded, TestSaves.save(b));
            double after = reloaded.effectiveMaxHealth();
            // Allows a relative difference under 0.1% between before and after, enough to catch a
            // value cut down or rebuilt from other data on load.
            helper.assertTrue(before > 10_200_000 && Math.abs(after - before) / before < 0.001,
                    "読み込み直すと硬さが変わる: " + before + " → " + after);

            b.discard();
            reloaded.discard();

            // Same round trip for the Horizon Warden, without awaken, to show its scaled health
            // also survives saving.
            HorizonWarden warden = SinguloEntities.HORIZON_WARDEN.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            warden.setParticipants(32);
            double wBefore = warden.effectiveMaxHealth();
            HorizonWarden wReloaded = SinguloEntities.HORIZON_WARDEN.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
            TestSaves.load(wReloaded, TestSaves.save(warden));
            helper.assertTrue(Math.abs(wReloaded.effectiveMaxHealth() - wBefore) / wBefore < 0.001,
                    "ホライズン・ウォーデンの硬さが変わる: " + wBefore + " → " + wReloaded.effectiveMaxHealth());
            warden.discard();
            wReloaded.discard();
        } finally {
            ServerConfig.ARCHIVIST_HEALTH.set(oldHealth);
            ServerConfig.BOSS_MAX_SCALED_PLAYERS.set(oldMax);
            ServerConfig.BOSS_HEALTH_PER_PLAYER.set(oldPer);
        }
        helper.succeed();
    }

    /** 一時的な床は、消すときに元の地形へ戻す。 */
    @GameTest(template = EMPTY, batch = "boss_fair_floor")
    public static void temporaryFloorRestoresWater(GameTestHelper helper) {
        // The test places water where the temporary floor goes, three blocks below home, to see
        // whether the floor restores it.
        LastArchivist b = archivist(helper);
        // 床の位置に元から水がある地形を用意する。
        BlockPos pos = b.home().offset(0, -3, 0);
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        helper.getLevel().setBlock(pos, Blocks.WATER.defaultBlockState(), Block.UPDATE_ALL);

        // Filling must replace the water, otherwise the later restore check would prove nothing.
        call(b, LastArchivist.class, "fillFloor", helper);
        helper.assertFalse(helper.getLevel().getBlockState(pos).is(Blocks.WATER),
                "床で埋まらない");

        // 埋める前の地形は戦場と共に保存される。
        // そのため読み込み直し後の消し戻しでも、元の水に戻せなければならない。
        LastArchivist reloaded = archivist(helper);
        // Clearing runs on the reloaded copy, not the original, so the water can only come back if
        // the pre-fill blocks were part of the saved data.
        TestSaves.load(reloaded, TestSaves.save(b));
        call(reloaded, LastArchivist.class, "clearFloor", helper);
        helper.assertTrue(helper.getLevel().getBlockState(pos).is(Blocks.WATER),
                "元の水に戻らない: " + helper.getLevel().getBlockState(pos));
        b.discard();
        reloaded.discard();
        helper.succeed();
    }

    /**
     * Sums stack counts of Afterglow Wings item entities within 12 blocks of a point; callers take
     * a before/after difference so items already lying around are not counted.
     */
    private static int wings(GameTestHelper helper, Vec3 at) {
        return helper.getLevel().getEntitiesOfClass(ItemEntity.class,
                        new AABB(at, at).inflate(12.0)).stream()
                .filter(e -> e.getItem().is(SinguloItems.AFTERGLOW_WINGS.get()))
                .mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * 報酬の抽選回数を、終盤の参加者数ではなく「始まりの人数」から決めること。
     * 合流で増えた強さには報酬を付けない。
     *
     * 始まりの人数が正しく記録されることは lateJoinersAddHealthButNotRewards が見ているので、
     * ここでは結線（dropRewards が rewardParticipants を読む）だけを固定する。
     */
    @GameTest(template = EMPTY, batch = "boss_fair_hidden_rewards")
    public static void archivistRewardsUseTheLockedCount(GameTestHelper helper) {
        // The boss uses the default home, so all players placed relative to c stand inside the
        // shield.
        LastArchivist b = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(b.home());

        List<ServerPlayer> players = new ArrayList<>();

        try {
            // 始まりの1人を招き入れる。その時点の報酬の母数はこの1人だけ。
            players.add(survivor(helper, c.add(1, 0, 0)));
            // Raising the shield with only the first player present makes that player the only one
            // inside when the reward count is locked.
            call(b, LastArchivist.class, "raiseShield", helper);

            // 母数を実機どおりの手順で封じる。
            b.lockRewardParticipants();

            // 戦闘が進んだあとに5人が合流する。これらは強さにしか効かない。
            for (int i = 2; i <= 6; i++) players.add(survivor(helper, c.add(i * 0.5, 0, 0)));

            // After the five joiners (at offsets 1.0 to 3.0 blocks) one hold and one challenger
            // check must count six participants while the locked reward count stays at 1.
            call(b, LastArchivist.class, "holdShield", helper);
            call(b, RuinBoss.class, "checkChallengers", helper);
            helper.assertTrue(b.participants() == 6 && b.rewardParticipants() == 1,
                    "人数の数え方が想定と違う: " + b.participants() + "/" + b.rewardParticipants());

            // Counting wings around the boss position before and after dropRewards isolates the
            // drops from this call alone.
            int before = wings(helper, b.position());
            call(b, LastArchivist.class, "dropRewards", helper);
            // The difference must equal the roll count for one player; a drop built from the live
            // count of 6 would give more wings.
            int n = wings(helper, b.position()) - before;
            helper.assertTrue(n == BossScaling.lootRolls(1),
                    "始めた人数より多く翼が落ちた: " + n);

        } finally { b.discard(); leave(helper, players.toArray(ServerPlayer[]::new)); }
        helper.succeed();
    }

    /** 猶予の間に入ってきた人にも効果が付くので、外す範囲は参加者の全員でなければならない。 */
    @GameTest(template = EMPTY, batch = "boss_fair_tide_grace")
    public static void graceEntrantsAreReleasedToo(GameTestHelper helper) {
        // Tide starts with a single player inside; the late entrant joins only once the grace
        // phase is reached.
        LastArchivist b = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(b.home());
        List<ServerPlayer> players = new ArrayList<>();

        try {
            players.add(survivor(helper, c.add(1, 0, 0)));
            call(b, LastArchivist.class, "raiseShield", helper);

            b.startTide(helper.getLevel());
            // After 160 tide ticks the tide counter must read 0, which the test takes as being in
            // the grace phase.
            for (int i = 0; i < 160; i++) call(b, LastArchivist.class, "tickTide", helper);
            // If the tide has not reached that phase, the later checks on the late entrant would
            // test the wrong phase.
            helper.assertTrue(b.tideTicks() == 0, "猶予の間に入っていない");

            // 猶予の間に入ってきた人にも落下無効が付く。
            ServerPlayer late = survivor(helper, c.add(2, 0, 0));
            players.add(late);
            call(b, LastArchivist.class, "holdShield", helper);
            // One hold step draws the late player in, and one tide tick must then give them the
            // fall modifier.
            call(b, LastArchivist.class, "tickTide", helper);
            helper.assertTrue(late.getAttribute(Attributes.FALL_DAMAGE_MULTIPLIER).hasModifier(TIDE_FALL),
                    "猶予の間に来た人に落下無効が付かない");

            // 猶予が終われば、あとから来た人の落下無効も外れる。
            for (int i = 0; i < 52; i++) call(b, LastArchivist.class, "tickTide", helper);
            // After 52 more ticks the fall damage multiplier must be back to exactly 1.0, so the
            // release covered the late entrant too, not only the starting player.
            helper.assertTrue(late.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER) == 1.0,
                    "猶予が終わっても落下無効が残る");

            // 潮汐の途中で外へ出た人も、ボスが消えれば効果が外れる。
            b.startTide(helper.getLevel());
            // A second tide is run for 163 ticks before the player leaves, so that they step out
            // while the tide's effect is still on them.
            for (int i = 0; i < 163; i++) call(b, LastArchivist.class, "tickTide", helper);
            late.teleportTo(helper.getLevel(), c.x + 50, c.y, c.z, 0, 0);
            b.discard();
            helper.assertTrue(late.getAttributeValue(Attributes.FALL_DAMAGE_MULTIPLIER) == 1.0,
                    "外へ出てボスが消えても落下無効が残る");

        } finally { b.discard(); leave(helper, players.toArray(ServerPlayer[]::new)); }
        helper.succeed();
    }

    /**
     * 中にいた人の記録が無い古いセーブでは、力場の内側でログインした人を中にいた人として扱う。
     * 外から歩いてきた人は入れない。
     */
    @GameTest(template = EMPTY, batch = "boss_fair_legacy")
    public static void legacySaveAdoptsPlayersWhoLogInInside(GameTestHelper helper) {
        // Builds a save with the shield raised and then removes both insider records from the tag
        // to get the shape of a save that never stored them.
        LastArchivist original = archivist(helper);
        Vec3 c = LastArchivist.shieldCenter(original.home());
        call(original, LastArchivist.class, "raiseShield", helper);
        CompoundTag old = TestSaves.save(original);
        // Both keys are removed, so the loaded boss cannot fall back on either record.
        old.remove("insiders");
        old.remove("legacy_insiders"); // 旧版のセーブの姿（記録が一切無い）に近づける
        // The original is unloaded the same way a chunk unload would remove it, leaving only the
        // loaded copy in the level.
        original.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);

        LastArchivist loaded = archivist(helper);
        TestSaves.load(loaded, old);
        List<ServerPlayer> players = new ArrayList<>();
        try {
            // 1人目が力場の内側でログインする。
            call(loaded, LastArchivist.class, "holdShield", helper);
            // Logging in at body distance 14, inside the shield, must be taken as having been
            // inside; the next hold step must not push this player out.
            ServerPlayer first = survivor(helper, c.add(14, -0.9, 0));
            players.add(first);
            call(loaded, LastArchivist.class, "holdShield", helper);
            helper.assertTrue(bodyDistance(first, c) < 15,
                    "ログインして戻った人が外へ追い出された: " + bodyDistance(first, c));
            // 記録が書き直されたあとは、読み込み直しても中の人は守られる。
            LastArchivist again = archivist(helper);
            // Saving and reloading again checks that the rebuilt insider record is written back
            // and read on the next load.
            TestSaves.load(again, TestSaves.save(loaded));
            loaded.remove(Entity.RemovalReason.UNLOADED_TO_CHUNK);
            loaded = again;
            call(loaded, LastArchivist.class, "holdShield", helper);

            // 読み込み直したあとに内側でログインした人も、中にいた人として扱う。
            ServerPlayer second = survivor(helper, c.add(-14, -0.9, 0));
            players.add(second);
            call(loaded, LastArchivist.class, "holdShield", helper);
            helper.assertTrue(bodyDistance(second, c) < 15 && bodyDistance(first, c) < 15,
                    "あとから戻った人が追い出された");

            // 外でログインしてから歩いて入ってきた人は、外へ押し出される。
            ServerPlayer walker = survivor(helper, c.add(20, -0.9, 0));
            // The walker first joins 20 blocks out, outside the shield, and only then moves in.
            players.add(walker);
            // tickCount is set before the move so the player no longer counts as having just
            // joined.
            walker.tickCount = 101;
            // Moving to 14.5 blocks puts the walker inside the radius; the next hold step is
            // expected to push them past 15.
            walker.teleportTo(helper.getLevel(), c.x + 14.5, c.y - 0.9, c.z + 1, 0, 0);
            call(loaded, LastArchivist.class, "holdShield", helper);
            helper.assertTrue(bodyDistance(walker, c) > 15,
                    "外から来た人が中へ入れた: " + bodyDistance(walker, c));
        } finally { loaded.discard(); leave(helper, players.toArray(ServerPlayer[]::new)); }
        helper.succeed();
    }

    /**
     * パーティの攻撃は人ごとに受け付けるので、体力が人数に合わせて増えても、
     * 人が多いほうが速く削れる。
     */
    @GameTest(template = EMPTY, batch = "boss_fair_hurt_party")
    public static void partyHitsAreAcceptedPerPlayer(GameTestHelper helper) {
        // Uses the same relative home as the archivist helper, so the six players placed from c
        // stand near both bosses.
        Vec3 c = LastArchivist.shieldCenter(helper.absolutePos(new BlockPos(3, 4, 3)));
        List<ServerPlayer> players = new ArrayList<>();
        LastArchivist solo = archivist(helper);
        LastArchivist party = archivist(helper);
        try {
            // Players sit 0 to 5 blocks along x from the centre.
            for (int i = 0; i < 6; i++) players.add(survivor(helper, c.add(i, 0, 0)));
            // AI is turned off so neither boss moves or attacks while ticked by hand, leaving only
            // the hurt rules to decide the outcome.
            solo.setNoAi(true);
            party.setNoAi(true);
            party.setParticipants(6);
            float startSolo = solo.getHealth();
            float startParty = party.getHealth();

            // 1人は6秒のあいだ1秒ごとに1発打つ。6人はそれぞれ1秒ごとに1発ずつ、ばらばらのタイミングで打つ。
            int soloAccepted = 0, partyAccepted = 0, partyAttempted = 0;
            // 120 ticks is six seconds. The solo attacker fires on ticks 0, 20, ... 100, which is
            // 6 hits.
            for (int tick = 0; tick < 120; tick++) {
                solo.tick();
                party.tick();
                if (tick % 20 == 0 && solo.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(players.get(0)), 20.0F)) {
                    soloAccepted++;
                }
                for (int i = 0; i < 6; i++) {
                    // Player i fires when tick % 20 equals i * 20 / 6 in integer maths, giving
                    // offsets 0, 3, 6, 10, 13 and 16; six players times six seconds is 36
                    // attempts.
                    if (tick % 20 == (i * 20 / 6)) {
                        partyAttempted++;
                        if (party.hurtServer(helper.getLevel(), helper.getLevel().damageSources().playerAttack(players.get(i)), 20.0F)) {
                            partyAccepted++;
                        }
                    }
                }
            }
            // Loss is measured as a share of each boss's own max health, since the party boss's
            // max health is raised by the six participants.
            double soloLost = (startSolo - solo.getHealth()) / solo.getMaxHealth();
            double partyLost = (startParty - party.getHealth()) / party.getMaxHealth();
            // All hits from both sides must be accepted; only then does comparing the share of
            // health lost test per-player acceptance.
            helper.assertTrue(soloAccepted == 6, "ソロの攻撃が通らない: " + soloAccepted);
            helper.assertTrue(partyAccepted == partyAttempted,
                    "6人の攻撃が全部は通らない: " + partyAccepted + "/" + partyAttempted);
            helper.assertTrue(partyLost > soloLost,
                    "6人のほうがソロより遅く削れる: " + partyLost + " <= " + soloLost);
        } finally {
            solo.discard();
            party.discard();
            leave(helper, players.toArray(ServerPlayer[]::new));
        }
        helper.succeed();
    }

    /** 無敵時間はプレイヤーごとに持ち、プレイヤー以外の攻撃とは別に数える。 */
    @GameTest(template = EMPTY, batch = "boss_fair_hurt_single")
    public static void eachPlayerKeepsTheirOwnHurtWindow(GameTestHelper helper) {
        // Same relative home as the archivist helper, so both players are one block from the
        // shield centre.
        Vec3 c = LastArchivist.shieldCenter(helper.absolutePos(new BlockPos(3, 4, 3)));
        LastArchivist b = archivist(helper);
        ServerPlayer one = survivor(helper, c.add(1, 0, 0));
        ServerPlayer two = survivor(helper, c.add(-1, 0, 0));
        try {
            b.setNoAi(true);
            var sources = helper.getLevel().damageSources();
            // 1人の中の守りは「同じ人の、同じ強さの連打」に効く。
            helper.assertTrue(b.hurtServer(helper.getLevel(), sources.playerAttack(one), 10.0F), "最初の一撃が通らない");
            // Five ticks is half a second at 20 ticks per second, inside the hurt window, so the
            // same player's equal hit must be rejected.
            for (int i = 0; i < 5; i++) b.tick();
            // A rejected hit here proves the window exists; the next hit from the second player
            // proves it is kept per player.
            helper.assertFalse(b.hurtServer(helper.getLevel(), sources.playerAttack(one), 10.0F),
                    "同じ人の同じ強さの連打が0.5秒以内に通った");

            // 別の人の攻撃は、他の人の無敵時間に止められてはいけない。
            helper.assertTrue(b.hurtServer(helper.getLevel(), sources.playerAttack(two), 10.0F),
                    "別の人の攻撃が、他の人の無敵時間に止められた");

            // 強い一撃は無敵時間の中でも通り、時間がたてば弱い一撃も通る。
            float before = b.getHealth();
            // A stronger hit from the same player is accepted inside their window and must still
            // lower health.
            helper.assertTrue(b.hurtServer(helper.getLevel(), sources.playerAttack(one), 30.0F), "強い攻撃が通らない");
            helper.assertTrue(b.getHealth() < before, "強い攻撃で体力が減らない");
            // Ten further ticks end that player's window, so an ordinary hit from them is accepted
            // again.
            for (int i = 0; i < 10; i++) b.tick();
            helper.assertTrue(b.hurtServer(helper.getLevel(), sources.playerAttack(one), 10.0F), "無敵時間が終わっても通らない");

            // 環境ダメージの守りはプレイヤーの攻撃とは別。
            helper.assertTrue(b.hurtServer(helper.getLevel(), sources.generic(), 5.0F),
                    "プレイヤーの攻撃のせいで、プレイヤー以外の攻撃が止められた");
            // A second generic hit right after the first must be rejected, showing the non-player
            // window still applies to itself.
            helper.assertFalse(b.hurtServer(helper.getLevel(), sources.generic(), 5.0F),
                    "プレイヤー以外の攻撃が、その共有の無敵時間を無視した");
        } finally {
            b.discard();
            leave(helper, one, two);
        }
        helper.succeed();
    }

    /**
     * Builds a Gravity Remnant at the usual relative home with a chosen shell count and AI turned
     * off.
     */
    private static GravityRemnant remnant(GameTestHelper helper, int shell) {
        GravityRemnant r = SinguloEntities.GRAVITY_REMNANT.get().create(helper.getLevel(), EntitySpawnReason.TRIGGERED);
        BlockPos home = helper.absolutePos(new BlockPos(3, 4, 3));
        r.awaken(home);
        r.skipEmerging();
        // Shell count sets how much the tests expect damage to be reduced and stripped per
        // accepted hit.
        r.setShell(shell);
        r.setNoAi(true);
        // 鎧で減ると殻の軽減の差が読み取りにくいので、鎧は外しておく。
        r.getAttribute(Attributes.ARMOR).setBaseValue(0.0);
        // Placed at the block centre of home, the same point the shell tests use for c.
        r.setPos(Vec3.atCenterOf(home));
        return r;
    }

    /**
     * Advances a mob by hand so the hurt windows run down by an exact number of ticks.
     */
    private static void ticks(Mob mob, int n) {
        for (int i = 0; i < n; i++) mob.tick();
    }

    /**
     * 無敵時間の中で繰り返し殴っても殻は剥がれず、通らなかった一撃で体力も殻も減らないこと。
     */
    @GameTest(template = EMPTY, batch = "boss_fair_shell")
    public static void shellMitigationCannotBeSkippedByRepeating(GameTestHelper helper) {
        // Players stand 2 blocks either side of the remnant, which starts with 8 shells.
        Vec3 c = Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 4, 3)));
        ServerPlayer a = survivor(helper, c.add(2, 0, 0));
        ServerPlayer b = survivor(helper, c.add(-2, 0, 0));
        GravityRemnant r = remnant(helper, 8);
        var sources = helper.getLevel().damageSources();
        try {
            float start = r.getHealth();
            // A 20-damage hit with 8 shells must remove exactly 6 health and strip one shell,
            // leaving 7.
            helper.assertTrue(r.hurtServer(helper.getLevel(), sources.playerAttack(a), 20.0F), "最初の一撃が通らない");
            helper.assertTrue(Math.abs((start - r.getHealth()) - 6.0F) < 1e-4 && r.shell() == 7,
                    "殻の軽減か剥離がおかしい: " + (start - r.getHealth()) + " / " + r.shell());

            float after = r.getHealth();
            // The repeat of the same strength from the same player inside the window is rejected
            // and must change neither health nor shell.
            helper.assertFalse(r.hurtServer(helper.getLevel(), sources.playerAttack(a), 20.0F),
                    "同じ人の同じ強さの連打が通った");
            helper.assertTrue(r.getHealth() == after && r.shell() == 7,
                    "通らなかった連打で体力か殻が減った");

            // 無敵時間の中の強い一撃は差の分だけ通り、殻は剥がれない。
            helper.assertTrue(r.hurtServer(helper.getLevel(), sources.playerAttack(a), 40.0F), "強い連撃が通らない");
            // A 40 hit inside the window after a 20 hit must again remove exactly 6 after
            // mitigation, and must not strip a shell.
            helper.assertTrue(Math.abs((after - r.getHealth()) - 6.0F) < 1e-4,
                    "強い連撃が軽減後の差（6）にならない: " + (after - r.getHealth()));
            // Shell stays at 7 because stronger hits inside a window only top up damage and do not
            // count as new strikes.
            helper.assertTrue(r.shell() == 7, "無敵時間の中の連撃で殻が剥がれた");

            // 別の人の一撃は別の無敵時間に乗る
            helper.assertTrue(r.hurtServer(helper.getLevel(), sources.playerAttack(b), 20.0F) && r.shell() == 6,
                    "別の人の一撃で殻が剥がれない");

            // 無敵時間が過ぎれば、同じ人の一撃でもまた殻が剥がれる
            ticks(r, 10);
            // Ten ticks let player a's window expire, so the same 20 hit is a fresh strike and
            // strips the shell from 6 to 5.
            helper.assertTrue(r.hurtServer(helper.getLevel(), sources.playerAttack(a), 20.0F) && r.shell() == 5,
                    "無敵時間のあとの一撃で殻が剥がれない");
        } finally {
            r.discard();
            leave(helper, a, b);
        }
        helper.succeed();
    }

    /**
     * プレイヤーの攻撃は共有の無敵時間に触れず、環境の攻撃の無敵時間を上書きしない。
     */
    @GameTest(template = EMPTY, batch = "boss_fair_shared_window")
    public static void playerHitsLeaveTheSharedWindowAlone(GameTestHelper helper) {
        // Both remnants have no shell, so damage values are not reduced by mitigation.
        Vec3 c = Vec3.atCenterOf(helper.absolutePos(new BlockPos(3, 4, 3)));
        ServerPlayer a = survivor(helper, c.add(2, 0, 0));
        ServerPlayer b = survivor(helper, c.add(-2, 0, 0));
        var sources = helper.getLevel().damageSources();

        // Two separate remnants keep the two scenarios from sharing any window state.
        GravityRemnant first = remnant(helper, 0);
        GravityRemnant second = remnant(helper, 0);
        try {
            // 殻の無い状態で、環境の一撃のあとにプレイヤーの一撃を入れる。
            helper.assertTrue(first.hurtServer(helper.getLevel(), sources.generic(), 30.0F), "環境の一撃が通らない");
            // Two ticks pass between the generic hit and the player hit, so the shared window is
            // still well inside its length.
            ticks(first, 2);
            helper.assertTrue(first.hurtServer(helper.getLevel(), sources.playerAttack(a), 20.0F), "プレイヤーの一撃が通らない");
            float before = first.getHealth();
            // プレイヤーの一撃が共有の無敵時間を書き換えていれば、同じ強さの環境攻撃がもう一度通ってしまう。
            helper.assertFalse(first.hurtServer(helper.getLevel(), sources.generic(), 30.0F),
                    "プレイヤーの一撃のあと、同じ強さの環境の攻撃が通った");
            helper.assertTrue(first.getHealth() == before, "環境の攻撃で体力が減った");

            // 何人のプレイヤーの一撃が続いても、環境の無敵時間には触れない。
            helper.assertTrue(second.hurtServer(helper.getLevel(), sources.generic(), 30.0F), "環境の一撃が通らない");
            ticks(second, 2);
            // Player hits at 10, 10 and 30 damage arrive from two players with ticks in between;
            // none may rewrite the shared window.
            helper.assertTrue(second.hurtServer(helper.getLevel(), sources.playerAttack(a), 10.0F), "Aの一撃が通らない");
            ticks(second, 3);
            helper.assertTrue(second.hurtServer(helper.getLevel(), sources.playerAttack(b), 10.0F), "Bの一撃が通らない");
            // A generic hit starts the vanilla window at 20; after 2 + 3 + 4 = 9 ticks it must
            // read 11 if no player hit touched it.
            ticks(second, 4);
            helper.assertTrue(second.hurtServer(helper.getLevel(), sources.playerAttack(a), 30.0F), "Aの強い一撃が通らない");
            // プレイヤーの攻撃で環境の無敵時間が書き換わっていないことを見る。
            helper.assertTrue(second.invulnerableTime == 11,
                    "環境の無敵時間が書き換わった: " + second.invulnerableTime);
            // With the window still at 11, an equal generic hit must be rejected; a shortened
            // window would let it through.
            helper.assertFalse(second.hurtServer(helper.getLevel(), sources.generic(), 30.0F),
                    "環境の無敵時間が短くなった");
        } finally {
            first.discard();
            second.discard();
            leave(helper, a, b);
        }
        helper.succeed();
    }
}
