/*
 * Starts the test server so the reload listeners fill MassValues from the mod's data, then reads
 * values back. An iron block must weigh 9.0, and an iron ingot must count as metal while
 * cobblestone does not.
 */
package io.github.zensavan.singulo.data;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** The reload listeners read the data files shipped in the mod when the server starts. */
class ReloadDataTest {
    @Test
    void massValuesComeFromTheShippedFile() {
        Launcher.startForTests();
        assertEquals(9.0, MassValues.INSTANCE.massOf(new ItemStack(Items.IRON_BLOCK)));
        assertTrue(MassValues.isMetal(new ItemStack(Items.IRON_INGOT)));
        assertFalse(MassValues.isMetal(new ItemStack(Items.COBBLESTONE)));
        // Dirt gives a mass of 0.0 rather than failing.
        assertEquals(0.0, MassValues.INSTANCE.massOf(new ItemStack(Items.DIRT)));
    }
}
