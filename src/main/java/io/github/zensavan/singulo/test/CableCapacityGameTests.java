/*
 * Game tests that lay superconducting cable, copper wire and SMES module sinks in an empty
 * structure, push energy into a cable's energy capability, and check where it arrives. The three
 * helpers build each layout. Each test then checks that simulated and real receives agree, and
 * that copper limits only the routes running through it (2000 per the assertions). Another checks
 * that a shared copper block's budget is spent by all sources and is back by tick 2, and the last
 * that a formed cooling tower gets its full demand beside a copper branch.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.cable.CableBlock;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.machine.SmesCellBlockEntity;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** ケーブルの容量制限と分岐がほかの経路に与える影響を検証する。 */
@GameTestHolder("singulo_cable")
@PrefixGameTestTemplate(false)
public final class CableCapacityGameTests {
    /**
     * Converts the relative position with absolutePos and queries the north side; a missing
     * capability fails the test here, so callers never receive null.
     */
    private static IEnergyStorage port(GameTestHelper h, BlockPos pos) {
        IEnergyStorage cap =
                h.getLevel().getCapability(Capabilities.EnergyStorage.BLOCK, h.absolutePos(pos), Direction.NORTH);
        h.assertTrue(cap != null, "Cable energy port missing");
        return cap;
    }

    /**
     * Places an SMES module facing south and casts its block entity, whose energy() storage the
     * tests read and preset.
     */
    private static SmesCellBlockEntity sink(GameTestHelper h, BlockPos pos) {
        h.setBlock(
                pos,
                (BlockState) ((SimpleMachineBlock) SinguloBlocks.SMES_MODULE.get()).defaultBlockState()
                        .setValue(AbstractMachineBlock.FACING, Direction.SOUTH));
        return (SmesCellBlockEntity) h.getBlockEntity(pos);
    }

    private static void superCable(GameTestHelper h, BlockPos pos) {
        h.setBlock(pos, SinguloBlocks.SUPERCONDUCTING_CABLE.get());
    }

