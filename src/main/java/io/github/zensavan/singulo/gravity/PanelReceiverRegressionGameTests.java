/*
 * Game tests that place gravity panels beside a receiver block, run the receiver's server tick by
 * hand and then check panel block states, weightless zones, energy surplus and fall damage. Each
 * test builds its own fixture and ticks it through the two helpers. The only state the tests share
 * is the pair of constant positions. Energy is added through the receiver's buffer between ticks,
 * so the order of placing, ticking and filling decides what each assertion sees.
 */
package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.entity.monster.Zombie;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/**
 * With prefixing turned off, the template name "empty" is used as written instead of being
 * prefixed with the class name.
 */
@GameTestHolder("singulo_panel_review")
@PrefixGameTestTemplate(false)
public final class PanelReceiverRegressionGameTests {
    /**
     * Both positions are relative to the test structure. The panel sits one block east of the
     * receiver, so it is a direct neighbour.
     */
    private static final BlockPos RECEIVER = new BlockPos(1, 1, 1);
    private static final BlockPos PANEL = new BlockPos(2, 1, 1);

    /**
     * The cast only succeeds if the block placed here creates a GravityReceiverBlockEntity.
     */
    private static GravityReceiverBlockEntity receiver(final GameTestHelper helper) {
        helper.setBlock(RECEIVER, SinguloBlocks.GRAVITY_PANEL_RECEIVER.get());
        return (GravityReceiverBlockEntity) helper.getBlockEntity(RECEIVER);
    }

    /**
     * A scan is requested before every manual tick so that panels placed or removed since the last
     * tick are seen now. serverTick needs the absolute position, while the helper works in
     * relative coordinates.
     */
    private static void tick(final GameTestHelper helper, final GravityReceiverBlockEntity receiver) {
        receiver.requestScan();
        GravityReceiverBlockEntity.serverTick(helper.getLevel(), helper.absolutePos(RECEIVER),
                helper.getBlockState(RECEIVER), receiver);
    }

