package io.github.zensavan.singulo.test;
import io.github.zensavan.singulo.android.BladeAndroid;
import io.github.zensavan.singulo.android.RuinAndroid;
import io.github.zensavan.singulo.android.work.DeliveryPortBlockEntity;
import io.github.zensavan.singulo.android.work.DeliveryPortMenu;
import io.github.zensavan.singulo.android.work.RecipeRackBlockEntity;
import io.github.zensavan.singulo.android.work.RecipeRackMenu;
import io.github.zensavan.singulo.android.work.WorkConsoleBlockEntity;
import io.github.zensavan.singulo.android.work.WorkLocationCardItem;
import io.github.zensavan.singulo.item.ShieldPermitItem;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.Pig;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.ChestBlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** アンドロイドの動作を empty テンプレート上で検証する。 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class AndroidGameTests {
    /** アンドロイドの待機点。 */
    private static final BlockPos STATION = new BlockPos(2, 1, 2);

    /** 作業場の各ブロックの相対位置。 */
    private static final BlockPos CONSOLE = new BlockPos(0, 1, 0);
    private static final BlockPos SUPPLY = new BlockPos(1, 1, 0);
    private static final BlockPos DELIVERY = new BlockPos(3, 1, 0);
    private static final BlockPos RACK = new BlockPos(4, 1, 0);

    /** 許可証から外された登録者は棚・納品口を使えず、他人は棚のリンクを変えられない。
     *  壊れた指令台へのリンクは操作を妨げない。 */
    @GameTest(template = "empty")
    public static void workLinksEnforcePermissionChanges(GameTestHelper helper) {
        WorkConsoleBlockEntity console = workshop(helper, 0);
        ServerLevel level = helper.getLevel();
        ServerPlayer owner = helper.makeMockServerPlayerInLevel();
        ServerPlayer friend = helper.makeMockServerPlayerInLevel();
        ServerPlayer stranger = helper.makeMockServerPlayerInLevel();
        // The friend stands on the supply block, one block from the port and three from the rack.
        // The first check can then pass on position alone, and later failures come from the
        // permit.
        friend.moveTo(Vec3.atCenterOf(helper.absolutePos(SUPPLY)));
        console.setOwner(owner.getUUID());
        ItemStack permit = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(permit, owner);
        ShieldPermitItem.add(permit, friend);
        console.permit().setStackInSlot(0, permit);
        RecipeRackBlockEntity rack = (RecipeRackBlockEntity) helper.getBlockEntity(RACK);
        DeliveryPortBlockEntity port = (DeliveryPortBlockEntity) helper.getBlockEntity(DELIVERY);
        RecipeRackMenu rackMenu = new RecipeRackMenu(1, friend.getInventory(),
                helper.absolutePos(RACK), rack.items());
        DeliveryPortMenu portMenu = new DeliveryPortMenu(2, friend.getInventory(),
                helper.absolutePos(DELIVERY), new SimpleContainer(27));
        helper.assertTrue(rackMenu.stillValid(friend) && portMenu.stillValid(friend),
                "登録者が棚・納品口を使えない");

        BlockPos other = new BlockPos(5, 1, 5);
        helper.setBlock(other, SinguloBlocks.ANDROID_WORK_CONSOLE.get());
        WorkConsoleBlockEntity otherConsole = (WorkConsoleBlockEntity) helper.getBlockEntity(other);
        otherConsole.setOwner(stranger.getUUID());
        ItemStack link = new ItemStack(item("work_location_card"));
        WorkLocationCardItem.record(link, level, helper.absolutePos(other),
                SinguloBlocks.ANDROID_WORK_CONSOLE.get());
        // The stranger owns the other console and tries to relink this rack to it. The rack must
        // keep pointing at the workshop console.
        rack.useItem(stranger, link, InteractionHand.MAIN_HAND);
        helper.assertTrue(helper.absolutePos(CONSOLE).equals(rack.console()),
                "他人の棚を自分の指令台につなぎ替えた");

        // Replacing the permit with one that lists only the owner must close menus the friend
        // already has open. Each stillValid call has to look at the current permit, not the one
        // present when the menu was built.
        ItemStack ownerOnly = new ItemStack(item("shield_permit"));
        ShieldPermitItem.add(ownerOnly, owner);
        console.permit().setStackInSlot(0, ownerOnly);
        helper.assertFalse(rackMenu.stillValid(friend), "権限を外された後も棚が使える");
        helper.assertFalse(portMenu.stillValid(friend), "権限を外された後も納品口が使える");
        // The refused rename must leave the port name empty.
        portMenu.rename(friend, "not allowed");
        helper.assertTrue(port.name().isEmpty(), "権限を外された後も納品口の名前を変えられる");

        // The rack is saved while its console still exists and then reloaded after the console is
        // removed, so the link is read back against an empty block. Afterwards the rack must drop
        // the link and let anyone operate it.
        CompoundTag linkedSave = rack.saveWithFullMetadata(level.registryAccess());
        helper.setBlock(CONSOLE, Blocks.AIR);
        rack.loadWithComponents(linkedSave, level.registryAccess());
        helper.assertTrue(rack.mayOperate(stranger) && rack.console() == null,
                "壊れた指令台へのリンクで締め出された");
        helper.succeed();
    }

    /** 遮断ガラスはアンドロイドだけを止め、透過ガラスはアンドロイドだけを通す。 */
    @GameTest(template = "empty")
    public static void androidGlassFiltersAndroids(GameTestHelper helper) {
        BladeAndroid android = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        Pig pig = EntityType.PIG.create(helper.getLevel());
        // No block is placed here. The collision shape comes from the block state and the entity's
        // collision context alone.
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
        // Both entities were created but never added to the level.
        android.discard();
        pig.discard();
        helper.succeed();
    }

    /** 運搬枠が満杯でも、私物や後続素材を捨てずに完成品を受け取り、
     *  持てない完成品は装置から抜かず、取得済みとも数えない。 */
    @GameTest(template = "empty")
    public static void workOutputSurvivesFullCargo(GameTestHelper helper) throws Exception {
        ServerLevel level = helper.getLevel();
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(level);
        a.moveTo(Vec3.atCenterOf(helper.absolutePos(new net.minecraft.core.BlockPos(2, 1, 2))));
        a.inventory().setItem(5, new ItemStack(net.minecraft.world.item.Items.EMERALD));
        a.assignWork(helper.absolutePos(CONSOLE), 1);
        ItemStack target = new ItemStack(net.minecraft.world.item.Items.DIAMOND);
        ItemStack input = new ItemStack(net.minecraft.world.item.Items.OAK_LOG);
        io.github.zensavan.singulo.android.work.WorkJob job =
                new io.github.zensavan.singulo.android.work.WorkJob(
                        io.github.zensavan.singulo.android.work.WorkJob.Type.CRAFT, 1, 1, 0L,
                        List.of(new io.github.zensavan.singulo.android.work.ItemCount(input, 1L)),
                        List.of(), true);
        // The job is written straight into the private field by name. Renaming workJob, workGoal,
        // collect, extractToCarry, fitsInCarry, stashable, stashTarget or setState breaks these
        // tests only at run time.
        java.lang.reflect.Field jobField =
                io.github.zensavan.singulo.android.RuinAndroid.class.getDeclaredField("workJob");
        jobField.setAccessible(true);
        jobField.set(a, job);
        // Slot 0 holds the single job input and every other carry slot holds 64 cobblestone, so no
        // carry slot is free when the product arrives.
        int[] slots = a.carrySlots();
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
        collect.invoke(goal, List.of(target.copy()), target);
        helper.assertTrue(a.inventory().getItem(5).is(net.minecraft.world.item.Items.EMERALD),
                "私物を捨てた");
        helper.assertTrue(a.inventory().getItem(slots[0]).is(net.minecraft.world.item.Items.OAK_LOG),
                "後続材料を捨てた");
        // The diamond must end up in some carry slot. Progress is read from saved work state and
        // must be exactly 1.
        boolean kept = false;
        for (int slot : slots) kept |= a.inventory().getItem(slot).is(net.minecraft.world.item.Items.DIAMOND);
        helper.assertTrue(kept && a.saveWorkState().getLong("progress") == 1L,
                "目的の品を持たずに進捗を数えた");

        // 枠が素材で埋まっていれば、装置から完成品を1つも抜き取らない。
        for (int slot : slots)
            a.inventory().setItem(slot, input.copyWithCount(64));
        net.neoforged.neoforge.items.ItemStackHandler handler =
                new net.neoforged.neoforge.items.ItemStackHandler(1);
        handler.setStackInSlot(0, target.copy());
        java.lang.reflect.Method extract = goal.getClass().getDeclaredMethod("extractToCarry",
                net.neoforged.neoforge.items.IItemHandler.class, ItemStack.class, long.class);
        extract.setAccessible(true);
        // The return value counts items taken from the handler. It must be 0, and the handler slot
        // must still hold the one diamond.
        long moved = (Long) extract.invoke(goal, handler, target, 1L);
        helper.assertTrue(moved == 0L && handler.getStackInSlot(0).getCount() == 1,
                "持てない完成品を装置から抜き捨てた");

        // 持てずに足元に落ちた完成品は取得済みと数えない。
        collect.invoke(goal, List.of(target.copy()), target);
        helper.assertTrue(a.saveWorkState().getLong("progress") == 1L,
                "足元に落ちた品を取得済みと数えた");
        a.discard();
        helper.succeed();
    }

    /** 満杯の箱は預け先に選ばない。 */
    @GameTest(template = "empty")
    public static void stashSkipsFullStorage(GameTestHelper helper) throws Exception {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 2)), 0, 30);
        a.moveTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(2, 1, 2))));
        a.inventory().setItem(5, new ItemStack(net.minecraft.world.item.Items.STICK, 12));
        // The full chest is one block from the android and the empty one is four blocks away.
        // Selection must skip the nearer chest.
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
        // A null return here means a destination was found. Any other value fails with this
        // message.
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
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        Field goalField = RuinAndroid.class.getDeclaredField("workGoal");
        goalField.setAccessible(true);
        Object goal = goalField.get(a);
        Method fits = goal.getClass().getDeclaredMethod("fitsInCarry", List.class);
        fits.setAccessible(true);
        // Slots 5 to 8 hold dirt. The first assertion shows exactly one carry slot is still free.
        for (int i = 0; i < 4; i++)
            a.inventory().setItem(5 + i, new ItemStack(Items.DIRT, 64));
        helper.assertTrue((boolean) fits.invoke(goal, List.of(new ItemStack(Items.COBBLESTONE, 64))),
                "One stack should fit");
        // At a stack size of 64, 128 cobblestone needs two slots, so one free slot must not be
        // enough.
        helper.assertFalse((boolean) fits.invoke(goal, List.of(new ItemStack(Items.COBBLESTONE, 128))),
                "Oversized loot was counted as one slot");
        // Clearing slot 8 gives two free slots, which is enough for the 128.
        a.inventory().setItem(8, ItemStack.EMPTY);
        helper.assertTrue((boolean) fits.invoke(goal, List.of(new ItemStack(Items.COBBLESTONE, 128))),
                "Two stacks should fit in two slots");
        a.discard();
        helper.succeed();
    }

    /** 補給口に隣接する箱へ、補給口を通して荷を預けられる。 */
    @GameTest(template = "empty", timeoutTicks = 200)
    public static void androidStashesViaSupplyPort(GameTestHelper helper) throws Exception {
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        a.makeGuard(null, helper.absolutePos(new BlockPos(2, 1, 2)), 0, 30);
        a.moveTo(net.minecraft.world.phys.Vec3.atBottomCenterOf(
                helper.absolutePos(new BlockPos(4, 1, 2))));
        // Unlike the other tests, this android is added to the level, because the stash has to run
        // over real ticks within the 200-tick timeout.
        helper.getLevel().addFreshEntity(a);
        a.inventory().setItem(5, new ItemStack(net.minecraft.world.item.Items.STICK, 12));
        // The port sits between the android and the chest and touches the chest. The port itself
        // is what stashable must accept.
        BlockPos port = new BlockPos(5, 1, 2), box = new BlockPos(6, 1, 2);
        helper.setBlock(port, SinguloBlocks.ANDROID_SUPPLY_PORT.get());
        helper.setBlock(box, Blocks.CHEST);
        java.lang.reflect.Method accepts = RuinAndroid.class.getDeclaredMethod("stashable", BlockPos.class);
        accepts.setAccessible(true);
        helper.assertTrue((boolean) accepts.invoke(a, helper.absolutePos(port)),
                "Supply port does not expose adjacent storage");
        helper.assertTrue(a.requestStash() == null, "Supply storage was not found");
        // The lambda runs each tick until no assertion throws, so discard only happens once the
        // cargo has moved.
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
        java.lang.reflect.Method setState = RuinAndroid.class.getDeclaredMethod("setState", int.class);
        setState.setAccessible(true);
        // Each entry pairs an android type with a state number passed to setState and the distance
        // its move must reach.
        record Move(net.minecraft.world.entity.EntityType<? extends RuinAndroid> type, int state, double reach) {}
        for (Move m : List.of(
                new Move(SinguloEntities.BLADE_ANDROID.get(), 12, 4.0),
                new Move(SinguloEntities.WHIP_ANDROID.get(), 24, 8.5),
                new Move(SinguloEntities.SABER_ANDROID.get(), 31, 4.0),
                new Move(SinguloEntities.AXE_ANDROID.get(), 43, 7.0))) {
            RuinAndroid a = m.type().create(level);
            // The android is not added to the level, so only its position decides the culling box.
            a.moveTo(100.5, 64, 100.5, 0, 0);
            // Example: for the whip, the point is x = 100.5 + 8.5 = 109.0, one block above the
            // feet.
            net.minecraft.world.phys.Vec3 far = new net.minecraft.world.phys.Vec3(
                    100.5 + m.reach(), 65, 100.5);
            helper.assertFalse(a.getBoundingBoxForCulling().contains(far),
                    m.type().getDescriptionId() + ": ふだんから描画の箱が広い");
            // Only the state changes between the two checks, so the wider box must come from the
            // state alone.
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
        helper.assertTrue(
                io.github.zensavan.singulo.android.AndroidAccessoryItem.isAccessory(glasses, 0),
                "メガネが頭の装飾にならない");
        helper.assertTrue(
                glasses.is(net.minecraft.tags.ItemTags.DYEABLE), "メガネが染められない");
        BladeAndroid a = SinguloEntities.BLADE_ANDROID.get().create(helper.getLevel());
        // Slot 36 must feed decor(0).
        a.inventory().setItem(36, glasses);
        helper.assertTrue(
                a.decor(0).is(item("android_glasses")),
                "頭の装飾にメガネが伝わらない");

        net.minecraft.world.item.ItemStack survey =
                new net.minecraft.world.item.ItemStack(item("survey_glasses"));
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.height(survey) == 0,
                "新しいメガネの高さが0でない");
        io.github.zensavan.singulo.android.work.SurveyGlassesItem.setHeight(survey, 3);
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.height(survey) == 3,
                "高さが残らない");
        // 99 is above the range and must be clamped to 4.
        io.github.zensavan.singulo.android.work.SurveyGlassesItem.setHeight(survey, 99);
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.height(survey) == 4,
                "高さが上限に収まらない");
        // At the upper limit the model value must be exactly 1.
        helper.assertTrue(
                io.github.zensavan.singulo.android.work.SurveyGlassesItem.heightPredicate(survey)
                        == 1,
                "上限の絵の値が1でない");
        // Height 0 must remove the key rather than store 0. Otherwise the stack's components
        // differ from a new pair, and the two would not count as equal.
        io.github.zensavan.singulo.android.work.SurveyGlassesItem.setHeight(survey, 0);
        helper.assertTrue(
                survey.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA) == null
                || !survey.get(net.minecraft.core.component.DataComponents.CUSTOM_DATA)
                        .copyTag().contains("glasses_height"),
                "高さ0のメガネに値が残り、高さ0の新品と重ならない");
        helper.succeed();
    }
}