    @GameTest(template = "empty")
    public static void unusedCopperBranchDoesNotThrottleSuperconductingRoute(GameTestHelper h) {
        // Three superconducting cables run east from entry to the sink at east(3), while one
        // copper wire south of entry leads nowhere.
        BlockPos entry = new BlockPos(2, 1, 2);
        superCable(h, entry);
        superCable(h, entry.east());
        superCable(h, entry.east(2));
        h.setBlock(entry.south(), SinguloBlocks.COPPER_WIRE.get());
        SmesCellBlockEntity sink = sink(h, entry.east(3));

        IEnergyStorage cap = port(h, entry);
        // The port must report 1,000,000, not a figure taken from the dead-end copper branch.
        h.assertTrue(cap.getMaxEnergyStored() == 1_000_000, "Port reports a remote branch's capacity");
        // A simulated receive must accept the full 100,000 yet leave the sink at 0, so simulation
        // changes no storage.
        h.assertTrue(
                cap.receiveEnergy(100_000, true) == 100_000
                        && sink.energy().getEnergyStored() == 0,
                "Simulation throttled by unused copper or changed storage");
        h.assertTrue(
                cap.receiveEnergy(100_000, false) == 100_000
                        && sink.energy().getEnergyStored() == 100_000,
                "Unused copper branch throttled main route");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void activeCopperBranchIsLimitedWithoutThrottlingMainRoute(GameTestHelper h) {
        // The main sink starts 50,000 below capacity, so of the 100,000 offered only 50,000 fits
        // there and the rest must go down the copper branch from entry.east() to the second sink.
        BlockPos entry = new BlockPos(2, 1, 1);
        superCable(h, entry);
        superCable(h, entry.east());
        superCable(h, entry.east(2));
        SmesCellBlockEntity main = sink(h, entry.east(3));
        main.energy().setEnergy(main.energy().getMaxEnergyStored() - 50_000);
        h.setBlock(entry.east().south(), SinguloBlocks.COPPER_WIRE.get());
        h.setBlock(entry.east().south(2), SinguloBlocks.COPPER_WIRE.get());
        SmesCellBlockEntity branch = sink(h, entry.east().south(3));

        IEnergyStorage cap = port(h, entry);
        // Kept to compare against the real receive; the next assertion shows simulating delivered
        // nothing to either sink.
        int simulated = cap.receiveEnergy(100_000, true);
        h.assertTrue(
                main.energy().getEnergyStored() == main.energy().getMaxEnergyStored() - 50_000
                        && branch.energy().getEnergyStored() == 0,
                "Simulation delivered energy");
        int paid = cap.receiveEnergy(100_000, false);
        // paid above 2000 proves the copper branch didn't cap the whole transfer: main alone takes
        // 50,000.
        h.assertTrue(
                paid == simulated && paid > 2000,
                "Simulation and real branch budgets disagree");
        h.assertTrue(
                main.energy().getEnergyStored() == main.energy().getMaxEnergyStored(),
                "Copper branch throttled superconducting destination");
        h.assertTrue(
                branch.energy().getEnergyStored() > 0 && branch.energy().getEnergyStored() <= 2000,
                "Copper branch exceeded its rating");
        // Main gained exactly 50,000, so 50,000 plus the branch's gain must not exceed what the
        // port reported paying.
        h.assertTrue(50_000L + branch.energy().getEnergyStored() <= paid, "Cable created energy");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 20)
    public static void sharedCableBudgetIncludesAllSourcesAndResetsNextTick(GameTestHelper h) {
        // Sources a and b both touch the single copper wire at (2,1,3), the only link to the
        // superconducting cable at (3,1,3) and the sink at (4,1,3), so every transfer crosses that
        // one copper block.
        BlockPos a = new BlockPos(2, 1, 2);
        BlockPos b = new BlockPos(2, 1, 4);
        superCable(h, a);
        superCable(h, b);
        h.setBlock(new BlockPos(2, 1, 3), SinguloBlocks.COPPER_WIRE.get());
        superCable(h, new BlockPos(3, 1, 3));
        SmesCellBlockEntity sink = sink(h, new BlockPos(4, 1, 3));
        IEnergyStorage ca = port(h, a), cb = port(h, b);

        // Both simulations return 2000, so a simulated receive must not spend the copper budget;
        // if it did, cb would simulate 0.
        h.assertTrue(
                ca.receiveEnergy(100_000, true) == 2000
                        && cb.receiveEnergy(100_000, true) == 2000,
                "Simulation reserved real capacity");
        // The first real receive uses the whole 2000 copper budget for this tick.
        h.assertTrue(ca.receiveEnergy(100_000, false) == 2000, "Series copper did not cap first source");
        int stored = sink.energy().getEnergyStored();
        // With the budget spent, b gets 0 whether simulated or real, and the sink stays at the
        // level captured just before.
        h.assertTrue(
                cb.receiveEnergy(100_000, true) == 0
                        && cb.receiveEnergy(100_000, false) == 0
                        && sink.energy().getEnergyStored() == stored,
                "Second source exceeded shared cable's per-tick capacity");
        // By tick 2 the copper budget must be back at 2000; timeoutTicks of 20 bounds the wait.
        h.runAtTickTime(2L, () -> {
            h.assertTrue(cb.receiveEnergy(100_000, false) == 2000, "Cable budget did not reset next tick");
            h.succeed();
        });
    }

    @GameTest(template = "empty")
    public static void simulationSharesTrunkBudgetBetweenDestinations(GameTestHelper h) {
        // Trunk is entry, one copper wire, then a superconducting junction at east(2) feeding sink
        // a to its east and sink b to its south, so both destinations share one copper block.
        BlockPos entry = new BlockPos(2, 1, 2);
        superCable(h, entry);
        h.setBlock(entry.east(), SinguloBlocks.COPPER_WIRE.get());
        superCable(h, entry.east(2));
        SmesCellBlockEntity a = sink(h, entry.east(3));
        SmesCellBlockEntity b = sink(h, entry.east(2).south());
        IEnergyStorage cap = port(h, entry);
        // Simulation must count the copper budget once across both sinks, 2000 in total rather
        // than 2000 each.
        h.assertTrue(
                cap.receiveEnergy(100_000, true) == 2000,
                "Simulation reused shared trunk budget for each destination");
        h.assertTrue(cap.receiveEnergy(100_000, false) == 2000, "Real delivery exceeded shared trunk budget");
        int received = a.energy().getEnergyStored() + b.energy().getEnergyStored();
        // The combined gain of a and b must stay within the 2000 budget, so the trunk didn't
        // deliver twice.
        h.assertTrue(received > 0 && received <= 2000, "Shared trunk duplicated energy");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void disjointRoutesDoNotShareOneNetworkWideBudget(GameTestHelper h) {
        // left and right are joined only by the copper wire at (3,1,2); a sits west of left and b
        // east of right.
        BlockPos left = new BlockPos(2, 1, 2);
        BlockPos right = new BlockPos(4, 1, 2);
        superCable(h, left);
        h.setBlock(new BlockPos(3, 1, 2), SinguloBlocks.COPPER_WIRE.get());
        superCable(h, right);
        SmesCellBlockEntity a = sink(h, left.west());
        SmesCellBlockEntity b = sink(h, right.east());
        // b starts full, so the left port's only destination with room is its neighbor a.
        b.energy().setEnergy(b.energy().getMaxEnergyStored());

        // At least 50,000 arriving shows the route into a is not held to copper's 2000, and a
        // holding exactly first shows nothing crossed to b.
        int first = port(h, left).receiveEnergy(100_000, false);
        h.assertTrue(
                first >= 50_000 && a.energy().getEnergyStored() == first,
                "Local left route throttled by remote cable");
        // Roles are swapped: a full and b empty, so the right port must also reach 50,000 on its
        // own route.
        a.energy().setEnergy(a.energy().getMaxEnergyStored());
        b.energy().setEnergy(0);
        int second = port(h, right).receiveEnergy(100_000, false);
        h.assertTrue(
                second >= 50_000 && b.energy().getEnergyStored() == second,
                "Disjoint right route consumed left route's budget");
        h.succeed();
    }

    @GameTest(template = "tall", timeoutTicks = 100)
    public static void coolingTowerReceivesFullSuperconductingPowerBesideCopperBranch(GameTestHelper h) {
        BlockPos controller = new BlockPos(2, 1, 2);
        TestBuild.build(h, Blueprints.Kind.COOLING_TOWER, controller, Direction.SOUTH, 7);
        BlockPos output =
                TestBuild.port(h, Blueprints.Kind.COOLING_TOWER, controller, Direction.SOUTH, 7, 1, 1, 0);
        // These positions go to the level without absolutePos, so they are used as world
        // positions; the cable sits between the tower port and a copper wire to its north.
        BlockPos cable = output.north();
        h.getLevel().setBlockAndUpdate(
                cable,
                ((CableBlock) SinguloBlocks.SUPERCONDUCTING_CABLE.get())
                        .defaultBlockState());
        h.getLevel().setBlockAndUpdate(
                cable.north(),
                ((CableBlock) SinguloBlocks.COPPER_WIRE.get())
                        .defaultBlockState());
        MachineBlockEntity tower = (MachineBlockEntity) h.getBlockEntity(controller);

        // Waits until structureSize() reports 7, then empties the tower so its own simulated
        // intake sets the expected amount.
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(tower.structureSize() == 7, "Cooling tower not formed"))
                .thenExecute(() -> {
                    tower.energy().setEnergy(0);
                    IEnergyStorage cap = h.getLevel().getCapability(
                            Capabilities.EnergyStorage.BLOCK, cable, Direction.WEST);
                    h.assertTrue(cap != null, "Tower supply cable missing");
                    // Must exceed 2000, otherwise a copper cap would go unnoticed.
                    int expected = tower.energy().receiveEnergy(20_000, true);
                    h.assertTrue(
                            expected > 2_000,
                            "Tower must accept more than copper capacity for this regression");
                    // The cable is fed from its west side, and the full expected amount must reach
                    // the tower.
                    int paid = cap.receiveEnergy(20_000, false);
                    h.assertTrue(
                            paid == expected && tower.energy().getEnergyStored() == expected,
                            "Copper branch restricted cooling tower supply: " + paid + " / " + expected);
                })
                .thenSucceed();
    }
}
