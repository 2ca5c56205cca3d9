/*
 * Implements a single-stack wrench with two modes, stored as an integer in the stack's custom data
 * and flipped by sneak-using it in the air. Clicking a block in cable mode removes the clicked
 * conduit, or the whole connected run found by connectedRun when sneaking, and refunds one conduit
 * item per removed block. In relocation mode only sneak-clicks act: on a conduit, one cover is
 * peeled off; on an accepted machine, its block entity data is saved into an item of its block and
 * the block is replaced with air. Checks run on both sides, but only the server changes the world
 * and inventories.
 */
package io.github.zensavan.singulo.item;

import io.github.zensavan.singulo.cable.CableBlock;
import io.github.zensavan.singulo.cable.ConduitCover;
import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.cosmic.CosmicChamberBlockEntity;
import io.github.zensavan.singulo.cosmic.CosmicMenu;
import io.github.zensavan.singulo.machine.AdvancedWorldlineAnchorBlockEntity;
import io.github.zensavan.singulo.machine.CatalystDeviceMenu;
import io.github.zensavan.singulo.machine.CosmicMuonCollectorBlockEntity;
import io.github.zensavan.singulo.machine.CryogenicTurbineBlockEntity;
import io.github.zensavan.singulo.machine.DegenerateFurnaceBlockEntity;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.GeneratorSlotsMenu;
import io.github.zensavan.singulo.machine.HydrogenFuelCellBlockEntity;
import io.github.zensavan.singulo.machine.InertialStabilizerBlockEntity;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MuonFusionReactorBlockEntity;
import io.github.zensavan.singulo.machine.ProbeStationBlockEntity;
import io.github.zensavan.singulo.machine.QuantumHeatEngineBlockEntity;
import io.github.zensavan.singulo.machine.ShieldTowerBlockEntity;
import io.github.zensavan.singulo.machine.SmesCellBlockEntity;
import io.github.zensavan.singulo.machine.SmesMenu;
import io.github.zensavan.singulo.machine.ThermoelectricGeneratorBlockEntity;
import io.github.zensavan.singulo.machine.ThermoelectricGeneratorMenu;
import io.github.zensavan.singulo.machine.TiplerCylinderBlockEntity;
import io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity;
import io.github.zensavan.singulo.pipe.FluidPipeBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.CommonHooks;

/**
 * 移設レンチ。2 つのモード {@linkplain #MODE_RELOCATE 移設} / {@linkplain #MODE_CABLE ケーブル除去} を
 * {@code シフト右クリック} で切り替える:
 *
 * <ul>
 *   <li>移設: 機械を「パック済みアイテム」に封入 (単機)。中身は {@code BlockEntityData} に格納される。
 *   <li>ケーブル除去: 連なったケーブルを一括除去し手持ちへ返還。
 * </ul>
 */
public final class RelocationWrenchItem extends SinguloItem {

    /** 機械をアイテムに封入して移設するモード。 */
    public static final int MODE_RELOCATE = 0;
    /** ケーブルを一括除去するモード。 */
    public static final int MODE_CABLE = 1;

    /**
     * Key inside CUSTOM_DATA; mode() treats any stored value other than MODE_CABLE as
     * MODE_RELOCATE.
     */
    private static final String MODE_KEY = "wrench_mode";

    /** 1 操作で一括除去するケーブルの最大数。 */
    public static final int MAX_CABLE_RUN = 64;

