/*
 * Game tests that build small networks of SMES storage blocks, superconducting cable and copper
 * wire in an empty template, push energy in through cable energy capabilities, and check who pays,
 * how much arrives and what state the network keeps. The setup helper places a far source, a near
 * source and a sink, then returns their block entities with two entry ports. Simulated receives
 * must leave every store untouched, while a real receive drains nearby sources directly and leaves
 * the caller's own share to be taken afterwards with consume. Sequence-based tests wait for cable
 * flow before cutting, relighting or clearing the display.
 */
package io.github.zensavan.singulo.cable;

import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SmesCellBlockEntity;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With class-name prefixing turned off, the "empty" template is looked up by that name alone
 * inside the singulo_cable namespace.
 */
@GameTestHolder("singulo_cable")
@PrefixGameTestTemplate(false)
public final class CableNetworkGameTests {
    /**
     * Stores of the shared layout: far is the distant source, near the close one and sink the
     * receiver; farPort is where far's output meets the cable and nearPort is where near's output
     * meets the network.
     */
    private record Setup(
            SmesCellBlockEntity far,
            SmesCellBlockEntity near,
            SmesCellBlockEntity sink,
            IEnergyStorage farPort,
            IEnergyStorage nearPort) {
    }

    /**
     * Places an SMES module facing the given side and returns its block entity; the cast throws if
     * the placed block entity is not a SmesCellBlockEntity.
     */
    private static SmesCellBlockEntity storage(
            GameTestHelper h, BlockPos pos, Direction front) {
        h.setBlock(pos, SinguloBlocks.SMES_MODULE.get()
                .defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, front));
        return (SmesCellBlockEntity) h.getBlockEntity(pos);
    }

    private static IEnergyStorage port(
            GameTestHelper h, BlockPos pos, Direction side) {
        // The level API works in world coordinates, so the test-relative position is converted
        // before querying the given side.
        final IEnergyStorage cap = h.getLevel().getCapability(
                Capabilities.EnergyStorage.BLOCK, h.absolutePos(pos), side);
        // A missing capability fails the test here instead of surfacing later as a
        // NullPointerException in an assertion.
        h.assertTrue(cap != null, "Missing cable capability");
        return cap;
    }

    private static Setup setup(GameTestHelper h, boolean copper) {
        // Far sits at x=1 facing east into the cable run at x=2..6; the sink at x=7 closes the
        // run.
        final SmesCellBlockEntity far = storage(h, new BlockPos(1, 1, 2), Direction.EAST);
        far.energy().setEnergy(100_000);
        for (int x = 2; x <= 6; x++) {
            h.setBlock(new BlockPos(x, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        // Without copper, near sits at z=3 directly beside the cable at x=5; with copper it moves
        // to z=5 and two wires at z=3 and z=4 link it.
        final BlockPos nearPos = new BlockPos(5, 1, copper ? 5 : 3);
        final SmesCellBlockEntity near = storage(h, nearPos, Direction.NORTH);
        // In the plain layout near holds 4_000, below the sink's 6_000 deficit, so 2_000 must come
        // from far; with copper near is full and only the route limits it.
        near.energy().setEnergy(copper ? 100_000 : 4_000);
        if (copper) {
            h.setBlock(new BlockPos(5, 1, 3), SinguloBlocks.COPPER_WIRE.get());
            h.setBlock(new BlockPos(5, 1, 4), SinguloBlocks.COPPER_WIRE.get());
        }
        final SmesCellBlockEntity sink = storage(h, new BlockPos(7, 1, 2), Direction.SOUTH);
        // The sink is short exactly 6_000, the figure every test checks deliveries against.
        sink.energy().setEnergy(sink.energy().getMaxEnergyStored() - 6_000);
        // farPort is the cable's west face beside far; nearPort is the south face of the block
        // near feeds, the cable at z=2 or the wire at z=4.
        return new Setup(far, near, sink,
                port(h, new BlockPos(2, 1, 2), Direction.WEST),
                port(h, new BlockPos(5, 1, copper ? 4 : 2), Direction.SOUTH));
    }

    @GameTest(template = "empty")
    public static void nearbySourcePaysFirstEvenWhenDistantSourcePushesFirst(GameTestHelper h) {
        final Setup s = setup(h, false);
        final int before = s.sink.energy().getEnergyStored();

        // Demand 6_000 minus near's 4_000 leaves 2_000 for far, even though far is the one
        // pushing.
        h.assertTrue(s.farPort.receiveEnergy(100_000, true) == 2_000,
                "Simulation did not reserve nearest source first");
        // Asking again must give the same 2_000, proving the first simulation reserved nothing and
        // moved no energy.
        h.assertTrue(s.farPort.receiveEnergy(100_000, true) == 2_000
                        && s.near.energy().getEnergyStored() == 4_000
                        && s.sink.energy().getEnergyStored() == before,
                "Simulation modified energy or budgets");

        final int paid = s.farPort.receiveEnergy(100_000, false);
        h.assertTrue(paid == 2_000 && s.near.energy().getEnergyStored() == 0,
                "Far source displaced available nearby power");
        // The network reports what far owes but does not take it, so the test spends it as the
        // source would: 100_000 - 2_000 = 98_000, and the sink gains 4_000 from near plus 2_000
        // from far.
        s.far.energy().consume(paid);
        h.assertTrue(s.far.energy().getEnergyStored() == 98_000
                        && s.sink.energy().getEnergyStored() == before + 6_000,
                "Source spending and delivered energy disagree");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void sourcePriorityDoesNotDependOnWhichSourceTicksFirst(GameTestHelper h) {
        final Setup s = setup(h, false);
        // Near pushes its full 4_000 first and is accepted in full.
        final int paid = s.nearPort.receiveEnergy(4_000, false);
        h.assertTrue(paid == 4_000, "Nearby offered power was not used first");
        s.near.energy().consume(paid);
        // Far fell to 98_000 with no far receive at all, so near's push itself pulled the
        // remaining 2_000 from far.
        h.assertTrue(s.far.energy().getEnergyStored() == 98_000,
                "Distant source did not fill nearby source's deficit");

        // The sink is already full this tick, so a later push from far in the same tick must be
        // paid 0.
        h.assertTrue(s.farPort.receiveEnergy(98_000, false) == 0,
                "Satisfied receiver was charged twice in one tick");
        h.assertTrue(s.sink.energy().getEnergyStored()
                        == s.sink.energy().getMaxEnergyStored(),
                "Receiver not fully supplied");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void farSourceSupplementsNearestRouteBottleneckAndLoss(GameTestHelper h) {
        final Setup s = setup(h, true);
        final int before = s.sink.energy().getEnergyStored();
        // Simulation and real transfer must agree on the same amount.
        final int expected = s.farPort.receiveEnergy(100_000, true);
        final int paid = s.farPort.receiveEnergy(100_000, false);
        h.assertTrue(expected == paid && paid == 4_002,
                "Far source did not cover copper capacity and route loss: " + paid);
        s.far.energy().consume(paid);
        // Near lost only 2_000, so the copper route carried 2_000; far's 4_002 covers the other
        // 4_000 plus 2 extra.
        h.assertTrue(s.near.energy().getEnergyStored() == 98_000
                        && s.sink.energy().getEnergyStored() == before + 6_000,
                "Nearest route exceeded copper capacity or failed to fill receiver");
        // Total spent is 4_002 + 2_000 = 6_002 against 6_000 delivered, so exactly 2 may vanish on
        // the route and nothing else.
        final int loss = (100_000 - s.far.energy().getEnergyStored())
                + (100_000 - s.near.energy().getEnergyStored());
        h.assertTrue(loss == 6_002, "Loss accounting created or lost unrelated energy");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void equalDistanceSourcesUseStablePositionOrder(GameTestHelper h) {
        // Both sources are one cable away from the junction at x=3 above the sink at (3,1,3), so
        // their distances are equal.
        final SmesCellBlockEntity a = storage(h, new BlockPos(2, 1, 1), Direction.SOUTH);
        final SmesCellBlockEntity b = storage(h, new BlockPos(4, 1, 1), Direction.SOUTH);
        for (int x = 2; x <= 4; x++) {
            h.setBlock(new BlockPos(x, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        final SmesCellBlockEntity sink = storage(h, new BlockPos(3, 1, 3), Direction.SOUTH);
        a.energy().setEnergy(5_000);
        b.energy().setEnergy(5_000);
        sink.energy().setEnergy(sink.energy().getMaxEnergyStored() - 3_000);
        // The push enters beside b, yet a pays all 3_000 (5_000 to 2_000), b keeps 5_000, and the
        // caller owes 0 because stores covered the sink.
        final int paid =
                port(h, new BlockPos(4, 1, 2), Direction.NORTH).receiveEnergy(5_000, false);
        h.assertTrue(paid == 0 && a.energy().getEnergyStored() == 2_000
                        && b.energy().getEnergyStored() == 5_000,
                "Equal-distance ordering depended on caller or hash iteration order");
        h.succeed();
    }

    @GameTest(template = "empty")
    public static void depletedNearbySourceDoesNotReserveUnavailablePower(GameTestHelper h) {
        final Setup s = setup(h, false);
        // Near is emptied after setup, so far must cover all 6_000 itself.
        s.near.energy().setEnergy(0);
        final int paid = s.farPort.receiveEnergy(100_000, false);
        h.assertTrue(paid == 6_000
                        && s.sink.energy().getEnergyStored()
                        == s.sink.energy().getMaxEnergyStored(),
                "Unavailable nearby source blocked distant backup");
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void cuttingCableClearsLitLinesImmediatelyAndStopsDelivery(GameTestHelper h) {
        final SmesCellBlockEntity source = storage(h, new BlockPos(1, 1, 2), Direction.EAST);
        source.energy().setEnergy(100_000_000);
        for (int x = 2; x <= 5; x++) {
            h.setBlock(new BlockPos(x, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        final SmesCellBlockEntity sink = storage(h, new BlockPos(6, 1, 2), Direction.SOUTH);
        final CableBlockEntity a = (CableBlockEntity) h.getBlockEntity(new BlockPos(2, 1, 2));
        final CableBlockEntity b = (CableBlockEntity) h.getBlockEntity(new BlockPos(5, 1, 2));
        // Fetched before the cut so the stale reference to the removed cable can be checked
        // afterwards.
        final IEnergyStorage removedPort = port(h, new BlockPos(3, 1, 2), Direction.NORTH);
        // A one-element array lets the lambda record a value, since captured locals must be
        // effectively final.
        final int[] afterCut = {0};
        // Nothing here calls receiveEnergy, so the flow awaited comes from the placed blocks' own
        // ticking.
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(a.flow() > 0 && b.flow() > 0,
                        "Cable display not active"))
                .thenExecute(() -> {
                    // Removing the middle cable must zero the flow at both remaining ends within
                    // this call, not on a later refresh.
                    h.setBlock(new BlockPos(3, 1, 2), Blocks.AIR);
                    h.assertTrue(a.flow() == 0 && b.flow() == 0,
                            "Cut waited for periodic visual refresh");
                    h.assertTrue(!removedPort.canReceive()
                                    && removedPort.receiveEnergy(1, false) == 0,
                            "Cached capability kept accepting power after removal");
                    // Baseline for the check five idle ticks later: any gain would mean energy
                    // still crossed the gap.
                    afterCut[0] = sink.energy().getEnergyStored();
                })
                .thenIdle(5)
                .thenExecute(() -> h.assertTrue(
                        sink.energy().getEnergyStored() == afterCut[0],
                        "Power still crossed cut cable"))
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void machineLightChangesKeepCachedNetworkAndCableDisplay(GameTestHelper h) {
        final SmesCellBlockEntity source = storage(h, new BlockPos(1, 1, 2), Direction.EAST);
        source.energy().setEnergy(100_000_000);
        for (int x = 2; x <= 4; x++) {
            h.setBlock(new BlockPos(x, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        storage(h, new BlockPos(5, 1, 2), Direction.SOUTH);
        final CableBlockEntity cable =
                (CableBlockEntity) h.getBlockEntity(new BlockPos(2, 1, 2));
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(cable.flow() > 0,
                        "Cable display not active"))
                .thenExecute(() -> {
                    // Kept to prove the network object survives the block-state change.
                    final EnergyNetwork before = cable.network;
                    final BlockPos pos = h.absolutePos(new BlockPos(1, 1, 2));
                    // Cycles LIT on the source block with a neighbour update; the network must
                    // stay the same object, still valid, and the cable must keep showing flow.
                    h.getLevel().setBlockAndUpdate(pos,
                            h.getLevel().getBlockState(pos).cycle(AbstractMachineBlock.LIT));
                    h.assertTrue(cable.network == before && before.isValid()
                                    && cable.flow() > 0,
                            "Source light change rebuilt topology or made cable flicker");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 100)
    public static void localBreakDisplayClearsBothSidesWithoutWaitingForPacket(
            GameTestHelper h) {
        final SmesCellBlockEntity source = storage(h, new BlockPos(1, 1, 2), Direction.EAST);
        source.energy().setEnergy(100_000_000);
        for (int x = 2; x <= 5; x++) {
            h.setBlock(new BlockPos(x, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        storage(h, new BlockPos(6, 1, 2), Direction.SOUTH);
        final CableBlockEntity a = (CableBlockEntity) h.getBlockEntity(new BlockPos(2, 1, 2));
        final CableBlockEntity b = (CableBlockEntity) h.getBlockEntity(new BlockPos(5, 1, 2));
        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(a.flow() > 0 && b.flow() > 0,
                        "Cable display not active"))
                .thenExecute(() -> {
                    // Called on a position whose cable is still in place; both ends must read zero
                    // flow at once and a must not show flow toward the break.
                    CableBlockEntity.clearConnectedDisplay(h.getLevel(),
                            h.absolutePos(new BlockPos(3, 1, 2)));
                    h.assertTrue(a.flow() == 0 && b.flow() == 0
                                    && !a.flowsOut(Direction.EAST),
                            "Local break display waited for server update");
                })
                .thenSucceed();
    }

    @GameTest(template = "empty")
    public static void directInteriorEntryKeepsExistingTickBudgetWhenSplittingSegment(
            GameTestHelper h) {
        // No source block here: energy enters only through direct receive calls on cable faces.
        for (int x = 1; x <= 5; x++) {
            h.setBlock(new BlockPos(x, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        final SmesCellBlockEntity sink = storage(h, new BlockPos(6, 1, 2), Direction.SOUTH);
        final IEnergyStorage first = port(h, new BlockPos(1, 1, 2), Direction.DOWN);
        h.assertTrue(first.receiveEnergy(900_000, false) == 900_000,
                "Initial route not supplied");
        final CableBlockEntity cable =
                (CableBlockEntity) h.getBlockEntity(new BlockPos(1, 1, 2));
        final EnergyNetwork before = cable.network;
        final IEnergyStorage interior = port(h, new BlockPos(2, 1, 2), Direction.DOWN);
        // The interior entry gets only 100_000 of 200_000, since 900_000 + 100_000 = 1_000_000 is
        // all the run takes this tick, and the simulation must not reset that budget either.
        h.assertTrue(interior.receiveEnergy(200_000, true) == 100_000,
                "Interior simulation reset shared budget");
        h.assertTrue(interior.receiveEnergy(200_000, false) == 100_000,
                "Interior entry bypassed shared capacity");
        // After that, the first entry and a third entry at x=3 must each refuse even one unit in
        // the same tick.
        h.assertTrue(first.receiveEnergy(1, false) == 0
                        && port(h, new BlockPos(3, 1, 2), Direction.DOWN)
                        .receiveEnergy(1, false) == 0,
                "Changing entry rebuilt the network and reset capacity");
        // New entries leave the same valid network, now with three segments, and the sink holds
        // exactly the 1_000_000 accepted.
        h.assertTrue(cable.network == before && before.isValid()
                        && before.segmentCount() == 3
                        && sink.energy().getEnergyStored() == 1_000_000,
                "Dynamic entry changed network identity or created energy");
        h.succeed();
    }

    @GameTest(template = "empty", batch = "long_cable_network", timeoutTicks = 100)
    public static void longStraightRunUsesOneSegmentAndNoPerCableTicker(GameTestHelper h) {
        for (int y = 1; y <= 256; y++) {
            h.setBlock(new BlockPos(2, y, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        }
        final SmesCellBlockEntity sink = storage(h, new BlockPos(3, 256, 2), Direction.SOUTH);
        final CableBlockEntity cable =
                (CableBlockEntity) h.getBlockEntity(new BlockPos(2, 1, 2));
        final IEnergyStorage cap = port(h, new BlockPos(2, 1, 2), Direction.DOWN);
        // 100 pushes of 1_000 must each be taken in full, which is the 100_000 the sink is checked
        // for below.
        for (int i = 0; i < 100; i++) {
            h.assertTrue(cap.receiveEnergy(1_000, false) == 1_000,
                    "Long route stopped supplying");
        }
        final EnergyNetwork n = cable.network;
        // Two junctions, one segment, three constraints and one cached path, however many cables
        // the run holds.
        h.assertTrue(n.junctionCount() == 2 && n.segmentCount() == 1
                        && n.accountedConstraints() == 3 && n.cachedPathCount() == 1,
                "Transfer state grew with the 256 individual cables");
        h.assertTrue(sink.energy().getEnergyStored() == 100_000,
                "Long network lost power");
        // A null ticker for the cable block entity type means individual cables get no server
        // ticker.
        h.assertTrue(((CableBlock) cable.getBlockState().getBlock()).getTicker(
                        h.getLevel(), cable.getBlockState(), SinguloBlockEntities.CABLE.get())
                        == null,
                "Individual cables still have server tickers");
        // The column and the sink are set back to air before the test succeeds.
        for (int y = 1; y <= 256; y++) {
            h.setBlock(new BlockPos(2, y, 2), Blocks.AIR);
        }
        h.setBlock(new BlockPos(3, 256, 2), Blocks.AIR);
        h.succeed();
    }
}
