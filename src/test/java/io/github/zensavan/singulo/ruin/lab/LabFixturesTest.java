/*
 * Exercises the lab blocks in the overworld started by Launcher.startForTests. Each test claims
 * its own area from corner(), places blocks with setBlockAndUpdate, and works them through
 * block-state calls or static helpers. Time moves on only through tick(). The static counter
 * behind corner() is the only state the tests share. player() builds a player standing in the
 * middle of a block, and the tests that add one discard it at the end.
 */
package io.github.zensavan.singulo.ruin.lab;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import com.mojang.authlib.GameProfile;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.minecraft.world.level.levelgen.structure.BoundingBox;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

/** The lab's fixtures in the loaded mod: sky panels, the reactor console, doors, vending and coffee. */
class LabFixturesTest {
    /**
     * Counts the corners handed out so far; it is raised before use, so the first corner uses 1.
     */
    private static int next;

    /** A fresh corner of the overworld for each test. */
    private static synchronized BlockPos corner() {
        // Each call moves 64 blocks further west along z = 3000 at y = 10. For example, the first
        // call gives x = -3064 and the second gives -3128. synchronized keeps the count unique if
        // tests call this at the same time.
        return new BlockPos(-3000 - 64 * ++next, 10, 3000);
    }

    /**
     * Runs whole server ticks by hand, posting NeoForge's Pre and Post server tick events around
     * each tickServer call. The posts let handlers subscribed to those events run in the same
     * order as on a live server.
     */
    private static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    private static ServerPlayer player(ServerLevel level, BlockPos at) {
        // A random UUID gives each created player its own identity, even though they all share the
        // name "lab".
        ServerPlayer player = new ServerPlayer(level.getServer(), level, new GameProfile(UUID.randomUUID(), "lab"));
        // Adding 0.5 to x and z centres the player on the block rather than its corner.
        player.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
        level.addFreshEntity(player);
        return player;
    }

    /** A lit panel casts full sunlight down the open column below it; an unlit one casts none. */
    @Test
    void litPanelLightsTheColumnBelow() {
        ServerLevel level = Launcher.startForTests();
        // The lit panel sits 20 blocks up so that there is an open column below it. The dark panel
        // is 40 blocks east, in a separate column.
        BlockPos lit = corner().above(20);
        BlockPos dark = lit.east(40);
        // Only this panel sets LIT; the other keeps the default state, which the test treats as
        // unlit.
        level.setBlockAndUpdate(lit, SinguloBlocks.RAYLEIGH_PANEL.get().defaultBlockState().setValue(RayleighPanelBlock.LIT, true));
        level.setBlockAndUpdate(dark, SinguloBlocks.RAYLEIGH_PANEL.get().defaultBlockState());

        assertTrue(RayleighSky.sunlit(level, lit.below(3)));
        assertEquals(0, RayleighSky.light(level, dark.below(3)));
    }

    /**
     * The console's startup powers the facility: lamps and panels come on, the emergency light
     * goes out, the bulkhead and the vending machine work; a lamp outside the facility stays dark.
     */
    @Test
    void reactorConsolePowersTheLab() {
        ServerLevel level = Launcher.startForTests();
        // The corner is also the console's own position, and every other fixture below is an
        // offset from it.
        BlockPos o = corner();
        BlockPos console = o;
        BlockPos lamp = o.offset(2, 2, 0);
        BlockPos alarm = o.offset(3, 2, 0);
        BlockPos door = o.offset(4, 0, 0);
        BlockPos panel = o.offset(1, 3, 1);
        BlockPos vending = o.offset(0, 0, 3);
        BlockPos outside = o.offset(7, 0, 7);
        level.setBlockAndUpdate(console, SinguloBlocks.REACTOR_CONSOLE.get().defaultBlockState());
        level.setBlockAndUpdate(lamp, SinguloBlocks.FACILITY_LIGHT.get().defaultBlockState());
        level.setBlockAndUpdate(alarm, SinguloBlocks.EMERGENCY_LIGHT.get().defaultBlockState());
        level.setBlockAndUpdate(door, SinguloBlocks.BULKHEAD.get().defaultBlockState());
        level.setBlockAndUpdate(panel, SinguloBlocks.LAB_RAYLEIGH_PANEL.get().defaultBlockState());
        // The machine starts unpowered so that the later assertion proves the startup switched it
        // on. The lower and upper halves are placed as two separate blocks.
        BlockState lower = SinguloBlocks.VENDING_MACHINE.get().defaultBlockState().setValue(VendingMachineBlock.POWERED, false);
        level.setBlockAndUpdate(vending, lower);
        level.setBlockAndUpdate(vending.above(), lower.setValue(VendingMachineBlock.HALF, DoubleBlockHalf.UPPER));
        level.setBlockAndUpdate(outside, SinguloBlocks.FACILITY_LIGHT.get().defaultBlockState());
        ReactorConsoleBlockEntity be = (ReactorConsoleBlockEntity) level.getBlockEntity(console);
        // The box spans o-1 to o+5 on each axis, which holds every fixture from offsets (0,0,0) to
        // (4,3,3). The lamp at (7,0,7) lies past 5 on x and z, so it is outside the facility.
        be.setFacility(BoundingBox.fromCorners(o.offset(-1, -1, -1), o.offset(5, 4, 5)));
        // This is the precondition: the emergency light is shining before startup, so the later 0
        // is a real change.
        assertTrue(level.getBlockState(alarm).getLightEmission() > 0);

        be.start(level, null);
        // Running one tick past STARTUP ensures that the startup has finished before the checks.
        tick(level, ReactorConsoleBlockEntity.STARTUP + 1);

        assertTrue(be.powered());
        assertTrue(level.getBlockState(console).getValue(ReactorConsoleBlock.POWERED));
        assertEquals(15, level.getBlockState(lamp).getLightEmission());
        assertEquals(0, level.getBlockState(alarm).getLightEmission());
        assertTrue(level.getBlockState(door).getValue(BulkheadBlock.OPEN));
        // The open bulkhead must also lose its collision, not just report OPEN.
        assertTrue(level.getBlockState(door).getCollisionShape(level, door).isEmpty());
        assertTrue(level.getBlockState(panel).getValue(RayleighPanelBlock.LIT));
        assertTrue(level.getBlockState(vending).getValue(VendingMachineBlock.POWERED)
                && level.getBlockState(vending.above()).getValue(VendingMachineBlock.POWERED));
        // The outside lamp is read through the POWERED property declared on LabPoweredBlock.
        assertFalse(level.getBlockState(outside).getValue(LabPoweredBlock.POWERED));
    }

