/*
 * Game tests that drive machine and device menus the way a player would. They check that a machine
 * stopped by a short input stack restarts once its output is taken and the stack is topped up, by
 * click or by shift-click. They also check that shift-merging fuel into a device menu reaches its
 * item handler and fires its change callback. Each test uses a mock server player. Tests with
 * machines keep every machine at full energy every tick, so power never decides the outcome.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.CatalystDeviceBlockEntity;
import io.github.zensavan.singulo.machine.CatalystDeviceMenu;
import io.github.zensavan.singulo.machine.DeviceMenu;
import io.github.zensavan.singulo.machine.GeneratorSlotsMenu;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineMenu;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.reactor.PenroseReactorMenu;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.wormhole.WormholeStabilizerMenu;

import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemStackHandler;

@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class MachineRefillGameTests {
    /**
     * Looks the item up in the item registry under this mod's namespace and builds a stack of the
     * given count.
     */
    private static ItemStack item(String id, int count) {
        return new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id(id)), count);
    }

    /**
     * Places the registered block for the type at a position relative to the test structure and
     * casts its block entity. This assumes that block always creates a MachineBlockEntity;
     * otherwise the cast throws.
     */
    private static MachineBlockEntity machine(
            final GameTestHelper h,
            final BlockPos pos,
            final MachineType type) {
        h.setBlock(pos, SinguloBlocks.MACHINES.get(type).get());
        return (MachineBlockEntity) h.getBlockEntity(pos);
    }

    /**
     * A left-button PICKUP click on the output slot lifts the whole stack onto the cursor. The
     * assertion checks that the cursor is loaded and the slot is empty. The stack is then moved
     * into the player's inventory and the cursor cleared, so later clicks start with an empty
     * hand.
     */
    private static void takeOutput(
            final GameTestHelper h,
            final MachineMenu menu,
            final MachineBlockEntity machine,
            final Player player) {
        menu.clicked(machine.type().outputSlot(), 0, ContainerInput.PICKUP, player);
        h.assertTrue(!menu.getCarried().isEmpty()
                        && machine.items().getStackInSlot(machine.type().outputSlot()).isEmpty(),
                "Could not take finished output");
        player.getInventory().add(menu.getCarried());
        menu.setCarried(ItemStack.EMPTY);
    }

    /**
     * Runs one refill scenario: shiftOnly picks a shift-click from the player's inventory;
     * otherwise a stack is placed on the cursor and clicked into the input slot.
     */
    private static void refillCompressor(final GameTestHelper h, final boolean shiftOnly) {
        final MachineBlockEntity machine = machine(h, new BlockPos(2, 1, 2), MachineType.COMPRESSOR);
        // Starts with 4 charcoal; the first wait expects 2 output and exactly 1 charcoal left,
        // with the machine idle.
        machine.items().setStackInSlot(0, new ItemStack(Items.CHARCOAL, 4));

        final ServerPlayer player = h.makeMockServerPlayerInLevel();
        final MachineMenu menu = new MachineMenu(1, player.getInventory(), machine);
        // Energy is refilled on every tick so only the item state can keep the compressor idle.
        h.onEachTick(() -> machine.energy().setEnergy(machine.energy().getMaxEnergyStored()));

        h.startSequence()
                .thenWaitUntil(() -> h.assertTrue(
                        machine.items().getStackInSlot(machine.type().outputSlot()).getCount() == 2
                                && machine.items().getStackInSlot(0).getCount() == 1
                                && machine.status() == MachineBlockEntity.Status.IDLE,
                        "First batch has not stopped with one charcoal left"))
                .thenExecute(() -> takeOutput(h, menu, machine, player))
                .thenIdle(3)
                .thenExecute(() -> {
                    // Shift path: the stack goes into player inventory slot 9. The quick-move
                    // index is itemSlots(), the first menu slot after the machine's own, which is
                    // expected to map to that inventory slot.
                    if (shiftOnly) {
                        player.getInventory().setItem(9, new ItemStack(Items.CHARCOAL, 2));
                        menu.quickMoveStack(player, machine.type().itemSlots());
                    } else {
                        // Click path: 2 charcoal on the cursor, left-clicked onto slot 0, which
                        // already holds 1.
                        menu.setCarried(new ItemStack(Items.CHARCOAL, 2));
                        menu.clicked(0, 0, ContainerInput.PICKUP, player);
                    }
                    // 1 existing + 2 added = 3. Any other count means the stack was swapped or
                    // rejected instead of merged.
                    h.assertTrue(machine.items().getStackInSlot(0).getCount() == 3,
                            "Refill did not merge into existing charcoal");
                })
                .thenWaitUntil(() -> h.assertTrue(
                        machine.items().getStackInSlot(machine.type().outputSlot()).getCount() == 2
                                && machine.items().getStackInSlot(0).isEmpty(),
                        "Compressor stayed idle after refilling existing material"))
                .thenExecute(player::discard)
                .thenSucceed();
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void compressorResumesAfterOutputTakenAndClickRefill(final GameTestHelper h) {
        refillCompressor(h, false);
    }

    @GameTest(template = "empty", timeoutTicks = 400)
    public static void compressorResumesAfterOutputTakenAndShiftRefill(final GameTestHelper h) {
        refillCompressor(h, true);
    }

    /**
     * Same refill check for two more machine types, run side by side and driven only by
     * shift-click.
     */
    @GameTest(template = "empty", timeoutTicks = 800)
    public static void kilnAndCatalyticReactorAlsoResumeAfterPartialStackRefill(
            final GameTestHelper h) {
        final MachineBlockEntity kiln = machine(h, new BlockPos(2, 1, 2), MachineType.KILN);
        final MachineBlockEntity reactor =
                machine(h, new BlockPos(5, 1, 2), MachineType.CATALYTIC_REACTOR);
        // The order here must match the menus list below; the take-output loop pairs them by
        // index.
        final List<MachineBlockEntity> machines = List.of(kiln, reactor);
        final ServerPlayer player = h.makeMockServerPlayerInLevel();
        // Each menu gets its own container id, though both share the one player inventory.
        final List<MachineMenu> menus = List.of(
                new MachineMenu(1, player.getInventory(), kiln),
                new MachineMenu(2, player.getInventory(), reactor));
        // First batches are expected to leave 1 of each input: 3 nihonium and 5 spent catalyst.
        kiln.items().setStackInSlot(0, item("nihonium", 3));
        reactor.items().setStackInSlot(0, item("spent_muon_catalyst", 5));
        h.onEachTick(() -> machines.forEach(m ->
                m.energy().setEnergy(m.energy().getMaxEnergyStored())));

        h.startSequence()
                .thenWaitUntil(() -> {
                    // A failed assertTrue throws, so the wait retries until both machines pass in
                    // the same tick.
                    for (final MachineBlockEntity m : machines) {
                        h.assertTrue(
                                !m.items().getStackInSlot(m.type().outputSlot()).isEmpty()
                                        && m.items().getStackInSlot(0).getCount() == 1
                                        && m.status() == MachineBlockEntity.Status.IDLE,
                                "First batch did not finish: " + m.type());
                    }
                })
                .thenExecute(() -> {
                    for (int i = 0; i < 2; i++) {
                        takeOutput(h, menus.get(i), machines.get(i), player);
                    }
                })
                .thenIdle(3)
                .thenExecute(() -> {
                    // Refills give 1 + 1 = 2 nihonium and 1 + 3 = 4 catalyst. Slot 9 is
                    // overwritten for the second machine, so each shift-click moves only its own
                    // item.
                    player.getInventory().setItem(9, item("nihonium", 1));
                    menus.get(0).quickMoveStack(player, kiln.type().itemSlots());
                    player.getInventory().setItem(9, item("spent_muon_catalyst", 3));
                    menus.get(1).quickMoveStack(player, reactor.type().itemSlots());
                })
                .thenWaitUntil(() -> {
                    for (final MachineBlockEntity m : machines) {
                        h.assertTrue(
                                !m.items().getStackInSlot(m.type().outputSlot()).isEmpty()
                                        && m.items().getStackInSlot(0).isEmpty(),
                                "Machine did not resume after refill: " + m.type());
                    }
                })
                .thenExecute(player::discard)
                .thenSucceed();
    }

    /**
     * Builds a bare handler of the given size, seeds 1 fuel in the target slot and 2 in player
     * slot 9, then shift-clicks from menu index size. That index is the first player slot after
     * the handler's slots.
     */
    private static void checkMenuMerge(
            final GameTestHelper h,
            final Player player,
            final String name,
            final int size,
            final int target,
            final ItemStack fuel,
            final Function<IItemHandler, AbstractContainerMenu> factory) {
        // Local handler that counts content-change callbacks, so the test can see whether the menu
        // wrote through the handler's notification path.
        class Inventory extends ItemStackHandler {
            int changes;

            Inventory() {
                super(size);
            }

            @Override
            protected void onContentsChanged(final int slot) {
                changes++;
            }
        }
        final Inventory inventory = new Inventory();
        // This call also increments changes, which is why the baseline is read later.
        inventory.setStackInSlot(target, fuel.copyWithCount(1));
        // The same player serves every check, so leftovers from the previous call are cleared
        // first.
        player.getInventory().clearContent();
        player.getInventory().setItem(9, fuel.copyWithCount(2));
        final AbstractContainerMenu menu = factory.apply(inventory);
        // Baseline taken after the menu is built, so any change during construction is not
        // credited to the shift-click.
        final int before = inventory.changes;
        menu.quickMoveStack(player, size);
        // 1 seeded + 2 moved = 3 only if the menu merged into the partial stack in the target
        // slot.
        h.assertTrue(inventory.getStackInSlot(target).getCount() == 3,
                "Fuel did not merge: " + name);
        h.assertTrue(inventory.changes > before,
                "GUI did not notify the inventory: " + name);
    }

    @GameTest(template = "empty")
    public static void otherDeviceMenusNotifyInventoryWhenShiftMergingFuel(final GameTestHelper h) {
        final ServerPlayer player = h.makeMockServerPlayerInLevel();
        // The finally block discards the mock player even when an assertion throws partway
        // through.
        try {
            // Menus receive an absolute world position, converted from the structure-relative one.
            final BlockPos pos = h.absolutePos(new BlockPos(2, 1, 2));
            checkMenuMerge(h, player, "generator", 2, 0, new ItemStack(Items.CHARCOAL),
                    inv -> new GeneratorSlotsMenu(
                            1, player.getInventory(), pos, 0, inv, SyncedInts.client(8)));
            checkMenuMerge(h, player, "catalyst device", 2, 1, item("compressed_block_2", 1),
                    inv -> new CatalystDeviceMenu(
                            1,
                            player.getInventory(),
                            pos,
                            CatalystDeviceBlockEntity.Kind.DEGENERATE_FURNACE,
                            inv,
                            SyncedInts.client(9)));
            checkMenuMerge(h, player, "wormhole mouth", 1, 0, item("exotic_matter", 1),
                    inv -> new DeviceMenu(
                            1,
                            player.getInventory(),
                            DeviceMenu.Kind.WORMHOLE_MOUTH,
                            pos,
                            inv,
                            SyncedInts.client(12),
                            null));
            checkMenuMerge(h, player, "reactor", 9, 1, new ItemStack(Items.COBBLESTONE),
                    inv -> new PenroseReactorMenu(
                            1, player.getInventory(), pos, inv, SyncedInts.client(15), null));
            checkMenuMerge(h, player, "wormhole stabilizer", 4, 2, item("exotic_matter", 1),
                    inv -> new WormholeStabilizerMenu(
                            1, player.getInventory(), pos, inv, SyncedInts.client(4), null));
        } finally {
            player.discard();
        }
        // Reached only if all five merge checks passed without throwing.
        h.succeed();
    }
}
