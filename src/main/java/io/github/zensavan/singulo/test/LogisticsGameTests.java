/*
 * Game tests for moving items between machines. One checks that a new kiln's auto-eject starts off
 * and sends its output to the kiln east of it once every face is set to mode 3 and the master
 * switch is on. Another checks that a receiving face closed with mode 0 blocks the transfer until
 * it is reopened with mode 1. A third checks that two separately formed cooling towers pass items
 * through ports that touch. Each test puts iron ingots straight into the sender's output slot and
 * then inspects that slot and the receiver's slot 0, at fixed ticks or through succeedWhen.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * 機械の自動放出と、マルチブロック間の物流のゲームテスト。
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class LogisticsGameTests {

    private LogisticsGameTests() {}

    // =========================================================================
    // 配置：新しい機械は自動放出 off。主系を on にすると隣へ送る
    // =========================================================================

    /**
     * 自動放出は既定 off で、そのままでは隣の機械へ送らない。全面を放出にして主系を on にすると、
     * 隣の機械へ製品が移る。
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void outputDefaultsOffAndMasterStartsAdjacentTransfer(GameTestHelper h) {
        BlockPos from = new BlockPos(2, 1, 2);   // 放出側
        BlockPos to = from.east();               // 隣の受け側（+x 方向）

        h.setBlock(from, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        h.setBlock(to, SinguloBlocks.MACHINES.get(MachineType.KILN).get());

        MachineBlockEntity a = (MachineBlockEntity) h.getBlockEntity(from);
        MachineBlockEntity b = (MachineBlockEntity) h.getBlockEntity(to);

        // 放出側の出力枠に鉄インゴットを置く
        a.items().setStackInSlot(a.type().outputSlot(), new ItemStack(Items.IRON_INGOT, 7));

        // A fresh machine must report eject disabled before any configuration is made.
        h.assertFalse(a.itemSides().ejectEnabled(),
                "New machine auto-eject defaults on");

        // off のうちは積み荷はそのまま
        h.runAtTickTime(20, () -> {
            // At tick 20, with eject still off, all 7 ingots must still be in the sender and the
            // receiver's slot 0 must be empty.
            h.assertTrue(a.items().getStackInSlot(a.type().outputSlot()).getCount() == 7
                            && b.items().getStackInSlot(0).isEmpty(),
                    "Auto-eject moved items while off");
            // 全面をモード3に切り替える
            for (SideConfig.Face f : SideConfig.Face.values()) {
                // Every face is switched, so whichever face points at the receiver is an output
                // face.
                a.setSide(0, f, 3, false);
            }
            a.setEjectEnabled(0, true);   // 放出の主系 on
        });

        // on にした後、隣の受け側に流れ着く
        h.runAtTickTime(40, () -> {
            // By tick 40 the whole stack of 7 must have moved into the receiver's slot 0, with
            // nothing left behind.
            h.assertTrue(a.items().getStackInSlot(a.type().outputSlot()).isEmpty(),
                    "Master on did not move output");
            h.assertTrue(b.items().getStackInSlot(0).is(Items.IRON_INGOT)
                            && b.items().getStackInSlot(0).getCount() == 7,
                    "Adjacent machine lost input");
            h.succeed();
        });
    }

    // =========================================================================
    // 配置：受け側の面が閉じていれば放出しない
    // =========================================================================

    /**
     * 受け側の面をモード0に閉じると、主系 on でも放出しない。モード1に開け直すと流れ着く。
     */
    @GameTest(template = "empty", timeoutTicks = 100)
    public static void autoEjectRespectsBlockedDestinationFace(GameTestHelper h) {
        BlockPos from = new BlockPos(2, 1, 2);   // 放出側
        BlockPos to = from.east();               // 隣の受け側

        h.setBlock(from, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        h.setBlock(to, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        MachineBlockEntity a = (MachineBlockEntity) h.getBlockEntity(from);
        MachineBlockEntity b = (MachineBlockEntity) h.getBlockEntity(to);

        a.items().setStackInSlot(a.type().outputSlot(), new ItemStack(Items.IRON_INGOT, 5));
        // Here the master switch is on from the start, so only the receiver's face state decides
        // whether anything moves.
        a.setEjectEnabled(0, true);   // 放出の主系 on

        // 放出側に向いた受け側の面を閉じる
        SideConfig.Face face = SideConfig.faceOf(Direction.NORTH, Direction.WEST);
        b.setSide(0, face, 0, false);

        // 閉じている間は積荷は据えたまま
        h.runAtTickTime(20, () -> {
            // The full 5 ingots must still be in the sender at tick 20 while that face is closed.
            h.assertTrue(a.items().getStackInSlot(a.type().outputSlot()).getCount() == 5,
                    "Disabled destination face accepted output");
            // Mode 1 reopens the face, so the stack should arrive before the tick 40 check.
            b.setSide(0, face, 1, false);   // 開け直す
        });

        // 開け直した後、受け側へ流れ着く
        h.runAtTickTime(40, () -> {
            h.assertTrue(a.items().getStackInSlot(a.type().outputSlot()).isEmpty()
                            && b.items().getStackInSlot(0).getCount() == 5,
                    "Re-enabled destination did not accept output");
            h.succeed();
        });
    }

    // =========================================================================
    // マルチブロック間：別々のマルチブロックでも、接するポート同士で積荷が流れる
    // =========================================================================

    /**
     * 2つの冷却塔を東西に並べ、接するポートを通して一方の出力が他方の入力へ移ることを確かめる。
     */
    @GameTest(template = "huge", timeoutTicks = 130)
    public static void differentMultiblocksCanTransferThroughAdjacentPorts(GameTestHelper h) {
        Blueprints.Kind kind = Blueprints.Kind.COOLING_TOWER;
        BlockPos ca = new BlockPos(2, 1, 1);
        // The second tower starts 5 blocks east of the first, so their edges can touch.
        BlockPos cb = ca.east(5);
        TestBuild.build(h, kind, ca, Direction.SOUTH, 7);
        TestBuild.build(h, kind, cb, Direction.SOUTH, 7);

        // 互いに接する位置にポートを置く
        BlockPos pa = TestBuild.port(h, kind, ca, Direction.SOUTH, 7, 0, 1, 2);
        BlockPos pb = TestBuild.port(h, kind, cb, Direction.SOUTH, 7, 4, 1, 2);
        h.assertTrue(pa.distManhattan(pb) == 1, "Test ports must share a face");

        // Block entities are read at each tower's build origin, and that entity holds the tower's
        // inventory.
        MachineBlockEntity a = (MachineBlockEntity) h.getBlockEntity(ca);
        MachineBlockEntity b = (MachineBlockEntity) h.getBlockEntity(cb);
        // 送り側の出力枠に積荷を置く
        a.items().setStackInSlot(a.type().outputSlot(), new ItemStack(Items.IRON_INGOT, 9));

        // 送り側が空になり、受け側の入力枠に全部移るまで待つ
        h.succeedWhen(() -> {
            // A structure size of 7 confirms that each tower formed; succeedWhen keeps retrying
            // until the 130-tick timeout.
            h.assertTrue(a.structureSize() == 7 && b.structureSize() == 7,
                    "Both structures must be formed");
            // All 9 ingots must leave the first tower's output slot and land in the second tower's
            // slot 0.
            h.assertTrue(a.items().getStackInSlot(a.type().outputSlot()).isEmpty()
                            && b.items().getStackInSlot(0).getCount() == 9,
                    "Adjacent ports of different structures did not transfer items");
        });
    }

}
