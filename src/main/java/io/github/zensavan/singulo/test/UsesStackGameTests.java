/*
 * Game tests for items with a limited number of uses. An unused stack acts like an ordinary
 * 64-stack, but consuming a use turns one item into a stack of at most one whose state survives a
 * save and load. UsesHelper supplies the use arithmetic. The Archive Terminal tests drive it
 * through the machine's automation handler, its raw item handler and its menu. They check that
 * only one original ever enters an input slot, while plain ingredients such as iron ingots still
 * fill a slot.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Unused parts can form ordinary stacks; only parts that actually started use are
 * locked to a stack of one.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class UsesStackGameTests {

    /**
     * Resolves the id in the mod's namespace through the item registry and builds a stack of the
     * requested size.
     */
    private static ItemStack item(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(id)), count);
    }

    @GameTest(template = "empty")
    public static void unusedOriginalsAndPartsStackButUsedOnesDoNot(GameTestHelper h) {
        for (String id : new String[] {
                "observation_log", "quantum_data_fragment", "culture_data",
                "control_unit", "cold_atom_trap", "time_crystal_seed", "anomaly_sample"}) {
            ItemStack fresh = item(id, 64);
            h.assertTrue(fresh.getMaxStackSize() == 64, "Unused item cannot stack: " + id);
            // A stack of 64 must not be usable as one original; only a single item can start being
            // used.
            h.assertFalse(UsesHelper.canUse(fresh, 1), "Whole stack must not be consumed as one original");
            // Consuming one use from a lone copy must lock it to a maximum stack size of 1.
            ItemStack used = UsesHelper.consume(fresh.copyWithCount(1), 1);
            h.assertTrue(used.getCount() == 1 && used.getMaxStackSize() == 1,
                    "Used item can stack: " + id);
            // Writes the used item out through NbtCompat and reads it back, so the remaining-use
            // count and the stack limit must both be stored with the item.
            ItemStack loaded = NbtCompat.parse(
                    h.getLevel().registryAccess(), NbtCompat.save(used, h.getLevel().registryAccess())).orElseThrow();
            h.assertTrue(loaded.getMaxStackSize() == 1
                            && UsesHelper.remaining(loaded) == UsesHelper.remaining(used),
                    "Usage state lost after save: " + id);
            // Consuming all of the fresh item's remaining uses at once produces the exhausted
            // state that restore repairs.
            ItemStack exhausted = UsesHelper.consume(fresh.copyWithCount(1), UsesHelper.remaining(fresh));
            ItemStack repaired = UsesHelper.restore(exhausted, fresh.copyWithCount(1));
            // After repair the item may stack to 64 again, but repairsOf must be above 0 so the
            // repair history stays on the item.
            h.assertTrue(repaired.getMaxStackSize() == 64 && UsesHelper.repairsOf(repaired) > 0,
                    "Unused repaired item cannot stack: " + id);
            // The repair history must make its components differ from a fresh item, so the two
            // never merge into one stack.
            h.assertFalse(ItemStack.isSameItemSameComponents(fresh, repaired),
                    "Repair history merged with fresh items");
        }
        h.succeed();
    }

    @GameTest(template = "empty", timeoutTicks = 500)
    public static void archiveTakesOneOriginalAndUsesOnlyThatOne(GameTestHelper h) {
        BlockPos pos = new BlockPos(2, 1, 2);
        h.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.ARCHIVE_TERMINAL).get());
        MachineBlockEntity archive = (MachineBlockEntity) h.getBlockEntity(pos);
        ItemStack originals = item("observation_log", 64);

        // A simulated insert of 64 reports a remainder of 63, meaning one would be taken, while
        // slot 0 stays empty.
        ItemStack simulated = archive.automationItems().insertItem(0, originals, true);
        h.assertTrue(simulated.getCount() == 63 && archive.items().getStackInSlot(0).isEmpty(),
                "Simulation consumed originals");
        ItemStack rest = archive.automationItems().insertItem(0, originals, false);
        // The remainder is a new stack: the caller's 64 stay untouched, and only one item lands in
        // slot 0.
        h.assertTrue(rest.getCount() == 63 && originals.getCount() == 64
                        && archive.items().getStackInSlot(0).getCount() == 1,
                "Insertion failed to split one original");
        // The slot already holds an original, so a second insert must return all 63.
        h.assertTrue(archive.automationItems().insertItem(0, rest, false).getCount() == 63,
                "Input accepted another original into the same slot");
        archive.items().insertItem(1, item("blank_data_card", 1), false);
        // Energy is topped up every tick, so the run cannot stall for lack of power.
        h.onEachTick(() -> archive.energy().setEnergy(archive.energy().getMaxEnergyStored()));
        // succeedWhen re-runs these checks each tick until they all pass or the 500-tick timeout
        // ends the test.
        h.succeedWhen(() -> {
            ItemStack output = archive.items().getStackInSlot(archive.type().outputSlot());
            h.assertTrue(output.is(item("data_card_observation_log", 1).getItem())
                    && output.getCount() == 1, "No copied data card");
            ItemStack active = archive.items().getStackInSlot(0);
            // The original starts with 16 uses, so one copy leaves it at 15. It must stay a single
            // unstackable item in slot 0.
            h.assertTrue(active.getCount() == 1 && active.getMaxStackSize() == 1
                            && UsesHelper.remaining(active) == 15,
                    "Used original lost or wrong uses");
            // The 63 originals left outside the machine must still be unused, with 16 uses and a
            // stack limit of 64.
            h.assertTrue(rest.getCount() == 63 && rest.getMaxStackSize() == 64
                            && UsesHelper.remaining(rest) == 16,
                    "Unused remainder changed");
        });
    }

    @GameTest(template = "empty")
    public static void menuShiftClickInsertsOnlyOneOriginalAndNormalMaterialsStillStack(
            GameTestHelper h) {
        BlockPos pos = new BlockPos(2, 1, 2);
        h.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.ARCHIVE_TERMINAL).get());
        MachineBlockEntity archive = (MachineBlockEntity) h.getBlockEntity(pos);
        // A mock player supplies the inventory the menu is built on. It is discarded in the
        // finally block even if an assertion throws.
        ServerPlayer player = h.makeMockServerPlayerInLevel();
        try {
            player.getInventory().setItem(9, item("quantum_data_fragment", 64));
            MachineMenu menu = new MachineMenu(1, player.getInventory(), archive);
            // The menu slot must report a limit of 1 for the original, matching the item handler's
            // one-original rule.
            h.assertTrue(menu.getSlot(0).getMaxStackSize(item("quantum_data_fragment", 64)) == 1,
                    "GUI slot accepts multiple originals");
            // Shift-clicks the menu slot at index itemSlots(). The checks below expect exactly one
            // fragment to leave player inventory slot 9.
            menu.quickMoveStack(player, archive.type().itemSlots());
            int total = 0;
            // Sums every input slot, so an original spread one per slot would push the total above
            // 1.
            for (int i = 0; i < archive.type().inputSlots(); i++) {
                total += archive.items().getStackInSlot(i).getCount();
            }
            h.assertTrue(total == 1 && player.getInventory().getItem(9).getCount() == 63,
                    "Shift-click scattered or lost originals");
            // Iron ingots carry no use state, so all 64 must fit in slot 1 with nothing returned.
            ItemStack rest = archive.items().insertItem(1, new ItemStack(Items.IRON_INGOT, 64), false);
            h.assertTrue(rest.isEmpty() && archive.items().getStackInSlot(1).getCount() == 64,
                    "Ordinary ingredients stopped stacking");
        } finally {
            player.discard();
        }
        h.succeed();
    }
}
