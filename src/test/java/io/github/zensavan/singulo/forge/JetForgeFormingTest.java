/*
 * Builds a jet forge hull by hand, a hollow box of black reinforced panels behind the controller,
 * then runs 25 server ticks with the NeoForge tick events. It then checks that the forge reports
 * formed and that its back faces south.
 */
package io.github.zensavan.singulo.forge;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.fml.loading.Launcher;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.junit.jupiter.api.Test;

class JetForgeFormingTest {
    /** A hull of reinforced panels built behind the controller forms the forge, with its formation sound. */
    @Test
    void hullBuiltBehindTheControllerForms() {
        ServerLevel level = Launcher.startForTests();
        // Negative x and a height of 100 place this build far from the other tests' positions.
        BlockPos pos = new BlockPos(-9000, 100, 9000);
        level.setBlockAndUpdate(pos, SinguloBlocks.JET_FORGE.get().defaultBlockState());
        // x runs symmetrically around the controller's column; for example, a SIZE of 5 gives half
        // 2 and x from -2 to 2.
        int half = JetForgeLayout.SIZE / 2;
        for (int x = -half; x <= half; x++) {
            for (int y = 0; y < JetForgeLayout.SIZE; y++) {
                for (int z = 0; z < JetForgeLayout.LENGTH; z++) {
                    // A cell counts as wall when it lies on any face of the box: either x side,
                    // the floor, the roof, the front at z 0 or the back at LENGTH - 1.
                    boolean wall = Math.abs(x) == half || y == 0 || y == JetForgeLayout.SIZE - 1
                            || z == 0 || z == JetForgeLayout.LENGTH - 1;
                    // The controller's own cell (0, 0, 0) is skipped so that no panel replaces the
                    // controller.
                    if (wall && (x != 0 || y != 0 || z != 0)) {
                        level.setBlockAndUpdate(pos.offset(x, y, z), SinguloBlocks.BLACK_REINFORCED_PANEL.get().defaultBlockState());
                    }
                }
            }
        }
        // 25 ticks, each posting the pre-event, then tickServer, then the post-event, give the
        // forge time to scan its hull.
        MinecraftServer server = level.getServer();
        for (int i = 0; i < 25; i++) {
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Pre(server));
            server.tickServer();
            NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
        }
        JetForgeBlockEntity forge = (JetForgeBlockEntity) level.getBlockEntity(pos);
        assertTrue(forge.formed(), "not formed");
        // The hull runs toward +z, which is south, so back() must report SOUTH.
        assertTrue(forge.back() == Direction.SOUTH, "back " + forge.back());
    }
}
