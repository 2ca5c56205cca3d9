/*
 * Builds multiblock structures from blueprint layouts in a test level and checks how their
 * controllers react. For three kinds, the layout's map of positions to block states is written
 * into the level. Each controller must then report its machine type and default size, and must
 * drop to size zero once one hull block is cleared. A second test fills the Casimir cavity's gap
 * with stone and expects the same collapse. A third test checks that the time crystal incubator
 * gets its own block entity type and an energy capability.
 */
package io.github.zensavan.singulo.multiblock;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;

import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** Each structure controller runs its station once the blueprint it names is built around it. */
class BlueprintsTest {
    @Test
    void controllersFormFromTheirBlueprints() {
        ServerLevel level = Launcher.startForTests();
        int x = -2400;
        for (Blueprints.Kind kind : new Blueprints.Kind[] {Blueprints.Kind.PARTICLE_ACCELERATOR,
                Blueprints.Kind.DEGENERATE_COMPACTOR, Blueprints.Kind.CASIMIR_CAVITY}) {
            // x starts at -2400 and grows by 20 before each use, so the three controllers sit at x
            // -2380, -2360 and -2340.
            BlockPos controller = new BlockPos(x += 20, 70, -2400);
            Map<BlockPos, BlockState> layout = Blueprints.layout(kind, controller, Direction.SOUTH, kind.defaultSize());
            // Every entry of the layout is set, including its air entries, so the site matches the
            // blueprint exactly.
            layout.forEach(level::setBlockAndUpdate);
            MachineBlockEntity machine = (MachineBlockEntity) level.getBlockEntity(controller);
            assertNotNull(machine, kind.id());
            // A kind's id doubles as a machine type id, so the controller must carry the machine
            // type registered under the same id.
            assertSame(MachineType.byId(kind.id()), machine.type());
            // kind.id() is passed as the assertion message, so a failure names the kind that
            // broke.
            assertEquals(kind.defaultSize(), machine.structureSize(), kind.id());

            // One hull block gone and the structure no longer stands.
            BlockPos hull = layout.entrySet().stream()
                    .filter(entry -> !entry.getKey().equals(controller) && !entry.getValue().isAir())
                    .findFirst().orElseThrow().getKey();
            // The hull block chosen above is the first non-air entry other than the controller in
            // the map's iteration order. Clearing it must reset the size to zero without any tick
            // in between.
            level.setBlockAndUpdate(hull, Blocks.AIR.defaultBlockState());
            assertEquals(0, machine.structureSize(), kind.id());
        }
    }

    @Test
    void anythingInTheCasimirGapKeepsTheCavityOpen() {
        ServerLevel level = Launcher.startForTests();
        Blueprints.Kind kind = Blueprints.Kind.CASIMIR_CAVITY;
        BlockPos controller = new BlockPos(-2400, 70, -2350);
        // Size 3 is requested explicitly, and the assertion below expects the controller to report
        // that same size once formed.
        Map<BlockPos, BlockState> layout = Blueprints.layout(kind, controller, Direction.SOUTH, 3);
        layout.forEach(level::setBlockAndUpdate);
        MachineBlockEntity machine = (MachineBlockEntity) level.getBlockEntity(controller);
        assertEquals(3, machine.structureSize());
        // The vacuum gap is the row right behind the front plate.
        level.setBlockAndUpdate(controller.south().above(), Blocks.STONE.defaultBlockState());
        // Any block placed in the gap, here stone, must bring the structure size back to zero.
        assertEquals(0, machine.structureSize());
    }

    @Test
    void timeCrystalIncubatorIsAMachineOfItsOwnType() {
        ServerLevel level = Launcher.startForTests();
        BlockPos pos = new BlockPos(-2400, 70, -2300);
        // The incubator is placed as a single block taken from the MACHINES map by its type, not
        // built from a blueprint.
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.TIME_CRYSTAL_INCUBATOR).get().defaultBlockState());
        MachineBlockEntity machine = (MachineBlockEntity) level.getBlockEntity(pos);
        // getType() is the registered block entity type, while type() is the mod's machine type;
        // both must be the incubator's.
        assertSame(SinguloBlockEntities.TIME_CRYSTAL_INCUBATOR.get(), machine.getType());
        assertSame(MachineType.TIME_CRYSTAL_INCUBATOR, machine.type());
        // Cables reach it like any other machine.
        assertNotNull(level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP));
    }
}