    /** {@link MachineBlockEntity} 以外で移設対象にする BlockEntity の種別。 */
    private static final Set<Class<?>> DEVICES = Set.of(
            ThermoelectricGeneratorBlockEntity.class,
            SmesCellBlockEntity.class,
            SmesCellBlockEntity.Module.class,
            HydrogenFuelCellBlockEntity.class,
            CryogenicTurbineBlockEntity.class,
            MuonFusionReactorBlockEntity.class,
            CosmicMuonCollectorBlockEntity.class,
            ProbeStationBlockEntity.class,
            DegenerateFurnaceBlockEntity.class,
            QuantumHeatEngineBlockEntity.class,
            InertialStabilizerBlockEntity.class,
            ShieldTowerBlockEntity.class,
            TiplerCylinderBlockEntity.class,
            WorldlineAnchorBlockEntity.class,
            AdvancedWorldlineAnchorBlockEntity.class,
            CosmicChamberBlockEntity.class);

    public RelocationWrenchItem(Properties properties, int stage) {
        // The stack size is forced to 1 whatever the passed properties say, so the stored mode
        // belongs to exactly one wrench.
        super(properties.stacksTo(1), stage, false);
    }

    /** 現在のモード ({@link #MODE_RELOCATE} / {@link #MODE_CABLE})。 */
    public static int mode(ItemStack stack) {
        // A missing component or key reads as MODE_RELOCATE, and so does an unknown value: a
        // stored 2 also reads as relocate.
        CustomData data = stack.get(DataComponents.CUSTOM_DATA);
        return data != null && data.copyTag().getIntOr(MODE_KEY, MODE_RELOCATE) == MODE_CABLE
                ? MODE_CABLE : MODE_RELOCATE;
    }

    public static void setMode(ItemStack stack, int mode) {
        // The update applies the lambda to a copy of the stack's custom data and stores the
        // result, so other keys in the tag are kept.
        CustomData.update(DataComponents.CUSTOM_DATA, stack, tag -> tag.putInt(MODE_KEY, mode));
    }

