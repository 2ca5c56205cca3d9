/*
 * Builds a suspension reservoir in a started server level and checks how it forms. The build
 * helper places the north-facing controller and fills every cell of the reservoir layout, leaving
 * an optional gap. Each test then runs a few server ticks through the tick helper and reads the
 * chamber's status. A full shell must accept water and light the controller, and a shell with one
 * gap must stay unformed.
 */
package io.github.zensavan.singulo.cosmic;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.multiblock.ShapeSpec;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.junit.jupiter.api.Test;

/** A suspension reservoir built to its layout forms and starts holding fluid. */
class CosmicChamberTest {
    /**
     * Each tick posts the NeoForge pre-tick event, runs tickServer, then posts the post-tick
     * event, so bus listeners run in the same order as in a running server.
     */
    private static void tick(ServerLevel level, int ticks) {
        MinecraftServer server = level.getServer();
        for (int i = 0; i < ticks; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
    }

    /** Places the controller facing north and every shell cell of its layout; returns the chamber. */
    private static CosmicChamberBlockEntity build(ServerLevel level, BlockPos at, boolean leaveGap) {
        // The controller faces north, so its layout is laid out toward the south, behind it.
        level.setBlockAndUpdate(at, SinguloBlocks.SUSPENSION_RESERVOIR.get().defaultBlockState()
                .setValue(AbstractMachineBlock.FACING, Direction.NORTH));
        ShapeSpec spec = CosmicLayouts.of(CosmicChamberBlockEntity.RESERVOIR);
        for (int x = 0; x < spec.width(); x++) {
            for (int y = 0; y < spec.height(); y++) {
                for (int z = 0; z < spec.depth(); z++) {
                    ShapeSpec.Slot slot = spec.slot(x, y, z);
                    // spec.pos turns layout coordinates into world positions relative to the
                    // controller, with the layout running south.
                    BlockPos pos = spec.pos(at, Direction.SOUTH, x, y, z);
                    // PART and PANEL slots get the default state of the first block their slot
                    // allows, and AIR slots are cleared. Slots of any other kind are left as they
                    // are.
                    if (slot.kind() == ShapeSpec.Kind.PART || slot.kind() == ShapeSpec.Kind.PANEL) {
                        level.setBlockAndUpdate(pos, slot.blocks().get(0).get().defaultBlockState());
                    } else if (slot.kind() == ShapeSpec.Kind.AIR) {
                        level.setBlockAndUpdate(pos, Blocks.AIR.defaultBlockState());
                    }
                }
            }
        }
        // The gap is made after the loop, so it overrides whatever the loop placed at layout cell
        // (0, 0, 0).
        if (leaveGap) {
            level.setBlockAndUpdate(spec.pos(at, Direction.SOUTH, 0, 0, 0), Blocks.AIR.defaultBlockState());
        }
        // The chamber is read from the controller position only after all placement is done.
        return (CosmicChamberBlockEntity) level.getBlockEntity(at);
    }

    @Test
    void builtReservoirFormsAndHoldsFluid() {
        ServerLevel level = Launcher.startForTests();
        CosmicChamberBlockEntity chamber = build(level, new BlockPos(7000, 20, 7000), false);

        // fluidFor is called with a null side. A 1000 mB water fill runs with EXECUTE before any
        // tick, and the returned amount must be the full 1000.
        int filled = chamber.fluidFor(null).fill(new FluidStack(Fluids.WATER, 1000), IFluidHandler.FluidAction.EXECUTE);
        // Two ticks give the chamber time to evaluate its shell before status and the LIT state
        // are read.
        tick(level, 2);

        assertEquals(1000, filled);
        // Status 0 goes with the formed chamber, and the controller's LIT block state must be
        // true.
        assertEquals(0, chamber.status());
        assertTrue(level.getBlockState(chamber.getBlockPos()).getValue(AbstractMachineBlock.LIT));
    }

    /** One missing shell block leaves the chamber unformed. */
    @Test
    void incompleteShellStaysUnformed() {
        ServerLevel level = Launcher.startForTests();
        // This position is 100 blocks east of the first test's position, so the two builds do not
        // overlap.
        CosmicChamberBlockEntity chamber = build(level, new BlockPos(7100, 20, 7000), true);

        tick(level, 2);

        // Status 1 goes with the unformed chamber, and ready() must be false.
        assertEquals(1, chamber.status());
        assertFalse(chamber.ready());
    }
}