    private static void placeDoor(ServerLevel level, BlockPos at) {
        // Both halves face north, and the upper one is the same state with HALF set to UPPER,
        // placed directly above.
        BlockState state = SinguloBlocks.LAB_DOOR.get().defaultBlockState().setValue(SlidingDoorBlock.FACING, Direction.NORTH);
        level.setBlockAndUpdate(at, state);
        level.setBlockAndUpdate(at.above(), state.setValue(SlidingDoorBlock.HALF, DoubleBlockHalf.UPPER));
    }

    /** A click opens both halves of a sliding door, and with nobody in the doorway it shuts again. */
    @Test
    void slidingDoorOpensAndCloses() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = corner();
        placeDoor(level, at);
        ServerPlayer player = player(level, at.north(3));

        // The click is on the upper half's north face; the test expects both halves to open from
        // it.
        level.getBlockState(at.above()).useWithoutItem(level, player,
                new BlockHitResult(Vec3.atCenterOf(at.above()), Direction.NORTH, at.above(), false));
        assertTrue(level.getBlockState(at).getValue(SlidingDoorBlock.OPEN)
                && level.getBlockState(at.above()).getValue(SlidingDoorBlock.OPEN));

        // The player stands 3 blocks north, outside the doorway, so after CLOSE_DELAY plus 5 spare
        // ticks both halves must have shut.
        tick(level, SlidingDoorBlock.CLOSE_DELAY + 5);
        assertFalse(level.getBlockState(at).getValue(SlidingDoorBlock.OPEN)
                || level.getBlockState(at.above()).getValue(SlidingDoorBlock.OPEN));
        player.discard();
    }

    /** Breaking one half of a two-block fixture takes the other half with it. */
    @Test
    void brokenUpperHalfTakesTheLowerOne() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = corner();
        placeDoor(level, at);

        // Only the upper half is destroyed, with drops off; the lower half must follow on its own.
        level.destroyBlock(at.above(), false);

        assertTrue(level.getBlockState(at).isAir());
    }

    /**
     * Builds a hit on the block's north face (the face at the block's minimum z) at half height,
     * with dx setting how far along x the click lands. For a player to the north looking south, a
     * larger dx lies further to their left, so 0.9 hits the left column.
     */
    private static BlockHitResult front(BlockPos pos, double dx) {
        return new BlockHitResult(new Vec3(pos.getX() + dx, pos.getY() + 0.5, pos.getZ()), Direction.NORTH, pos, false);
    }

    /** On facility power the vending machine sells soda for one emerald from its left column. */
    @Test
    void vendingMachineSellsADrinkForEmeralds() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = corner();
        BlockState lower = SinguloBlocks.VENDING_MACHINE.get().defaultBlockState()
                .setValue(VendingMachineBlock.FACING, Direction.NORTH).setValue(VendingMachineBlock.POWERED, false);
        level.setBlockAndUpdate(at, lower);
        level.setBlockAndUpdate(at.above(), lower.setValue(VendingMachineBlock.HALF, DoubleBlockHalf.UPPER));
        ServerPlayer player = player(level, at.north(2));
        ItemStack emeralds = new ItemStack(Items.EMERALD, 3);

        // Without facility power, buy returns null and the emerald stack keeps all 3.
        assertNull(VendingMachineBlock.buy(level.getBlockState(at), level, at, player, emeralds, front(at, 0.9)));
        assertEquals(3, emeralds.getCount());

        // The box covers just the machine's two blocks (y and y+1 at one x and z), so restoring
        // power there powers the machine.
        LabPower.restore(level, new BoundingBox(at.getX(), at.getY(), at.getZ(), at.getX(), at.getY() + 1, at.getZ()));
        // The same emerald stack is passed in, and buy takes the price from it.
        ItemStack soda = VendingMachineBlock.buy(level.getBlockState(at), level, at, player, emeralds, front(at, 0.9));

        assertNotNull(soda);
        assertTrue(soda.is(BuiltInRegistries.ITEM.getValue(Singulo.id("canned_soda"))));
        assertEquals(2, emeralds.getCount());
        player.discard();
    }

    /** A bean starts a brew that fills the pot; a bottle then draws one cup of coffee, none before. */
    @Test
    void coffeeMakerBrewsThreeCups() {
        ServerLevel level = Launcher.startForTests();
        BlockPos at = corner();
        // The maker is placed in its default state, which the test treats as idle and empty.
        level.setBlockAndUpdate(at, SinguloBlocks.COFFEE_MAKER.get().defaultBlockState());
        ServerPlayer player = player(level, at.north(2));
        BlockHitResult hit = new BlockHitResult(Vec3.atCenterOf(at), Direction.NORTH, at, false);
        ItemStack bottles = new ItemStack(Items.GLASS_BOTTLE, 4);

        // A bottle before any brew does nothing, and the stack stays at 4.
        level.getBlockState(at).useItemOn(bottles, level, player, InteractionHand.MAIN_HAND, hit);
        assertEquals(4, bottles.getCount());

        ItemStack beans = new ItemStack(Items.COCOA_BEANS, 2);
        // Using the beans on the maker sets BREWING.
        level.getBlockState(at).useItemOn(beans, level, player, InteractionHand.MAIN_HAND, hit);
        assertTrue(level.getBlockState(at).getValue(CoffeeMakerBlock.BREWING));
        // One tick past BREW_TICKS lets the brew finish, which fills CUPS to MAX_CUPS.
        tick(level, CoffeeMakerBlock.BREW_TICKS + 1);
        assertEquals(CoffeeMakerBlock.MAX_CUPS, level.getBlockState(at).getValue(CoffeeMakerBlock.CUPS));

        // One use draws one cup: bottles go from 4 to 3, the player gains one coffee, and CUPS
        // drops from MAX_CUPS to 2.
        level.getBlockState(at).useItemOn(bottles, level, player, InteractionHand.MAIN_HAND, hit);
        assertEquals(3, bottles.getCount());
        assertEquals(1, player.getInventory().countItem(BuiltInRegistries.ITEM.getValue(Singulo.id("coffee"))));
        assertEquals(2, level.getBlockState(at).getValue(CoffeeMakerBlock.CUPS));
        player.discard();
    }

    /** The access shaft is welded shut at both ends with sealed hatches, open in between. */
    @Test
    void accessShaftIsWeldedAtBothEnds() {
        ServerLevel level = Launcher.startForTests();
        BlockPos o = corner();
        // The box is 5 wide on x and z, centred on o, and 15 tall, from o's y to y + 14.
        BoundingBox box = new BoundingBox(o.getX() - 2, o.getY(), o.getZ() - 2, o.getX() + 2, o.getY() + 14, o.getZ() + 2);
        LabPieces.AccessShaft shaft = new LabPieces.AccessShaft(box);

        // The box is passed both as the piece's bounds and as the area to generate, with o as the
        // pivot, so the whole shaft is built in one call.
        shaft.postProcess(level, level.structureManager(), level.getChunkSource().getGenerator(), level.getRandom(),
                box, net.minecraft.world.level.ChunkPos.containing(o), o);

        // The two ends are the bottom at o and the top 13 blocks up.
        for (BlockPos end : new BlockPos[] {o, o.above(13)}) {
            BlockState state = level.getBlockState(end);
            assertTrue(state.is(SinguloBlocks.WELDED_HATCH.get()) && state.getValue(PressureHullBlock.SEALED), end.toString());
        }
        // The shaft's centre halfway up is open air.
        assertTrue(level.getBlockState(o.above(7)).isAir());
        // The wall at the box edge (east 2) is lab panel halfway up but pressure hull at height 1,
        // just above the bottom hatch.
        assertTrue(level.getBlockState(o.above(7).east(2)).is(SinguloBlocks.LAB_PANEL.get()));
        assertTrue(level.getBlockState(o.above(1).east(2)).is(SinguloBlocks.PRESSURE_HULL.get()));
    }
}
