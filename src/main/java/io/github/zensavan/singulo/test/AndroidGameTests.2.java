package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.android.AndroidLaser;
import io.github.zensavan.singulo.android.AndroidMenu;
import io.github.zensavan.singulo.android.AndroidStationBlockEntity;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.entity.npc.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With the prefix turned off, template "empty" is looked up as is and not under the class name.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    /**
     * 出した護衛が消えた光柱は村人を傷つけず、敵対モブは傷つける。
     */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void orphanGuardLaserSparesVillagers(GameTestHelper helper) {
        ServerLevel level = helper.getLevel();
        // The stone gives the villager and zombie a floor, because they stand at the bottom centre
        // of the block above it.
        helper.setBlock(new BlockPos(3, 1, 3), Blocks.STONE);
        Vec3 at = Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(3, 2, 3)));
        BladeAndroid guard = SinguloEntities.BLADE_ANDROID.get().create(level);
        guard.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        guard.setNoAi(true);
        // The guard stands 3 blocks off the beam spot, so only the villager and zombie are at the
        // point the laser aims at.
        guard.moveTo(at.add(3, 0, 0));
        level.addFreshEntity(guard);
        Villager villager = EntityType.VILLAGER.create(level);
        Zombie zombie = EntityType.ZOMBIE.create(level);
        for (Mob e : List.of(villager, zombie)) {
            e.setNoAi(true);
            e.moveTo(at);
            level.addFreshEntity(e);
        }
        AndroidLaser.spawn(level, guard, at);
        // The search box reaches 3 blocks around the target spot, so it also covers the guard 3
        // blocks away. getFirst throws if no laser was spawned.
        AndroidLaser laser = level.getEntitiesOfClass(
                AndroidLaser.class, new AABB(at, at).inflate(3)).getFirst();
        // The guard is removed before the laser's next tick, so the laser runs with no living
        // guard behind it.
        guard.remove(Entity.RemovalReason.KILLED);
        // The age is set directly and the laser is ticked once by hand. That one tick must already
        // damage the zombie, or the second assertion fails.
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
        helper.runAtTickTime(90L, () -> {
            RuinAndroid old = androids(helper).get(0);
            old.moveTo(old.position().add(3, 0, 0));
            helper.setBlock(STATION, Blocks.AIR);
            // The replacement station sits at the old position, and old.home() is later compared
            // with that same position.
            AndroidStationBlockEntity s = station(helper, 0);
            // The delay gives the old guard time to notice its station is gone before the orphan
            // check.
            helper.runAfterDelay(45L, () -> {
                helper.assertTrue(old.orphan(), "置き直したステーションの前の護衛が身寄りのないアンドロイドにならない");
                s.press(6);
                s.press(2);
                // After the two presses the guard must be fully relinked: home at the station,
                // mode 2, and listed as managed by the new station.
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
            ItemStack permit = new ItemStack(item("shield_permit"));
            ShieldPermitItem.add(permit, owner);
            ShieldPermitItem.add(permit, friend);
            s.items().setStackInSlot(4, permit);
            s.press(2);
            // The intruder checks only change after press(0). removedMemberLosesAndroidScreen also
            // presses 0 after swapping the permit.
            s.press(0);
            helper.assertTrue(a.intruder(stranger), "許可証に載っていない人を敵とみなさない");
            helper.assertFalse(a.intruder(owner) || a.intruder(friend), "持ち主か登録した人を敵とみなした");
            // The creative player is not on the permit but must still not count as an intruder.
            helper.assertFalse(a.intruder(builder), "クリエイティブの人を敵とみなした");
            helper.assertTrue(RuinAndroid.canHit(true, a, stranger), "許可証に載っていない人に護衛の技が当たらない");
            helper.assertFalse(RuinAndroid.canHit(true, a, friend), "登録した人に護衛の技が当たる");
            helper.assertFalse(a.isAlliedTo(stranger), "許可証に載っていない人が味方のまま");
            helper.assertTrue(a.isAlliedTo(friend), "登録した人が味方でない");
            stranger.moveTo(a.position().add(2, 0, 0));
            helper.assertTrue(a.guardTargetsForTest(stranger),
                    "ステーションの近くにいる、許可証に載っていない人を狙わない");
            // Both hits are measured against this one baseline. The friend's hit must leave it
            // unchanged.
            float before = a.getHealth();
            // hurt is ignored while invulnerability frames remain. The timer is cleared before
            // each hit so the second hit is not swallowed by the first.
            a.invulnerableTime = 0;
            a.hurt(helper.getLevel().damageSources().playerAttack(friend), 2);
            helper.assertTrue(a.getHealth() == before, "登録した人の攻撃でダメージを受けた");
            a.invulnerableTime = 0;
            a.hurt(helper.getLevel().damageSources().playerAttack(stranger), 2);
            helper.assertTrue(a.getHealth() < before, "許可証に載っていない人の攻撃でダメージを受けない");
            helper.succeed();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void permitAndFollowSettings(GameTestHelper helper) {
        AndroidStationBlockEntity s = station(helper, 1);
        // These players must be in the level, because ownerPlayer() is compared by identity with
        // them below.
        ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        ServerPlayer friend = helper.makeMockServerPlayerInLevel();
        ServerPlayer stranger = helper.makeMockServerPlayerInLevel();
        s.setOwner(owner.getUUID());
        ItemStack permit = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(permit, owner);
        ShieldPermitItem.add(permit, friend);
        s.items().setStackInSlot(4, permit);
        helper.assertTrue(s.mayOperate(owner) && s.mayOperate(friend), "持ち主か登録した人がステーションを使えない");
        helper.assertFalse(s.mayOperate(stranger), "登録していない人がステーションを使える");
        helper.runAtTickTime(90L, () -> {
            RuinAndroid a = androids(helper).get(0);
            s.press(2);
            s.press(7);
            helper.assertTrue(a.ownerPlayer() == owner, "はじめは持ち主に追従しない");
            // press(9) cycles through the permit's people. With owner and friend listed, two
            // presses go owner → friend → owner.
            s.press(9);
            helper.assertTrue(a.ownerPlayer() == friend, "選んだ登録者に追従しない");
            s.press(9);
            helper.assertTrue(a.ownerPlayer() == owner, "切り替えが持ち主に戻らない");
            helper.assertTrue(a.mayOperate(friend) && !a.mayOperate(stranger),
                    "アンドロイドの画面を開ける人が許可証と合わない");
            // ついていくだけなので敵は狙わない
            a.setNoAi(true);
            owner.moveTo(a.position());
            Zombie zombie = EntityType.ZOMBIE.create(helper.getLevel());
            zombie.setNoAi(true);
            zombie.moveTo(a.position().add(3, 0, 0));
            helper.getLevel().addFreshEntity(zombie);
            a.setTarget(zombie);
            // The check waits a few ticks so the android's own update can drop the target.
            // Checking right away would still see the value from setTarget.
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
            owner.moveTo(a.position());
            friend.moveTo(a.position());
            // Each open menu gets its own container id.
            AndroidMenu friendMenu = new AndroidMenu(1, friend.getInventory(), a);
            AndroidMenu ownerMenu = new AndroidMenu(2, owner.getInventory(), a);
            helper.assertTrue(friendMenu.stillValid(friend), "登録した人が画面を使えない");
            // 登録を外させる: 持ち主だけ許可証に残す
            ItemStack ownerOnly = new ItemStack(item("shield_permit"));
            ShieldPermitItem.add(ownerOnly, owner);
            s.items().setStackInSlot(4, ownerOnly);
            // Pressing 0 pushes the new owner-only permit out to the android. Without it, the
            // friend's open menu would stay valid.
            s.press(0);
            helper.assertFalse(friendMenu.stillValid(friend), "外された人の画面が開いたまま使える");
            // 開いたままの画面からの操作も当たらない
            friendMenu.rename(friend, "Intruder");
            helper.assertFalse(a.hasCustomName(), "外された人が名前を変えられる");
            // A refused button press returns false.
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
            s.press(2);
            a.chooseEscort(false);
            helper.assertFalse(s.escort(), "アンドロイドの画面の切り替えがステーションに伝わらない");
            // The wait lets the station's later updates run. If the android's choice had not been
            // stored in the station, they would flip it back.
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
        // The kit count passed is 3, so after two prints the slot-1 check expects exactly one
        // left.
        s.items().setStackInSlot(5,
                new ItemStack(item("android_production_upgrade")));
        // The conditions are re-checked every tick until they all hold or the 600-tick timeout
        // ends. The androids are discarded only on the passing run.
        helper.succeedWhen(() -> {
            // Dead androids are filtered out because they can still show up in the entity query.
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
        // Card slots start at 6, so route index 0 goes to slot 6 and index 1 to slot 7.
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
        // The mode assertion below expects 3 after these presses.
        s.press(12);
        for (int i = 0; i < 3; i++) {
            s.press(15);
        }
        boolean[] visited = new boolean[points.length]; // 到着を見逃さないよう毎 tick 記録する
        helper.onEachTick(() -> {
            for (RuinAndroid a : androids(helper)) {
                for (int i = 0; i < points.length; i++) {
                    // The points are floor blocks at y 0. The android stands on the block above.
                    Vec3 stand = Vec3.atBottomCenterOf(helper.absolutePos(points[i].above()));
                    // Only horizontal distance is compared, so height differences while walking
                    // don't matter. Once an arrival is recorded, |= keeps it true.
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

}
