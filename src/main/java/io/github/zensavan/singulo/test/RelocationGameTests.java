/*
 * Drives the relocation wrench through its item callbacks in a live test level with mock server
 * players, then checks blocks, block entities, inventories and dropped item entities. Most tests
 * follow one pattern: place blocks at structure-relative positions, give a player the wrench in
 * the main hand, set the sneak flag, call onItemUseFirst with a hit built by context, then find
 * the packed item in the player's inventory and place it with BlockItem.place at a second
 * position. The helper takes relative positions, but each use context needs level coordinates, so
 * absolutePos is applied wherever a context is built. Every mock player is discarded in a finally
 * block so a failed assertion does not leave it in the level.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.item.RelocationWrenchItem;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloFluids;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.storage.TagValueInput;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * Real-level relocation round trip: a packed device must lose its block,
 * arrive as one packed item carrying its state, and restore inventory,
 * energy, fluids and side settings on placement. Packing requires sneaking.
 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class RelocationGameTests {
    /**
     * Builds a main-hand use context that hits the top face at the block's center. pos must
     * already be absolute because the hit result is read against the level, not the test
     * structure. The last false marks the hit as not inside the block.
     */
    private static UseOnContext context(Player player, BlockPos pos) {
        return new UseOnContext(player, InteractionHand.MAIN_HAND, new net.minecraft.world.phys.BlockHitResult(
                net.minecraft.world.phys.Vec3.atCenterOf(pos), net.minecraft.core.Direction.UP, pos, false));
    }

    /** End to end in one place: a machine with filled slots, energy, fluid,
     *  side config, and another player with it open gets packed and restored
     *  elsewhere. */
    @GameTest(template = "empty")
    public static void wrenchPreservesContentsFluidsEnergyAndSidesOnPlacement(GameTestHelper h) {
        // Source and target sit three blocks apart on x, so the restored machine is a separate
        // block entity, not the original one reused.
        BlockPos a = new BlockPos(2, 1, 2);
        BlockPos b = new BlockPos(5, 1, 2);
        h.setBlock(a, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        MachineBlockEntity original = h.getBlockEntity(a);
        original.items().setStackInSlot(0, new ItemStack(Items.COAL, 13));
        // The output slot comes from the machine type, so the check at the restore step uses the
        // right index whatever layout the kiln has.
        original.items().setStackInSlot(original.type().outputSlot(), new ItemStack(Items.IRON_INGOT, 7));
        // simulate is false, so the 1234 units are really stored and can be compared exactly after
        // placement.
        original.energy().receiveEnergy(1234, false);
        // 750 mB of the oxygen source fluid go through the automation handler with EXECUTE, and
        // the restored machine must report the same amount in tank 0.
        original.automationFluids().fill(new net.neoforged.neoforge.fluids.FluidStack(
                        SinguloFluids.ALL.get("oxygen").source().get(), 750),
                net.neoforged.neoforge.fluids.capability.IFluidHandler.FluidAction.EXECUTE);
        original.setSide(0, io.github.zensavan.singulo.machine.SideConfig.Face.TOP, 0, false);
        original.setEjectEnabled(0, true);
        // Snapshot of the packed side value, taken after the side and eject changes so the
        // restored machine must match this exact int, not a default.
        int sides = original.itemSides().packed();
        var player = h.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Another character with the machine's GUI open: packing must close it.
        var viewer = h.makeMockServerPlayerInLevel();
        // The viewer stands at the machine's center, and its menu is assigned directly with
        // container id 1 instead of being opened through a block click.
        viewer.setPos(net.minecraft.world.phys.Vec3.atCenterOf(h.absolutePos(a)));
        viewer.containerMenu = new io.github.zensavan.singulo.machine.MachineMenu(
                1, viewer.getInventory(), original);
        try {
            ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
            player.setShiftKeyDown(true);
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(a)));
            h.assertTrue(h.getBlockState(a).isAir(), "Machine remained after packing");
            // After packing, the viewer's open menu must have been swapped back to its own
            // inventory menu.
            h.assertTrue(viewer.containerMenu == viewer.inventoryMenu,
                    "Other player's stale machine menu stayed open");

            // The whole inventory is scanned, and the last matching slot wins. getItem returns the
            // slot's stack itself, so placing it later uses up the stack in the inventory.
            ItemStack packed = ItemStack.EMPTY;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                var candidate = player.getInventory().getItem(i);
                if (candidate.is(SinguloBlocks.MACHINES.get(MachineType.KILN).get().asItem()))
                    packed = candidate;
            }
            h.assertFalse(packed.isEmpty(), "No packed machine delivered");
            h.assertTrue(packed.getMaxStackSize() == 1, "Packed devices must not stack");
            // Packing must not also drop loose inventory stacks, which would
            // duplicate what the packed machine keeps.
            h.assertTrue(h.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                            new net.minecraft.world.phys.AABB(h.absolutePos(a)).inflate(1.0)).isEmpty(),
                    "Packing also dropped loose contents");

            // Sneak is cleared before placing, so the placement runs as a plain click with the
            // packed item in hand.
            player.setShiftKeyDown(false);
            player.setItemInHand(InteractionHand.MAIN_HAND, packed);
            ((BlockItem) packed.getItem()).place(new BlockPlaceContext(context(player, h.absolutePos(b))));
            // A null here means placement failed at b, which the next assertion reports before any
            // field is read.
            MachineBlockEntity restored = h.getBlockEntity(b);
            h.assertTrue(restored != null, "Packed machine could not be placed");
            // Only counts are compared here: 13 in slot 0 and 7 in the output slot.
            h.assertTrue(restored.items().getStackInSlot(0).getCount() == 13
                            && restored.items().getStackInSlot(restored.type().outputSlot()).getCount() == 7,
                    "Inventory not preserved");
            h.assertTrue(restored.energy().getEnergyStored() == 1234, "Energy not preserved");
            h.assertTrue(restored.automationFluids().getFluidInTank(0).getAmount() == 750,
                    "Fluid not preserved");
            h.assertTrue(restored.itemSides().packed() == sides, "Side settings not preserved");
        } finally {
            // Both mock players are removed even if an assertion above threw.
            player.discard();
            viewer.discard();
        }
        h.succeed();
    }

    /** Without sneaking the wrench packs nothing, and it never packs
     *  unrelated inventories. */
    @GameTest(template = "empty")
    public static void wrenchRequiresSneakingAndIgnoresOtherInventories(GameTestHelper h) {
        BlockPos a = new BlockPos(2, 1, 2);
        BlockPos chest = new BlockPos(4, 1, 2);
        h.setBlock(a, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        h.setBlock(chest, net.minecraft.world.level.block.Blocks.CHEST);
        var player = h.makeMockServerPlayerInLevel();
        try {
            ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wrench);

            // The sneak flag is still at its default, so this click must leave the kiln's block
            // entity in place at a.
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(a)));
            h.assertTrue(h.getBlockEntity(a) != null, "Ordinary click packed a device");

            // Now sneaking, the wrench is aimed at a vanilla chest, which must keep its block
            // entity.
            player.setShiftKeyDown(true);
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(chest)));
            h.assertTrue(h.getBlockEntity(chest) != null, "Wrench packed an unrelated inventory");
        } finally {
            player.discard();
        }
        h.succeed();
    }

    /** Generator and catalyst devices keep their saved state unchanged
     *  across a relocation. */
    @GameTest(template = "empty")
    public static void wrenchRetainsGeneratorAndCatalystDeviceState(GameTestHelper h) {
        // Thirteen device blocks go through the same pack-and-place round trip one after another,
        // all at the same two positions.
        java.util.List<net.neoforged.neoforge.registries.DeferredBlock<? extends io.github.zensavan.singulo.machine.AbstractMachineBlock>> blocks = java.util.List.of(
                io.github.zensavan.singulo.registry.SinguloBlocks.THERMOELECTRIC_GENERATOR,
                io.github.zensavan.singulo.registry.SinguloBlocks.SMES_CELL,
                io.github.zensavan.singulo.registry.SinguloBlocks.SMES_MODULE,
                io.github.zensavan.singulo.registry.SinguloBlocks.CRYOGENIC_TURBINE,
                io.github.zensavan.singulo.registry.SinguloBlocks.HYDROGEN_FUEL_CELL,
                io.github.zensavan.singulo.registry.SinguloBlocks.MUON_FUSION_REACTOR,
                io.github.zensavan.singulo.registry.SinguloBlocks.COSMIC_MUON_COLLECTOR,
                io.github.zensavan.singulo.registry.SinguloBlocks.QUANTUM_HEAT_ENGINE,
                io.github.zensavan.singulo.registry.SinguloBlocks.INERTIAL_STABILIZER,
                io.github.zensavan.singulo.registry.SinguloBlocks.PROBE_STATION,
                io.github.zensavan.singulo.registry.SinguloBlocks.DEGENERATE_FURNACE_CONTROLLER,
                io.github.zensavan.singulo.registry.SinguloBlocks.SHIELD_TOWER_CORE,
                io.github.zensavan.singulo.registry.SinguloBlocks.TIPLER_CORE);
        BlockPos a = new BlockPos(2, 1, 2);
        BlockPos b = new BlockPos(5, 1, 2);
        var player = h.makeMockServerPlayerInLevel();
        try {
            for (var entry : blocks) {
                // Clearing the inventory keeps the previous device's leftovers from matching the
                // scan below.
                player.getInventory().clearContent();
                h.setBlock(a, entry.get());
                var be = h.getBlockEntity(a);
                // The tag is edited only when it already has an "energy" key, so devices without
                // that key keep their default state.
                var tag = be.saveCustomOnly(h.getLevel().registryAccess());
                // Give devices with an energy buffer a nonzero amount so a lost
                // buffer shows up in the comparison.
                if (tag.contains("energy")) tag.putInt("energy", 1234);
                // Loading the edited tag and saving again makes expected the state as the block
                // entity itself writes it, not the hand-edited tag.
                be.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, h.getLevel().registryAccess(), tag));
                var expected = be.saveCustomOnly(h.getLevel().registryAccess());

                // A fresh wrench each round keeps state carried on the wrench from the previous
                // device out of this one.
                ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
                player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
                player.setShiftKeyDown(true);
                wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(a)));

                ItemStack packed = ItemStack.EMPTY;
                for (int n = 0; n < player.getInventory().getContainerSize(); n++) {
                    var stack = player.getInventory().getItem(n);
                    if (stack.is(entry.get().asItem())) packed = stack;
                }
                // The message names the device's registry id, so a failure shows which of the
                // thirteen devices could not be packed.
                h.assertFalse(packed.isEmpty(), "Device not supported: " + entry.getId());

                player.setShiftKeyDown(false);
                player.setItemInHand(InteractionHand.MAIN_HAND, packed);
                ((BlockItem) packed.getItem()).place(new BlockPlaceContext(context(player, h.absolutePos(b))));
                var after = h.getBlockEntity(b);
                // The whole custom tag must be equal, so any field lost or changed by packing
                // fails the check.
                h.assertTrue(after != null && expected.equals(after.saveCustomOnly(h.getLevel().registryAccess())),
                        "Device state changed on relocation: " + entry.getId());

                // Let the next iteration place at the same spot again.
                h.getLevel().removeBlockEntity(h.absolutePos(b));
                h.setBlock(b, net.minecraft.world.level.block.Blocks.AIR);
            }
        } finally {
            player.discard();
        }
        h.succeed();
    }

    /** With a full inventory exactly one packed device drops near the
     *  player, never loose contents. */
    @GameTest(template = "empty")
    public static void wrenchDropsOnePackedDeviceWhenInventoryIsFull(GameTestHelper h) {
        BlockPos pos = new BlockPos(2, 1, 2);
        h.setBlock(pos, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        var machine = (MachineBlockEntity) h.getBlockEntity(pos);
        machine.items().setStackInSlot(0, new ItemStack(Items.COAL, 13));
        var player = h.makeMockServerPlayerInLevel();
        try {
            // The player stands on the machine's spot so anything dropped near them lands within
            // the 3-block search box below.
            player.setPos(net.minecraft.world.phys.Vec3.atCenterOf(h.absolutePos(pos)));
            // Filling the 36 main slots with full dirt stacks leaves no room. setItemInHand then
            // puts the wrench into the selected hotbar slot, so the inventory is still full when
            // packing.
            for (int n = 0; n < 36; n++) {
                player.getInventory().setItem(n, new ItemStack(Items.DIRT, 64));
            }
            ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
            player.setShiftKeyDown(true);
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(pos)));
            // A box 3 blocks wider on each side catches both a dropped packed item and any loose
            // contents.
            var drops = h.getLevel().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                    new net.minecraft.world.phys.AABB(h.absolutePos(pos)).inflate(3.0));
            // Exactly one entity is accepted, and it must be the kiln item carrying
            // BLOCK_ENTITY_DATA, so the coal travels inside the item and not as a separate drop.
            h.assertTrue(drops.size() == 1
                            && drops.getFirst().getItem().is(
                                    SinguloBlocks.MACHINES.get(MachineType.KILN).get().asItem())
                            && drops.getFirst().getItem().has(net.minecraft.core.component.DataComponents.BLOCK_ENTITY_DATA),
                    "Full inventory lost contents or produced extra loose drops: "
                            + drops.stream().map(e -> e.getItem().toString()).toList());
        } finally {
            player.discard();
        }
        h.succeed();
    }

    /** Packing an active anchor releases its tickets and owner quota; the
     *  placed anchor starts again at its new position. */
    @GameTest(template = "empty", timeoutTicks = 60)
    public static void relocatingAnchorReleasesOldTicketsAndRestartsAtNewPosition(GameTestHelper h) {
        BlockPos a = new BlockPos(2, 1, 2);
        BlockPos b = new BlockPos(5, 1, 2);
        h.setBlock(a, SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get());
        // The cast lets the test call anchor-only methods such as setOwner and loadedRadius.
        var original = (io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity) h.getBlockEntity(a);
        // A random owner means activeCount(owner) counts only this test's anchor.
        java.util.UUID owner = java.util.UUID.randomUUID();
        original.setOwner(owner);
        // Full energy and a catalyst are set up so the anchor can start by tick 10.
        original.energy().setEnergy(original.energy().getMaxEnergyStored());
        original.catalystSlot().insertItem(0, new ItemStack(net.minecraft.core.registries.BuiltInRegistries.ITEM
                .getValue(io.github.zensavan.singulo.Singulo.id("muon_catalyst"))), false);
        // At tick 10 the anchor must be running, which the assertions here read as loadedRadius of
        // 0 or more. After packing it must read -1 and the owner count must be 0.
        h.runAtTickTime(10L, () -> {
            h.assertTrue(original.loadedRadius() >= 0, "Anchor did not start before packing");
            var player = h.makeMockServerPlayerInLevel();
            try {
                ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
                player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
                player.setShiftKeyDown(true);
                wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(a)));
                h.assertTrue(original.loadedRadius() == -1
                                && io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity
                                .activeCount(owner) == 0,
                        "Old anchor retained ticket radius or owner quota");

                ItemStack packed = ItemStack.EMPTY;
                // Only the 36 main inventory slots are scanned for the packed anchor.
                for (int n = 0; n < 36; n++) {
                    if (player.getInventory().getItem(n).is(
                            SinguloBlocks.WORLDLINE_ANCHOR_SMALL.get().asItem())) {
                        packed = player.getInventory().getItem(n);
                    }
                }
                h.assertFalse(packed.isEmpty(), "Anchor was not packed");
                player.setShiftKeyDown(false);
                player.setItemInHand(InteractionHand.MAIN_HAND, packed);
                ((BlockItem) packed.getItem()).place(new BlockPlaceContext(context(player, h.absolutePos(b))));
                var restored = (io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity)
                        h.getBlockEntity(b);
                // The catalyst must travel in the packed item. If it did not, the restored anchor
                // could not start again.
                h.assertTrue(restored != null && !restored.catalystSlot().getStackInSlot(0).isEmpty(),
                        "Anchor lost its catalyst");
            } finally {
                player.discard();
            }
        });
        // Twenty ticks after placement, the restored anchor at b must have a radius of 0 or more
        // again, which shows it set up tickets at its new position.
        h.runAtTickTime(30L, () -> {
            var restored = (io.github.zensavan.singulo.machine.WorldlineAnchorBlockEntity)
                    h.getBlockEntity(b);
            h.assertTrue(restored.loadedRadius() >= 0,
                    "Relocated anchor did not create new position tickets");
            // The relocation step is run directly on the restored anchor before the test succeeds,
            // not by packing it with a player.
            restored.prepareForRelocation();
            h.succeed();
        });
    }

    /** Cable mode removes single cables or, when sneaking, the connected run
     *  of one cable kind. */
    @GameTest(template = "empty")
    public static void wrenchCableModeTakesBackCables(GameTestHelper h) {
        var copper = (io.github.zensavan.singulo.cable.CableBlock) SinguloBlocks.COPPER_WIRE.get();
        // Five copper wires in a row at z=2 form one connected run of x=1 to x=5.
        for (int x = 1; x <= 5; x++) h.setBlock(new BlockPos(x, 1, 2), copper);
        // A different cable kind next to the run must survive.
        h.setBlock(new BlockPos(6, 1, 2), SinguloBlocks.SUPERCONDUCTING_CABLE.get());
        // This lone copper wire is two blocks away from the run, so it is not part of it and is
        // the target for single removal.
        h.setBlock(new BlockPos(1, 1, 4), copper);

        var player = h.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        try {
            ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wrench);
            // Sneak-use switches the mode.
            player.setShiftKeyDown(true);
            // use, not onItemUseFirst, switches the mode. The mode read back must be 1 for cable
            // removal.
            wrench.getItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(io.github.zensavan.singulo.item.RelocationWrenchItem.mode(wrench) == 1,
                    "Mode did not switch to cable removal");
            // A destroy speed of 1000 or more is the test's threshold for instant breaking of
            // cables in cable mode.
            h.assertTrue(wrench.getDestroySpeed(copper.defaultBlockState()) >= 1000F,
                    "Cable mode does not break cables instantly");

            // Without sneaking a single cable is removed.
            player.setShiftKeyDown(false);
            // Without sneaking, only the clicked lone wire at (1,1,4) goes.
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(new BlockPos(1, 1, 4))));
            h.assertTrue(h.getBlockState(new BlockPos(1, 1, 4)).isAir(), "Single cable not removed");

            // Sneaking removes the whole connected run of the same cable kind.
            player.setShiftKeyDown(true);
            // Clicking the middle wire at x=3 while sneaking must clear all five wires from x=1 to
            // x=5 but stop at the superconducting cable at x=6.
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(new BlockPos(3, 1, 2))));
            for (int x = 1; x <= 5; x++) {
                h.assertTrue(h.getBlockState(new BlockPos(x, 1, 2)).isAir(),
                        "Connected copper wire left at x=" + x);
            }
            h.assertTrue(h.getBlockState(new BlockPos(6, 1, 2))
                            .is(SinguloBlocks.SUPERCONDUCTING_CABLE.get()),
                    "Other cable kind was removed");

            // The expected 6 is the lone wire plus the five in the run, summed across every
            // inventory slot.
            int got = 0;
            for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
                var st = player.getInventory().getItem(i);
                if (st.is(copper.asItem())) got += st.getCount();
            }
            h.assertTrue(got == 6, "Expected 6 copper wires back, got " + got);

            // Back to relocation mode, which leaves cables in place.
            wrench.getItem().use(h.getLevel(), player, InteractionHand.MAIN_HAND);
            h.assertTrue(io.github.zensavan.singulo.item.RelocationWrenchItem.mode(wrench) == 0,
                    "Mode did not switch back");
            // In relocation mode a sneaking click on a cable must leave it standing.
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(new BlockPos(6, 1, 2))));
            h.assertFalse(h.getBlockState(new BlockPos(6, 1, 2)).isAir(),
                    "Relocation mode removed a cable");
        } finally {
            player.discard();
        }
        h.succeed();
    }

    /** Both wrench modes fire break events: a canceled break keeps that block
     *  in place and returns no item for it. */
    @GameTest(template = "empty")
    public static void wrenchRespectsCanceledBreaksForEachBlock(GameTestHelper h) {
        BlockPos machine = new BlockPos(2, 1, 2);
        h.setBlock(machine, SinguloBlocks.MACHINES.get(MachineType.KILN).get());
        var kiln = (MachineBlockEntity) h.getBlockEntity(machine);
        kiln.items().setStackInSlot(0, new ItemStack(Items.COAL, 13));
        for (int x = 1; x <= 3; x++) {
            h.setBlock(new BlockPos(x, 1, 4), SinguloBlocks.COPPER_WIRE.get());
        }

        var player = h.makeMockServerPlayerInLevel();
        player.setGameMode(GameType.SURVIVAL);
        // Break events are canceled only for this player and only at the kiln and the middle wire
        // at (2,1,4). Positions are compared in level coordinates because the event reports
        // absolute positions.
        Consumer<net.neoforged.neoforge.event.level.block.BreakBlockEvent> protect = event -> {
            if (event.getPlayer() == player
                    && (event.getPos().equals(h.absolutePos(machine))
                    || event.getPos().equals(h.absolutePos(new BlockPos(2, 1, 4))))) {
                event.setCanceled(true);
            }
        };
        // The listener is added to the NeoForge bus for this test only and taken off in the
        // finally block, so it cannot cancel breaks in other tests.
        NeoForge.EVENT_BUS.addListener(protect);
        try {
            ItemStack wrench = new ItemStack(SinguloItems.RELOCATION_WRENCH.get());
            player.setItemInHand(InteractionHand.MAIN_HAND, wrench);

            // Packing a sneaked machine whose break was canceled.
            player.setShiftKeyDown(true);
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(machine)));
            // The very same block entity must still be at the kiln's spot with its 13 coal, so a
            // canceled break packs nothing.
            h.assertTrue(h.getLevel().getBlockEntity(h.absolutePos(machine)) == kiln
                            && kiln.items().getStackInSlot(0).getCount() == 13,
                    "Canceled machine break was packed anyway");

            // Removing a connected run with one canceled middle segment.
            RelocationWrenchItem.setMode(wrench, 1);
            // The click at x=1 must remove x=1 and x=3 and keep x=2. The wire at x=3 touches x=1
            // only through the protected x=2, yet it must still be removed.
            wrench.getItem().onItemUseFirst(wrench, context(player, h.absolutePos(new BlockPos(1, 1, 4))));
            h.assertTrue(h.getBlockState(new BlockPos(2, 1, 4)).is(SinguloBlocks.COPPER_WIRE.get()),
                    "Bulk removal bypassed a canceled cable break");
            h.assertTrue(h.getBlockState(new BlockPos(1, 1, 4)).isAir()
                            && h.getBlockState(new BlockPos(3, 1, 4)).isAir(),
                    "Unprotected cables were not removed");
            // Exactly 2 wires must come back, one each for x=1 and x=3, and none for the canceled
            // x=2.
            h.assertTrue(player.getInventory().countItem(SinguloBlocks.COPPER_WIRE.get().asItem()) == 2,
                    "Canceled removal returned extra cable items");
        } finally {
            // Unregistering in finally takes the cancel listener off the bus even when an
            // assertion fails.
            NeoForge.EVENT_BUS.unregister(protect);
            player.discard();
        }
        h.succeed();
    }
}