    @GameTest(template = "empty")
    public static void savedPoweredPanelsStopWithoutEnergy(final GameTestHelper helper) {
        // The panel is powered before any receiver exists, which mimics a panel loaded from a save
        // in the powered state.
        helper.setBlock(PANEL, SinguloBlocks.LOW_GRAVITY_PANEL.get().defaultBlockState()
                .setValue(GravityPanelBlock.POWERED, true));
        final GravityReceiverBlockEntity receiver = receiver(helper);
        // The receiver has no energy here, so this single tick has to switch the panel off.
        tick(helper, receiver);
        helper.assertFalse(helper.getBlockState(PANEL).getValue(GravityPanelBlock.POWERED),
                "A saved powered panel works without power after reload");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void savedRayleighPanelsStopWithoutEnergy(final GameTestHelper helper) {
        // The same check as above, for the lit flag of the sky panel instead of the powered flag.
        helper.setBlock(PANEL, SinguloBlocks.RAYLEIGH_PANEL.get().defaultBlockState()
                .setValue(RayleighPanelBlock.LIT, true));
        final GravityReceiverBlockEntity receiver = receiver(helper);
        tick(helper, receiver);
        helper.assertFalse(helper.getBlockState(PANEL).getValue(RayleighPanelBlock.LIT),
                "A saved sky panel supplies sunlight without power after reload");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void unloadingReceiverStopsItsLoadedPanels(final GameTestHelper helper) {
        helper.setBlock(PANEL, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        final GravityReceiverBlockEntity receiver = receiver(helper);
        // The first tick finds the panel while the buffer is empty. Only the second tick, after 30
        // units arrive, can power it.
        tick(helper, receiver);
        receiver.energy().receiveLong(30, false);
        tick(helper, receiver);
        // The zone is probed one block above the panel, at the block's horizontal centre.
        final BlockPos p = helper.absolutePos(PANEL).above();
        helper.assertTrue(ZeroGravity.inZone(helper.getLevel(), p.getX() + 0.5, p.getY(), p.getZ() + 0.5),
                "Fixture was not powered");

        // The unload hook is called directly and with no further tick, so it alone has to clear
        // both the block state and the zone.
        receiver.onChunkUnloaded();
        helper.assertFalse(helper.getBlockState(PANEL).getValue(GravityPanelBlock.POWERED),
                "An unloaded receiver leaves loaded panels powered");
        helper.assertFalse(ZeroGravity.inZone(helper.getLevel(), p.getX() + 0.5, p.getY(), p.getZ() + 0.5),
                "An unloaded receiver leaves a weightless zone behind");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void impactGeneratorReservesActualPanelDemand(final GameTestHelper helper) {
        helper.setBlock(PANEL, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        final BlockPos control = PANEL.south();
        helper.setBlock(control, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        ((ZeroGravityControllerBlockEntity) helper.getBlockEntity(control)).setHeight(8);
        // The impact generator takes the receiver's place, and it is driven through the same tick
        // helper.
        helper.setBlock(RECEIVER, SinguloBlocks.IMPACT_GENERATOR.get());
        final ImpactGeneratorBlockEntity receiver = (ImpactGeneratorBlockEntity) helper.getBlockEntity(RECEIVER);

        receiver.absorb(20);
        tick(helper, receiver);
        // Long arithmetic. The surplus must be exactly what is stored minus costPerBlock(8) times
        // 100, with nothing else held back.
        final long expected = receiver.stored() - ZeroGravity.costPerBlock(8) * 100L;
        helper.assertTrue(receiver.surplus() == expected, "Impact generator must reserve the actual zero-gravity cost: "
                + receiver.surplus() + " vs " + expected);
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void fastLandingInsideWeightlessZoneDoesNotHurt(final GameTestHelper helper) {
        helper.setBlock(PANEL, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        final BlockPos control = PANEL.south();
        helper.setBlock(control, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        ((ZeroGravityControllerBlockEntity) helper.getBlockEntity(control)).setHeight(1);
        final GravityReceiverBlockEntity receiver = receiver(helper);
        tick(helper, receiver);
        // Exactly one block's cost at height 1 is supplied, just enough for the single panel.
        receiver.energy().receiveLong(ZeroGravity.costPerBlock(1), false);
        tick(helper, receiver);

        // The zombie starts five blocks up, with a fall distance of 30 already set. One move of
        // eight blocks takes it through the one-block zone and onto the ground in a single call.
        final Zombie zombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, PANEL.above(5));
        try {
            final float health = zombie.getHealth();
            zombie.fallDistance = 30;
            zombie.move(MoverType.SELF, new Vec3(0, -8, 0));
            helper.assertTrue(zombie.onGround(), "Fixture did not land");
            helper.assertTrue(zombie.getHealth() == health,
                    "Crossing a thin weightless zone and landing in one tick still causes fall damage");
        } finally {
            zombie.discard();
        }

        // The control case lands on plain stone three blocks east, outside the powered zone, and
        // must take damage.
        final BlockPos outside = PANEL.east(3);
        helper.setBlock(outside, Blocks.STONE);
        final Zombie controlZombie = helper.spawnWithNoFreeWill(EntityType.ZOMBIE, outside.above(5));
        try {
            final float health = controlZombie.getHealth();
            controlZombie.fallDistance = 30;
            controlZombie.move(MoverType.SELF, new Vec3(0, -8, 0));
            helper.assertTrue(controlZombie.getHealth() < health,
                    "Ordinary falls outside the powered zone must still cause damage");
        } finally {
            controlZombie.discard();
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void saturatedDemandDoesNotCreateFreePower(final GameTestHelper helper) {
        helper.setBlock(PANEL, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        final BlockPos second = PANEL.east();
        helper.setBlock(second, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        final BlockPos control = PANEL.south();
        helper.setBlock(control, SinguloBlocks.ZERO_GRAVITY_CONTROLLER.get());
        ((ZeroGravityControllerBlockEntity) helper.getBlockEntity(control)).setHeight(10_000);
        final GravityReceiverBlockEntity receiver = receiver(helper);
        tick(helper, receiver);
        // A receive of Long.MAX_VALUE fills the buffer to whatever its capacity is.
        receiver.energy().receiveLong(Long.MAX_VALUE, false);
        tick(helper, receiver);
        helper.assertTrue(receiver.activePanels() == 1,
                "One full buffer must power only one maximum-cost panel");

        // The second panel is removed, ticked away and then placed again with a refilled buffer.
        // The receiver must still power only one panel.
        receiver.energy().receiveLong(Long.MAX_VALUE, false);
        helper.setBlock(second, Blocks.AIR);
        tick(helper, receiver);
        helper.setBlock(second, SinguloBlocks.ZERO_GRAVITY_BLOCK.get());
        receiver.energy().receiveLong(Long.MAX_VALUE, false);
        tick(helper, receiver);
        helper.assertTrue(receiver.activePanels() == 1,
                "Saturated demand must not activate two panels for the price of one");
        helper.succeed();
    }
}
