/*
 * Places one block for each listed id and looks up the renderer registered for its block entity's
 * type. That renderer fills a fresh render state, and any runtime failure becomes an assertion
 * that names the block. The types actually drawn are collected and must equal the set of types
 * that have renderers, so the list has to cover every renderer the client registers.
 */
package io.github.zensavan.singulo.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.Singulo;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.phys.Vec3;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

class BlockEntityRenderersTest {
    /** A block for each block entity type the client has a renderer for. */
    private static final List<String> BLOCKS = List.of("copper_wire", "fluid_pipe", "drone_port", "fluid_drone_port",
            "food_printer", "factory_line", "suspension_reservoir", "genesis_core", "horizon_vault", "jet_forge_core",
            "rayleigh_panel", "lab_door", "android_workbench");

    /** Each placed block's entity is drawn by its renderer into a render state without failing. */
    @Test
    @SuppressWarnings({"unchecked", "rawtypes"})
    void everyRendererExtractsItsBlockEntity() {
        ServerLevel level = ClientScreens.level();
        Map<BlockEntityType<?>, BlockEntityRenderer<?, ?>> renderers = Launcher.blockEntityRenderersForTests();
        Set<BlockEntityType<?>> drawn = new HashSet<>();
        for (int i = 0; i < BLOCKS.size(); i++) {
            // Blocks sit 4 apart along x from 9400, so the 13th is at 9448 and neighbours never
            // touch.
            BlockPos pos = new BlockPos(9400 + 4 * i, 1, 9000);
            level.setBlockAndUpdate(pos, BuiltInRegistries.BLOCK.getValue(Singulo.id(BLOCKS.get(i))).defaultBlockState());
            BlockEntity entity = level.getBlockEntity(pos);
            // Raw types let one loop hand each entity to the renderer matched to its type.
            BlockEntityRenderer renderer = renderers.get(entity.getType());
            BlockEntityRenderState state = renderer.createRenderState();
            try {
                // The extraction uses partial tick 0.5 and a camera 3 blocks out and 2 up from the
                // block's centre.
                renderer.extractRenderState(entity, state, 0.5F, Vec3.atCenterOf(pos).add(3, 2, 3), null);
            } catch (RuntimeException e) {
                throw new AssertionError(BLOCKS.get(i) + " failed to render", e);
            }
            drawn.add(entity.getType());
        }
        // Blocks that share a type count once in the set, and a renderer whose type no listed
        // block has makes the two sets differ.
        assertEquals(renderers.keySet(), drawn);
    }
}