    /** ケーブル除去モードでは導管を即時破壊する。 */
    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // 1000 makes a conduit break almost at once while in cable mode; all other blocks, and
        // every block in relocate mode, use the normal speed.
        return mode(stack) == MODE_CABLE && isConduit(state.getBlock())
                ? 1000.0F : super.getDestroySpeed(stack, state);
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, List<Component> out, TooltipFlag flag) {
        super.appendHoverText(stack, ctx, out, flag);
        int mode = mode(stack);
        // The translation key ends with the mode number, giving "mode.0" or "mode.1"; the hint
        // line below follows the same pattern.
        out.add(Component.translatable("item.singulo.relocation_wrench.mode." + mode)
                .withStyle(mode == MODE_CABLE ? ChatFormatting.GOLD : ChatFormatting.AQUA));
        out.add(Component.translatable("item.singulo.relocation_wrench.hint." + mode)
                .withStyle(ChatFormatting.GRAY));
        out.add(Component.translatable("item.singulo.relocation_wrench.switch")
                .withStyle(ChatFormatting.DARK_GRAY));
    }

    @Override
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        // スニークしていないなら pass — モード切り替えはスニーク時のみ。
        if (!player.isSecondaryUseActive()) {
            return Interactions.pass(stack);
        }
        // Only the server writes the new mode and plays the click; the client still returns a
        // success so the hand swing plays.
        if (!level.isClientSide()) {
            // Toggles between the two modes; an unknown stored value reads as relocate and
            // therefore becomes cable.
            int next = mode(stack) == MODE_CABLE ? MODE_RELOCATE : MODE_CABLE;
            setMode(stack, next);
            player.sendOverlayMessage(
                    Component.translatable("item.singulo.relocation_wrench.mode." + next));
            level.playSound(
                    null,
                    player.blockPosition(),
                    SoundEvents.UI_BUTTON_CLICK.value(),
                    SoundSource.PLAYERS,
                    0.4F,
                    next == MODE_CABLE ? 1.4F : 1.0F);
        }
        return Interactions.sidedSuccess(stack, level.isClientSide());
    }

    @Override
    public InteractionResult onItemUseFirst(ItemStack stack, UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // Cable mode wins before the sneak check, so a plain click also removes a single conduit;
        // removeCables decides between one block and a run.
        if (player != null && mode(stack) == MODE_CABLE) {
            return removeCables(stack, ctx);
        }
        // Relocation and cover removal both need sneaking; otherwise the block's normal
        // interaction goes ahead.
        if (player == null || !player.isSecondaryUseActive()) {
            return InteractionResult.PASS;
        }
        // 導管をスニーククリックした場合はカバーを 1 枚剥がす。
        if (isConduit(level.getBlockState(pos).getBlock())) {
            return removeCover(stack, ctx);
        }
        BlockEntity be = level.getBlockEntity(pos);
        // Any MachineBlockEntity subclass is accepted, but DEVICES is matched on the exact runtime
        // class, so subclasses of the listed devices are not.
        if (!(be instanceof MachineBlockEntity) && (be == null || !DEVICES.contains(be.getClass()))) {
            return InteractionResult.PASS;
        }
        BlockState state = level.getBlockState(pos);
        // 破壊不能ブロックは対象外。
        if (state.getDestroySpeed(level, pos) < 0) {
            return InteractionResult.FAIL;
        }
        if (!player.mayBuild()
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, ctx.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        // The packed item is the block's own item, so a block without an item form gives an empty
        // stack and is refused.
        ItemStack packed = new ItemStack(state.getBlock());
        if (packed.isEmpty()) {
            return InteractionResult.FAIL;
        }
        // The client stops here with SUCCESS after the same checks; the break event, world change
        // and item hand-out happen only on the server.
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The break event below needs the server player's game mode.
        if (!(player instanceof ServerPlayer sp)) {
            return InteractionResult.FAIL;
        }
        // BreakEvent を発火し、保護系 MOD による拒否を尊重する。
        if (CommonHooks.fireBlockBreak(level, sp.gameMode(), sp, pos, state)
                .isCanceled()) {
            return InteractionResult.FAIL;
        }
        // この機械の GUI を開いているプレイヤーの画面を閉じる。
        for (Player viewer : level.players()) {
            // Each menu type that tracks a block position is checked, so no open screen is left
            // bound to a block entity that is about to be removed.
            if (viewer.containerMenu instanceof MachineMenu menu
                            && menu.pos().equals(pos)
                    || viewer.containerMenu instanceof CatalystDeviceMenu catalystMenu
                            && catalystMenu.pos().equals(pos)
                    || viewer.containerMenu instanceof GeneratorSlotsMenu generatorMenu
                            && generatorMenu.pos().equals(pos)
                    || viewer.containerMenu instanceof SmesMenu smesMenu
                            && smesMenu.pos().equals(pos)
                    || viewer.containerMenu instanceof ThermoelectricGeneratorMenu thermoMenu
                            && thermoMenu.pos().equals(pos)
                    || viewer.containerMenu instanceof DeviceMenu deviceMenu
                            && deviceMenu.pos().equals(pos)
                    || viewer.containerMenu instanceof CosmicMenu cosmicMenu
                            && cosmicMenu.pos().equals(pos)) {
                viewer.closeContainer();
            }
        }
        // The data is captured before anything is changed; the block entity type is stored beside
        // it through TypedEntityData.
        CompoundTag tag = be.saveCustomOnly(level.registryAccess());
        // The radius is overwritten only in the packed copy; prepareForRelocation runs on the live
        // entity after the save, so its changes do not reach the tag.
        if (be instanceof WorldlineAnchorBlockEntity wl) {
            tag.putInt("radius", -1);
            wl.prepareForRelocation();
        }
        packed.set(
                DataComponents.BLOCK_ENTITY_DATA, TypedEntityData.of(be.getType(), tag));
        // A stack size of 1 keeps each packed machine apart, and together with BLOCK_ENTITY_DATA
        // it is what the block item's tooltip checks to label the stack as packed.
        packed.set(DataComponents.MAX_STACK_SIZE, 1);
        // The block entity is removed only after its data has been captured, and before the block
        // is replaced with air.
        level.removeBlockEntity(pos);
        // UPDATE_ALL updates neighbours and sends the change to clients.
        level.setBlock(pos, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // getFreeSlot returns a negative index when the inventory is full, and the packed item is
        // then dropped at the player.
        int slot = player.getInventory().getFreeSlot();
        if (slot >= 0) {
            player.getInventory().setItem(slot, packed);
            player.getInventory().setChanged();
        } else {
            player.drop(packed, false);
        }
        player.sendOverlayMessage(Component.translatable("item.singulo.relocation_wrench.packed"));
        return InteractionResult.CONSUME;
    }

    /**
     * 導管の除去。スニーク時はクリックした導管と連結した同種ブロックをまとめて除去し、
     * 除去した分のアイテムをプレイヤーへ返す。
     */
    private static InteractionResult removeCables(ItemStack stack, UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        BlockPos clickPos = ctx.getClickedPos();
        BlockState clickState = level.getBlockState(clickPos);
        Block cable = clickState.getBlock();
        // Clicking anything other than a conduit in cable mode passes, so the wrench does not
        // block other interactions.
        if (!isConduit(cable)) {
            return InteractionResult.PASS;
        }
        // Permissions are checked once at the clicked position here, and again for each position
        // in the loop.
        if (!player.mayBuild()
                || !level.mayInteract(player, clickPos)
                || !player.mayUseItemAt(clickPos, ctx.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // Sneaking removes up to MAX_CABLE_RUN connected blocks of the same conduit block; a plain
        // click removes only the clicked one.
        List<BlockPos> run = player.isSecondaryUseActive()
                ? connectedRun(level, clickPos, cable)
                : List.of(clickPos);
        int removed = 0;
        BlockPos denied = null;
        // The run was collected before anything was removed, so each position is checked again to
        // confirm it is still loaded and still the same conduit block.
        for (BlockPos pos : run) {
            // 権限や BreakEvent で拒否された位置は飛ばす。
            if (!level.isLoaded(pos)
                    || !level.getBlockState(pos).is(cable)
                    || !level.mayInteract(player, pos)
                    || !player.mayUseItemAt(pos, ctx.getClickedFace(), stack)
                    || !(player instanceof ServerPlayer sp)
                    || CommonHooks.fireBlockBreak(level, sp.gameMode(), sp, pos,
                            level.getBlockState(pos)).isCanceled()) {
                continue;
            }
            // A position that leaveFrame reports true for counts toward the refund but is not
            // removed here.
            if (ConduitCover.leaveFrame(level, pos)) {
                removed++;
                continue;
            }
            // ロックされた導管は残し、最初の 1 箇所だけ通知する。
            if (ConduitCover.locked(level, pos, player)) {
                // Only the first locked position is remembered, so a long run gives one message
                // instead of one per block.
                if (denied == null) {
                    denied = pos;
                }
                continue;
            }
            // Covers are stripped and handed over before the block is removed, and they are kept
            // even if the removal then fails.
            ConduitCover.strip(level, pos).forEach(drop -> give(player, drop));
            // The count rises only when the removal succeeds, so the refund matches the blocks
            // actually taken.
            if (level.removeBlock(pos, false)) {
                removed++;
            }
        }
        if (denied != null) {
            ConduitCover.tellLocked(level, denied, player);
        }
        // With nothing removed there is no sound and no refund.
        if (removed == 0) {
            return InteractionResult.FAIL;
        }
        level.playSound(
                null,
                clickPos,
                clickState.getSoundType(level, clickPos, player).getBreakSound(),
                SoundSource.BLOCKS,
                1.0F,
                1.0F);
        // Creative players get no conduit items back.
        if (!player.getAbilities().instabuild) {
            // The refund goes out in stacks of at most 64: for 100 removed blocks, one stack of 64
            // and then one of 36.
            for (int remaining = removed; remaining > 0; ) {
                ItemStack drop = new ItemStack(cable, Math.min(remaining, 64));
                remaining -= drop.getCount();
                // add may take only part of the stack; whatever it leaves is dropped at the
                // player.
                if (!player.getInventory().add(drop) && !drop.isEmpty()) {
                    player.drop(drop, false);
                }
            }
        }
        // The count message appears only when the run had more than one block; removed may be
        // smaller than run.size() when some positions were skipped.
        if (run.size() > 1) {
            player.sendOverlayMessage(Component.translatable(
                    "item.singulo.relocation_wrench.cables_removed", removed));
        }
        return InteractionResult.CONSUME;
    }

    /** 導管のカバーを 1 枚剥がしてプレイヤーに渡す。ロックされている場合は拒否する。 */
    private static InteractionResult removeCover(ItemStack stack, UseOnContext ctx) {
        Player player = ctx.getPlayer();
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // A conduit without a cover passes, leaving the click to the block.
        if (ConduitCover.of(level.getBlockState(pos)) == ConduitCover.State.NONE) {
            return InteractionResult.PASS;
        }
        if (!player.mayBuild()
                || !level.mayInteract(player, pos)
                || !player.mayUseItemAt(pos, ctx.getClickedFace(), stack)) {
            return InteractionResult.FAIL;
        }
        if (level.isClientSide()) {
            return InteractionResult.SUCCESS;
        }
        // The lock is checked only on the server, after the client has already returned success.
        if (ConduitCover.locked(level, pos, player)) {
            ConduitCover.tellLocked(level, pos, player);
            return InteractionResult.FAIL;
        }
        // takeOne returns an empty stack when nothing could be taken, and that is reported as a
        // failure.
        ItemStack stripped = ConduitCover.takeOne(level, pos);
        if (stripped.isEmpty()) {
            return InteractionResult.FAIL;
        }
        level.playSound(
                null,
                pos,
                SoundEvents.CHAIN_BREAK,
                SoundSource.BLOCKS,
                1.0F,
                1.1F);
        give(player, stripped);
        return InteractionResult.CONSUME;
    }

    private static void give(Player player, ItemStack stack) {
        // add puts in what fits; any remainder is dropped at the player's position.
        if (!player.getInventory().add(stack) && !stack.isEmpty()) {
            player.drop(stack, false);
        }
    }

    /** 一括除去の対象となる導管系のブロック (ケーブル + 流体パイプ)。 */
    static boolean isConduit(Block block) {
        return block instanceof CableBlock || block instanceof FluidPipeBlock;
    }

    /**
     * 基点から BFS で辿れる同種ブロックの連結成分を探索順に返す (基点含む、{@link #MAX_CABLE_RUN} 個で
     * 打ち切り)。
     */
    public static List<BlockPos> connectedRun(Level level, BlockPos origin, Block cable) {
        // A breadth-first search, so positions come out in order of step distance from the origin.
        List<BlockPos> run = new ArrayList<>();
        Set<BlockPos> visited = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(origin);
        // Positions are marked visited when they are queued, so each is queued at most once; the
        // origin is added without checking its block.
        visited.add(origin);
        // The search stops once MAX_CABLE_RUN positions are collected, even if the queue still
        // holds more; from one end of a straight line of 100 cables, the first 64 are returned.
        while (!queue.isEmpty() && run.size() < MAX_CABLE_RUN) {
            BlockPos cur = queue.poll();
            run.add(cur);
            for (Direction dir : Direction.values()) {
                BlockPos next = cur.relative(dir);
                // visited.add runs first, so unloaded or non-matching neighbours are also marked
                // and never checked again; isLoaded keeps the search out of unloaded chunks.
                if (visited.add(next) && level.isLoaded(next) && level.getBlockState(next).is(cable)) {
                    queue.add(next);
                }
            }
        }
        return run;
    }
}
