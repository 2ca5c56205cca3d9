/*
 * Compares the jet forge's ignition charge under the standard and the expert presets. The forge
 * helper builds a full hull and loads a singularity seed. The feed helper pours up to maxInput()
 * into the forge before each workshop tick. After the same 25 ticks of feeding, the standard forge
 * is charged while the expert one holds only half. The config is reset after the test so the
 * expert preset does not carry over.
 */
package io.github.zensavan.singulo.forge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.work.Workshops;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.multiblock.ShapeSpec;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The jet forge's ignition charge follows the config and the difficulty preset. */
class JetForgeIgnitionTest {
    @AfterEach
    void restoreDefaults() {
        ServerConfig.SPEC.resetToDefaults();
    }

    /** A formed forge with a seed in its compartment: the controller and the hull behind it, to the south. */
    private static JetForgeBlockEntity forge(ServerLevel level, BlockPos controller) {
        // The controller keeps its default state, and spec.pos lays the layout out toward the
        // south behind it.
        level.setBlockAndUpdate(controller, SinguloBlocks.JET_FORGE.get().defaultBlockState());
        ShapeSpec spec = JetForgeLayout.SPEC;
        for (int x = 0; x < spec.width(); x++) {
            for (int y = 0; y < spec.height(); y++) {
                for (int z = 0; z < spec.depth(); z++) {
                    // Only PART slots get panels; slots of other kinds are left as the level has
                    // them.
                    if (spec.slot(x, y, z).kind() == ShapeSpec.Kind.PART) {
                        level.setBlockAndUpdate(spec.pos(controller, Direction.SOUTH, x, y, z),
                                SinguloBlocks.BLACK_REINFORCED_PANEL.get().defaultBlockState());
                    }
                }
            }
        }
        JetForgeBlockEntity forge = (JetForgeBlockEntity) level.getBlockEntity(controller);
        // The seed is looked up by its registry id and inserted for real, not simulated, into the
        // core slot through the screen inventory.
        forge.screenItems().insertItem(JetForgeBlockEntity.SLOT_CORE,
                new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("singularity_seed"))), false);
        // One workshop tick lets the hull be checked; formed() is asserted here so that a shape
        // failure is not mistaken for an ignition failure.
        Workshops.tick(level, 1);
        assertTrue(forge.formed(), "the hull did not form");
        return forge;
    }

    /** Ticks while the faces pour in up to the forge's intake a tick. */
    private static void feed(ServerLevel level, JetForgeBlockEntity forge, int ticks) {
        for (int i = 0; i < ticks; i++) {
            // Energy is offered before each tick, so n ticks can add at most n times maxInput().
            forge.energy().receiveLong(JetForgeBlockEntity.maxInput(), false);
            Workshops.tick(level, 1);
        }
    }

    /** The charge that ignites a standard forge (25 ticks at full intake) leaves an expert one at half. */
    @Test
    void expertPresetDoublesTheIgnitionCharge() {
        ServerLevel level = Launcher.startForTests();
        // The two forges are built 100 blocks apart along z so their hulls cannot touch.
        JetForgeBlockEntity standard = forge(level, new BlockPos(-3000, 80, -3000));
        assertTrue(standard.ignite());
        feed(level, standard, 25);
        assertTrue(standard.ignitionCharged());

        // The preset is switched before the second forge is built, and the standard forge is not
        // checked again afterwards.
        ServerConfig.PRESET.set("expert");
        JetForgeBlockEntity expert = forge(level, new BlockPos(-3000, 80, -2900));
        assertTrue(expert.ignite());
        feed(level, expert, 25);
        assertFalse(expert.ignitionCharged());
        // After 25 ticks the expert forge holds 25,000,000,000, half its charge, so 25 more ticks
        // of the same intake complete it.
        assertEquals(25_000_000_000L, expert.ignitionStored());
        feed(level, expert, 25);
        assertTrue(expert.ignitionCharged());
    }
}
