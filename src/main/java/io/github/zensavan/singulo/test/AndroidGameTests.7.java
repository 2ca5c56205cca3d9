package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidAccessoryItem;
import io.github.zensavan.singulo.android.AndroidMenu;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.work.ProcedureStep;
import io.github.zensavan.singulo.android.work.RecipeData;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkJob;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CropBlock;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Templates are named without the class prefix, so "empty" is looked up as is in the singulo
 * namespace.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    /**
     * All positions are relative to the test structure. They go through absolutePos wherever
     * console methods take a position.
     */
    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    private static final BlockPos CHEST = new BlockPos(1, 1, 1);

    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);

    private static final BlockPos RACK = new BlockPos(4, 1, 0);

    /**
     * 2400 ticks is 120 seconds at 20 ticks per second, which leaves time for the android to walk
     * and work.
     */
    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void standingOrderKeepsStock(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        ChestBlockEntity seed = (ChestBlockEntity) helper.getBlockEntity(CHEST);
        seed.setItem(5, new ItemStack(Items.OAK_PLANKS));
        BladeAndroid a = worker(helper, false);
        var player = helper.makeMockServerPlayerInLevel();
        // The chest starts with one plank in slot 5. The standing order has to make up the rest
        // until at least 4 are present.
        var error = console.register(
                player, new ItemStack(Items.OAK_PLANKS), 4L, 0, null, List.of(a.getUUID()));
        helper.assertTrue(
                error == null, "登録できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            ChestBlockEntity chest = (ChestBlockEntity) helper.getBlockEntity(CHEST);
            int planks = 0;
            // Planks can end up spread over several slots, so the count sums every slot.
            for (int i = 0; i < chest.getContainerSize(); i++) {
                if (chest.getItem(i).is(Items.OAK_PLANKS)) {
                    planks += chest.getItem(i).getCount();
                }
            }
            helper.assertTrue(planks >= 4, "板材が素材置き場に4枚そろわない: " + planks);
            helper.assertTrue(console.orders().isEmpty(), "注文が終わらない");
            helper.assertFalse(a.isWorking(), "注文が終わっても作業中のまま");
            // succeedWhen retries until every assertion passes. The android is therefore discarded
            // only on the passing attempt.
            a.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void standingOrderOnPulse(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 2);
        BladeAndroid a = worker(helper, false);
        var player = helper.makeMockServerPlayerInLevel();
        // Unlike the registration with 0 in standingOrderKeepsStock, this one with 1 must create
        // no order until onSignal(true), which the 60-tick check confirms.
        console.register(player, new ItemStack(Items.STICK), 4L, 1, helper.absolutePos(DELIVERY), List.of(a.getUUID()));
        helper.runAfterDelay(60, () -> {
            helper.assertTrue(console.orders().isEmpty(), "信号がないのに注文した");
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
        // This is a one-element array because the zombie is created inside a lambda but read by
        // later sequence steps, and captured locals must be effectively final.
        net.minecraft.world.entity.monster.Zombie[] attacker = new net.minecraft.world.entity.monster.Zombie[1];
        helper.startSequence()
            .thenWaitUntil(() -> helper.assertTrue(a.tickCount >= 5 && a.active(), "個体のAIが動き始めるのを待つ"))
            .thenExecute(() -> {
                net.minecraft.world.entity.monster.Zombie zombie =
                        EntityType.ZOMBIE.create(helper.getLevel());
                zombie.moveTo(a.position().add(1.5D, 0, 0));
                zombie.setNoAi(true); // 殴り返させず、襲撃の確定だけを観測する
                zombie.setPersistenceRequired();
                // With 200 health the zombie outlives the android's counterattacks until the
                // target check below has passed.
                zombie.getAttribute(net.minecraft.world.entity.ai.attributes.Attributes.MAX_HEALTH).setBaseValue(200.0);
                zombie.setHealth(200);
                helper.getLevel().addFreshEntity(zombie);
                attacker[0] = zombie;
                a.invulnerableTime = 0; // 無敵時間を消して次の一撃を通す
                boolean attacked = a.hurt(helper.getLevel().damageSources().mobAttack(zombie), 1.0F);
                helper.assertTrue(attacked, "応戦確認用の攻撃が入らなかった");
                Singulo.LOGGER.info(
                    "Android defense fixture: entityTick={}, hurtTick={}, lastAttackerMatches={}, active={}, working={}",
                    a.tickCount, a.getLastHurtByMobTimestamp(), a.getLastHurtByMob() == zombie, a.active(),
                    a.isWorking());
            })
            .thenWaitUntil(() -> {
                // The android must both target the attacker and still be working, so fighting back
                // must not release the job.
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
     * This writes a procedure card into slot 28 of the rack at RACK. The cast throws if workshop
     * did not place a recipe rack there.
     */
    private static void procedureCard(GameTestHelper helper, java.util.List<ProcedureStep> steps, ItemStack output) {
        ItemStack card = new ItemStack(item("procedure_card"));
        RecipeData.procedure(steps, output).write(card, helper.getLevel().registryAccess());
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        rack.items().setStackInSlot(28, card);
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidHarvestsAndReplants(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        for (int x = 0; x < 2; x++) {
            helper.setBlock(new BlockPos(x, 1, 5), Blocks.FARMLAND);
            // Age 7 is fully grown wheat, so the crops are harvestable at once.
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
            // Both blocks must be wheat again after the harvest, which is only true if the android
            // replanted them.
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
        helper.setBlock(new BlockPos(1, 1, 6), Blocks.BUDDING_AMETHYST);
        helper.setBlock(new BlockPos(1, 2, 6), Blocks.AMETHYST_CLUSTER);
        // The step area from (0,1,5) to (2,3,7) includes the budding amethyst. Only the cluster
        // above it may be broken.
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
        // An android without the upgrade must get an error, which is a non-null result.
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
        // The upgrade goes into inventory slot 34, and with it the same order is accepted.
        a.inventory().setItem(34, new ItemStack(item("android_felling_upgrade")));
        var error = console.start(
                player, new ItemStack(Items.OAK_LOG), 3L, java.util.List.of(a.getUUID()), helper.absolutePos(DELIVERY));
        helper.assertTrue(error == null, "注文できない: " + (error == null ? "" : error.getString()));
        helper.succeedWhen(() -> {
            helper.assertTrue(delivered(helper, Items.OAK_LOG) == 3, "原木が3つ届かない");
            // The top log must be gone, so the android fells the whole trunk and not just the
            // lowest block.
            helper.assertFalse(helper.getBlockState(new BlockPos(1, 3, 6)).is(Blocks.OAK_LOG), "木の上が残った");
            a.discard();
        });
    }

    @GameTest(template = "empty", timeoutTicks = 2400)
    public static void androidShearsSheep(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        net.minecraft.world.entity.animal.Sheep sheep = EntityType.SHEEP.create(helper.getLevel());
        sheep.moveTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(helper.absolutePos(new BlockPos(1, 1, 6))));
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
            // This uses at least one, because one shear can drop more wool than the single block
            // ordered.
            helper.assertTrue(delivered(helper, Items.WHITE_WOOL) >= 1, "羊毛が届かない");
            helper.assertTrue(sheep.isSheared(), "毛を刈っていない");
            sheep.discard();
            a.discard();
        });
    }

    @GameTest(template = "empty")
    public static void androidWearsAccessories(GameTestHelper helper) {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(STATION), 0, 30);
        ItemStack ribbon = new ItemStack(item("android_ribbon"));
        ribbon.set(
                net.minecraft.core.component.DataComponents.DYED_COLOR,
                new net.minecraft.world.item.component.DyedItemColor(0x123456, true));
        a.inventory().setItem(36, ribbon);
        ItemStack worn = a.decor(0);
        helper.assertTrue(worn.is(item("android_ribbon")), "頭の装飾が伝わらない");
        // The dyed colour 0x123456 set on the ribbon must come back unchanged from the worn item.
        helper.assertTrue(((AndroidAccessoryItem) worn.getItem()).color(worn) == 0x123456, "染めた色が使われない");
        // マントは手の枠に入らず、背中の枠に入る
        var player = helper.makeMockServerPlayerInLevel();
        AndroidMenu menu = new AndroidMenu(1, player.getInventory(), a);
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
        chest.setItem(0, new ItemStack(planks, 3));
        BladeAndroid a = worker(helper, false);
        // With AI off the android stays at blockPosition, so planPickup and fetchAt are driven
        // directly by the test rather than by pathing.
        a.setNoAi(true); // 道を歩かせず、納品の判定だけを観測する
        var error = console.start(helper.makeMockServerPlayerInLevel(), new ItemStack(planks), 3L,
                java.util.List.of(a.getUUID()), null);
        helper.assertTrue(error == null, "在庫の納品を注文できない");
        // The order has no delivery position (null), so the planks come from the stock chest
        // seeded with 3. Every planned pickup must succeed, or the carried count above is wrong.
        WorkJob job = console.requestJob(a);
        java.util.List<WorkConsoleBlockEntity.Pickup> pickups = console.planPickup(job, a.blockPosition());
        helper.assertTrue(pickups != null, "受け取りを計画できない");
        for (WorkConsoleBlockEntity.Pickup pickup : pickups) {
            helper.assertTrue(console.fetchAt(a, job, pickup), "予約した板材を取れない");
        }
        // This plank is beyond the 3 ordered. After all deliveries it must stay in the carry
        // slots, which the surplus == 1 check relies on.
        a.addToCarry(new ItemStack(planks));
        for (int i = 0; i < console.outbox().getContainerSize(); i++) {
            console.outbox().setItem(i, new ItemStack(net.minecraft.world.item.Items.COBBLESTONE, 64));
        }
        // 出荷箱の空きを1個だけにする
        console.outbox().setItem(0, new ItemStack(planks, 63));
        // The outbox is full of cobblestone except slot 0, which holds 63 planks, so only one
        // plank fits. The android carries 4 planks: 3 were fetched for the order and 1 was added.
        // After this call 2 are still owed, so it must return false.
        helper.assertFalse(console.deliver(a, job), "1個だけで納品完了になった");
        // 再読込を挟んでも未納品数が失われない
        var tag = console.saveWithFullMetadata(helper.getLevel().registryAccess());
        console.loadWithComponents(tag, helper.getLevel().registryAccess());
        helper.assertTrue(console.orders().getFirst().deliverInProgress == 2L, "再読込で未納品数を失った");

        // The earlier delivery filled slot 0 to 64, so it is set back to 63 to leave room for
        // exactly one plank again. That makes 2 of 3 delivered.
        console.outbox().setItem(0, new ItemStack(planks, 63)); // 再び空きを1個だけにする
        helper.assertFalse(console.deliver(a, job), "2個だけで納品完了になった");
        console.outbox().setItem(0, ItemStack.EMPTY); // 出荷箱を空ける
        helper.assertTrue(console.deliver(a, job), "残り1個の納品が終わらない");
        // Slot 0 was emptied, so a count of 1 shows only the last owed plank was moved and the
        // surplus plank was not.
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
        // The order only disappears once complete is called. A finished deliver alone does not
        // remove it.
        console.complete(job);
        helper.assertTrue(console.orders().isEmpty(), "納品後に注文が終わらない");
        a.discard();
        helper.succeed();
    }
}
