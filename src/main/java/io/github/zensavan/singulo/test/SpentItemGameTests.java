/*
 * Game tests follow items whose uses run out inside machines and check how the spent item leaves.
 * In most tests an archive terminal is set up by archive(): an observation log with one use left
 * is copied onto a blank card, and finished() waits until the copy is done. The tests then pull
 * the exhausted log out through the item capability, through a save and reload, through a hopper
 * and through auto-eject. Two further tests cover a cooling tower multiblock, whose worn control
 * unit leaves through its port with its repair history, and a spent log inserted for repair, which
 * must stay in the machine until it is restored.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.HopperBlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class SpentItemGameTests {
    /**
     * Looks up a mod item by its id through the item registry and wraps it in a stack of the given
     * count.
     */
    private static ItemStack item(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(id)), count);
    }

    private static MachineBlockEntity archive(GameTestHelper h) {
        var pos = new BlockPos(2, 2, 2);
        h.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.ARCHIVE_TERMINAL).get());
        var be = (MachineBlockEntity) h.getBlockEntity(pos);
        var log = item("observation_log", 1);
        // Uses up all but one use, so a single copy exhausts the log: with N uses, consume(N - 1)
        // leaves exactly 1.
        be.items().setStackInSlot(0, UsesHelper.consume(log, UsesHelper.remaining(log) - 1));
        be.items().setStackInSlot(1, item("blank_data_card", 1));
        // Refills the energy buffer on every tick so that the work never stalls for lack of power.
        h.onEachTick(() -> be.energy().setEnergy(be.energy().getMaxEnergyStored()));
        return be;
    }

    /**
     * Used as a thenWaitUntil condition, so its assertions are retried each tick until the card is
     * in the output and slot 0 holds the log with zero uses left.
     */
    private static void finished(GameTestHelper h, MachineBlockEntity be) {
        h.assertTrue(be.items().getStackInSlot(be.type().outputSlot()).is(item("data_card_observation_log", 1).getItem()),
                "Final copy has not finished");
        h.assertTrue(be.items().getStackInSlot(0).is(item("observation_log", 1).getItem())
                        && UsesHelper.remaining(be.items().getStackInSlot(0)) == 0,
                "Exhausted original lost");
    }

    @GameTest(template = "empty", timeoutTicks = 350)
    public static void pipesCanPullSpentOriginalWhileProductBlocksOutput(GameTestHelper h) {
        var be = archive(h);
        var cap = h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, be.getBlockPos(), Direction.DOWN);
        // Before the copy finishes, extraction from slot 0 must yield nothing, so automation
        // cannot take a log that still has a use.
        h.assertTrue(cap != null && cap.extractItem(0, 1, false).isEmpty(),
                "Automation removed a still usable original");
        h.startSequence().thenWaitUntil(() -> finished(h, be)).thenIdle(20).thenExecute(() -> {
            // A simulated pull must show the spent log, and the next assertion checks that the
            // simulation left it in the slot.
            var simulated = cap.extractItem(0, 1, true);
            h.assertTrue(!simulated.isEmpty() && UsesHelper.remaining(simulated) == 0,
                    "Pipe simulation cannot see exhausted original");
            h.assertTrue(!be.items().getStackInSlot(0).isEmpty(), "Simulation removed original");
            // The real pull must carry the usage record, 16 uses, on the extracted stack.
            h.assertTrue(UsesHelper.get(cap.extractItem(0, 1, false)).used() == 16,
                    "Pipe extraction lost usage data");
            h.assertTrue(cap.extractItem(0, 1, false).isEmpty(), "Spent original duplicated");
            // A fresh log in the same slot must not be extractable, so the permission belongs to
            // the spent stack and not to the slot.
            be.items().setStackInSlot(0, item("observation_log", 1));
            h.assertTrue(cap.extractItem(0, 1, false).isEmpty(),
                    "Return flag leaked onto replacement original");
        }).thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 350)
    public static void pendingOriginalSurvivesSaveAndMovesAfterOutputIsTaken(GameTestHelper h) {
        var be = archive(h);
        h.startSequence().thenWaitUntil(() -> finished(h, be)).thenExecute(() -> {
            var registries = h.getLevel().registryAccess();
            // Saves the block entity's data and loads it straight back into the same block entity,
            // to check that the pending-return state survives serialization.
            be.loadCustomOnly(TagValueInput.create(ProblemReporter.DISCARDING, registries, be.saveCustomOnly(registries)));
            h.assertTrue(!be.automationItems().extractItem(0, 1, true).isEmpty(),
                    "Return flag lost on reload");
            // Empties the output slot so the spent original has somewhere to move on the following
            // ticks.
            be.automationItems().extractItem(be.type().outputSlot(), 64, false);
        }).thenIdle(2).thenExecute(() -> {
            // After two idle ticks the log must be in the output with its 16 uses recorded, it
            // must still be restorable, and slot 0 must be empty.
            var out = be.items().getStackInSlot(be.type().outputSlot());
            h.assertTrue(be.items().getStackInSlot(0).isEmpty()
                            && out.is(item("observation_log", 1).getItem())
                            && UsesHelper.get(out).used() == 16 && UsesHelper.canRestore(out),
                    "Spent original did not reach output intact");
        }).thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 350)
    public static void hopperCollectsProductAndSpentOriginalWithAutoEjectOff(GameTestHelper h) {
        var be = archive(h);
        var below = new BlockPos(2, 1, 2);
        h.setBlock(below, Blocks.HOPPER);
        // A powered hopper is locked, so the redstone block keeps the hopper from pulling until
        // the copy has finished and the block is removed.
        h.setBlock(new BlockPos(1, 1, 2), Blocks.REDSTONE_BLOCK);
        var hopper = (HopperBlockEntity) h.getBlockEntity(below);
        h.startSequence().thenWaitUntil(() -> finished(h, be)).thenExecute(() -> {
            // Auto-eject must be off, so that the hopper is the only thing moving items out.
            h.assertFalse(be.itemSides().ejectEnabled(), "Test requires auto-eject off");
            h.setBlock(new BlockPos(1, 1, 2), Blocks.AIR);
        }).thenWaitUntil(() -> {
            // Counts both item kinds over every hopper slot; the condition is retried each tick
            // until exactly one log and one card have arrived and both machine slots are empty.
            int logs = 0;
            int cards = 0;
            for (int i = 0; i < hopper.getContainerSize(); i++) {
                var s = hopper.getItem(i);
                if (s.is(item("observation_log", 1).getItem())) {
                    logs += s.getCount();
                    h.assertTrue(UsesHelper.get(s).used() == 16, "Hopper lost usage data");
                }
                if (s.is(item("data_card_observation_log", 1).getItem())) cards += s.getCount();
            }
            h.assertTrue(logs == 1 && cards == 1 && be.items().getStackInSlot(0).isEmpty()
                            && be.items().getStackInSlot(be.type().outputSlot()).isEmpty(),
                    "Hopper has not collected both outputs exactly once");
        }).thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 350)
    public static void automaticEjectionMovesBothOutputsOnlyAfterEnabled(GameTestHelper h) {
        var be = archive(h);
        var target = new BlockPos(3, 2, 2);
        h.setBlock(target, Blocks.CHEST);
        // The chest sits east of the machine, and its capability is taken from its west face, the
        // side facing the machine.
        var chest = h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, h.absolutePos(target), Direction.WEST);
        h.startSequence().thenWaitUntil(() -> finished(h, be)).thenIdle(20).thenExecute(() -> {
            // finished() is checked again after 20 idle ticks to show nothing was ejected while
            // ejection was disabled.
            finished(h, be);
            be.setEjectEnabled(0, true);
        }).thenWaitUntil(() -> {
            int logs = 0;
            int cards = 0;
            for (int i = 0; i < chest.getSlots(); i++) {
                var s = chest.getStackInSlot(i);
                if (s.is(item("observation_log", 1).getItem())) logs += s.getCount();
                if (s.is(item("data_card_observation_log", 1).getItem())) cards += s.getCount();
            }
            h.assertTrue(logs == 1 && cards == 1 && be.items().getStackInSlot(0).isEmpty(),
                    "Auto-eject did not move both outputs exactly once");
        }).thenSucceed();
    }

    @GameTest(template = "tall", timeoutTicks = 750)
    public static void controlUnitReturnsThroughPortWithRepairHistory(GameTestHelper h) {
        var kind = Blueprints.Kind.COOLING_TOWER;
        var pos = new BlockPos(2, 1, 0);
        TestBuild.build(h, kind, pos, Direction.SOUTH, 7);
        var port = TestBuild.port(h, kind, pos, Direction.SOUTH, 7, 1, 1, 0);
        var be = (MachineBlockEntity) h.getBlockEntity(pos);
        // Consuming 16 uses and then restoring gives a control unit that enters the run with
        // repair history.
        var unit = UsesHelper.restore(UsesHelper.consume(item("control_unit", 1), 16), item("control_unit", 1));
        be.items().setStackInSlot(0, new ItemStack(Items.COPPER_INGOT, 8));
        be.items().setStackInSlot(1, new ItemStack(Items.REDSTONE, 4));
        be.items().setStackInSlot(2, item("steel_plate", 2));
        be.items().setStackInSlot(3, item("ceramic_substrate", 2));
        // Leaves one use so the run ends with the unit turned into a degraded control unit.
        be.items().setStackInSlot(4, UsesHelper.consume(unit, UsesHelper.remaining(unit) - 1));
        h.onEachTick(() -> be.energy().setEnergy(be.energy().getMaxEnergyStored()));
        // Waits until four coils are in the output and slot 4 holds the degraded unit.
        h.startSequence().thenWaitUntil(() -> {
            h.assertTrue(be.items().getStackInSlot(be.type().outputSlot()).getCount() == 4,
                    "Final coils not produced");
            h.assertTrue(be.items().getStackInSlot(4).is(item("degraded_control_unit", 1).getItem()),
                    "No degraded control unit");
        }).thenExecute(() -> {
            // Extraction goes through the port block's capability, not the controller's, so the
            // part must be reachable from outside the multiblock.
            var cap = h.getLevel().getCapability(Capabilities.ItemHandler.BLOCK, port, Direction.NORTH);
            h.assertTrue(cap != null, "Port capability missing");
            var worn = cap.extractItem(4, 1, false);
            // The worn part must keep its repair count, which is expected to be 2 here, and a
            // second pull must find nothing.
            h.assertTrue(worn.is(item("degraded_control_unit", 1).getItem()) && UsesHelper.repairsOf(worn) == 2,
                    "Port lost worn part or repair history");
            h.assertTrue(cap.extractItem(4, 1, false).isEmpty(), "Port duplicated worn part");
        }).thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 500)
    public static void insertedRepairInputStaysUntilRestored(GameTestHelper h) {
        var pos = new BlockPos(2, 1, 2);
        h.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.ARCHIVE_TERMINAL).get());
        var be = (MachineBlockEntity) h.getBlockEntity(pos);
        // A log with 16 uses consumed and no blank card present, so the machine can only treat the
        // log as a repair input.
        be.items().setStackInSlot(0, UsesHelper.consume(item("observation_log", 1), 16));
        h.startSequence().thenIdle(20).thenExecute(() -> {
            // After 20 ticks the log must still be in slot 0, with nothing moved to the output,
            // and automation must not be able to pull it.
            h.assertTrue(!be.items().getStackInSlot(0).isEmpty()
                            && be.items().getStackInSlot(be.type().outputSlot()).isEmpty(),
                    "Repair ingredient auto-ejected");
            h.assertTrue(be.automationItems().extractItem(0, 1, true).isEmpty(),
                    "Pipe stole repair ingredient");
            // Supplies the repair ingredients, which lets the restore recipe start.
            be.items().setStackInSlot(1, new ItemStack(Items.REDSTONE, 4));
            be.items().setStackInSlot(2, new ItemStack(Items.GLOWSTONE_DUST, 2));
            be.items().setStackInSlot(3, item("ceramic_substrate", 1));
        }).thenWaitUntil(() -> {
            var restored = be.items().getStackInSlot(be.type().outputSlot());
            // The restored log must come out with 12 uses left and one recorded repair, and slot 0
            // must be empty.
            h.assertTrue(restored.is(item("observation_log", 1).getItem())
                            && UsesHelper.remaining(restored) == 12
                            && UsesHelper.repairsOf(restored) == 1
                            && be.items().getStackInSlot(0).isEmpty(),
                    "Repair no longer works");
        }).thenSucceed();
        // Registered after the sequence, but still during setup before the first tick, so the
        // energy refill runs from the start like in the other tests.
        h.onEachTick(() -> be.energy().setEnergy(be.energy().getMaxEnergyStored()));
    }
}
