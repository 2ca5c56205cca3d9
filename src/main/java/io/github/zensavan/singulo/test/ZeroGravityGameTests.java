/*
 * Drives the gravity blocks end to end in a test world. A zero-gravity block, or a cube of
 * low-gravity panels, is joined to a gravity panel receiver that draws from a creative energy
 * source placed beside it. The tests then check the POWERED block state, the receiver's counters,
 * and whether ZeroGravity treats zombies as weightless. Checks run through runAtTickTime, which
 * gives the network 40 or 60 ticks to settle. The first test cuts power at tick 40 and expects
 * gravity back by tick 100.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.gravity.GravityPanelBlock;
import io.github.zensavan.singulo.gravity.GravityReceiverBlockEntity;
import io.github.zensavan.singulo.gravity.ZeroGravity;
import io.github.zensavan.singulo.gravity.ZeroGravityControllerBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * End-to-end zero gravity: a panel block group is powered through the receiver and
 * lifts a weight floating above it.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class ZeroGravityGameTests {

    /**
     * Template name shared by every test in this class.
     */
    private static final String EMPTY = "empty";

    private ZeroGravityGameTests() {
    }

    private static Zombie zombie(GameTestHelper helper, BlockPos pos) {
        // Spawned with no free will so the zombie does not wander out of or into the field. It is
        // marked persistent so it cannot despawn before the later checks.
        Zombie z = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, pos);
        z.setPersistenceRequired();
        return z;
    }

    /**
     * 零重力ブロックは上の重量物を無重力にし、電力が切れれば元に戻る。
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void zeroGravityBlockLiftsWeightAbove(GameTestHelper helper) {
        // Block, receiver and source sit in one row along x, so each touches the next.
        BlockPos block = new BlockPos(2, 1, 2);
        BlockPos receiver = new BlockPos(3, 1, 2);
        BlockPos source = new BlockPos(4, 1, 2);
        helper.setBlock(block, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(receiver, SinguloBlocks.GRAVITY_PANEL_RECEIVER.get());
        helper.setBlock(source, SinguloBlocks.CREATIVE_ENERGY_SOURCE.get());
        // one zombie above the block, one outside the field
        Zombie inside = zombie(helper, new BlockPos(2, 4, 2));
        // Placed at a corner away from the block, as the control case that must stay under
        // gravity.
        Zombie outside = zombie(helper, new BlockPos(0, 2, 0));
        // At tick 40 the zombie above must be weightless and the one outside must not, before
        // power is removed.
        helper.runAtTickTime(40L, () -> {
            helper.assertTrue(ZeroGravity.weightless(inside),
                    "無重力の空間にいるのに重力がある");
            helper.assertFalse(ZeroGravity.weightless(outside), "外にいるのに無重力になった");
            helper.assertTrue(helper.getBlockState(block).getValue(GravityPanelBlock.POWERED),
                    "無重力ブロックに電力が届かない");
            // cut the power: the weight falls back
            helper.setBlock(source, Blocks.AIR);
        });
        // Sixty ticks after the source is removed, the lifted zombie must have lost
        // weightlessness. Both zombies are then discarded before succeeding.
        helper.runAtTickTime(100L, () -> {
            helper.assertFalse(ZeroGravity.weightless(inside), "電力が切れても無重力のまま");
            inside.discard();
            outside.discard();
            helper.succeed();
        });
    }

    /**
     * コントローラーで高さを上げるほど電力が指数的に増える。
     */
    @GameTest(template = EMPTY, timeoutTicks = 200)
    public static void controllerRaisesHeightAtExponentialCost(GameTestHelper helper) {
        BlockPos a = new BlockPos(1, 1, 2);
        BlockPos b = new BlockPos(2, 1, 2);
        // The controller touches block a on the z side, while block b links a to the receiver
        // along x.
        BlockPos controller = new BlockPos(1, 1, 3);
        BlockPos receiver = new BlockPos(3, 1, 2);
        BlockPos source = new BlockPos(4, 1, 2);
        helper.setBlock(a, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(b, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        helper.setBlock(controller, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        helper.setBlock(receiver, SinguloBlocks.GRAVITY_PANEL_RECEIVER.get());
        helper.setBlock(source, SinguloBlocks.CREATIVE_ENERGY_SOURCE.get());
        // the controller raises the 2 blocks to height 8
        ZeroGravityControllerBlockEntity box = (ZeroGravityControllerBlockEntity)
                helper.getBlockEntity(controller);
        box.setHeight(8);
        // a weight (zombie) 7 blocks above the controller
        Zombie high = zombie(helper, new BlockPos(1, 8, 2));
        // the cost grows by a factor of about 1.4 per block of height
        helper.assertTrue(Math.abs((double) ZeroGravity.costPerBlock(15)
                        / ZeroGravity.costPerBlock(14) - 1.4) < 0.02,
                "高さ1ブロックで電力が1.4倍にならない");
        // an absurd height saturates at the ceiling instead of overflowing
        helper.assertTrue(ZeroGravity.costPerBlock(10_000) == Long.MAX_VALUE,
                "とても高いときに電力が飽和しない");
        // Demand is read from the receiver only after 40 ticks, once the group and height setting
        // have been picked up.
        helper.runAtTickTime(40L, () -> {
            GravityReceiverBlockEntity r = (GravityReceiverBlockEntity)
                    helper.getBlockEntity(receiver);
            // two blocks at height 8 cost twice the per-block cost
            helper.assertTrue(r.demand() == 2 * ZeroGravity.costPerBlock(8),
                    "集まりの電力が高さ8の2つ分でない: " + r.demand());
            helper.assertTrue(ZeroGravity.weightless(high), "高さ8の中（7ブロック上）が無重力にならない");
            high.discard();
            helper.succeed();
        });
    }

    /** A 17^3 panel group must be fully powered. */
    @GameTest(template = EMPTY, timeoutTicks = 200, batch = "large_panels")
    public static void largePanelGroupIsFullyPowered(GameTestHelper helper) {
        // Works through the server level with absolute coordinates instead of the helper's
        // relative positions.
        ServerLevel level = helper.getLevel();
        // 17 blocks per axis from the structure's corner
        BlockPos origin = helper.absolutePos(new BlockPos(0, 2, 0));

        int side = 17;
        // 17 panels per axis gives 4913 panels in one group.
        BlockState low = SinguloBlocks.LOW_GRAVITY_PANEL.get().defaultBlockState();
        for (int x = 0; x < side; x++) {
            for (int y = 0; y < side; y++) {
                for (int z = 0; z < side; z++) {
                    // UPDATE_CLIENTS sends each change to clients without notifying neighbours, so
                    // the 4913 placements do not each trigger updates.
                    level.setBlock(origin.offset(x, y, z), low, Block.UPDATE_CLIENTS);
                }
            }
        }
        BlockPos receiver = origin.below();
        // setBlockAndUpdate places the receiver with a full neighbour update, so it is the
        // placement that lets the receiver pick up the group.
        level.setBlockAndUpdate(receiver, SinguloBlocks.GRAVITY_PANEL_RECEIVER.get().defaultBlockState());
        level.setBlockAndUpdate(receiver.north(),
                SinguloBlocks.CREATIVE_ENERGY_SOURCE.get().defaultBlockState());

        helper.runAtTickTime(60L, () -> {
            GravityReceiverBlockEntity r = (GravityReceiverBlockEntity) level.getBlockEntity(receiver);
            int total = side * side * side;
            // The first assertion throws when r is null, so the later calls on r never see null.
            helper.assertTrue(r != null && r.panels() == total,
                    "集まりの枚数が数えられない: " + (r == null ? -1 : r.panels()));
            helper.assertTrue(r.activePanels() == total,
                    "すべてのパネルが働かない: " + r.activePanels());
            // The corner at offset (16, 16, 16) is the panel farthest from the receiver, so it
            // shows power reached the whole group.
            helper.assertTrue(level.getBlockState(origin.offset(side - 1, side - 1, side - 1))
                            .getValue(GravityPanelBlock.POWERED),
                    "いちばん遠いパネルに届かない");
            // Removes every block the test placed through the level, the same way they were
            // placed, before succeeding.
            for (int x = 0; x < side; x++) {
                for (int y = 0; y < side; y++) {
                    for (int z = 0; z < side; z++) {
                        level.setBlock(origin.offset(x, y, z), Blocks.AIR.defaultBlockState(),
                                Block.UPDATE_CLIENTS);
                    }
                }
            }
            level.setBlockAndUpdate(receiver, Blocks.AIR.defaultBlockState());
            level.setBlockAndUpdate(receiver.north(), Blocks.AIR.defaultBlockState());
            helper.succeed();
        });
    }
}
