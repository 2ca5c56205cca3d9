/*
 * Checks which tier three catalyst items report, and that the time crystal's uses follow its
 * configured lifetime in minutes at 1200 ticks a minute.
 */
package io.github.zensavan.singulo.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.fml.loading.Launcher;

import org.junit.jupiter.api.Test;

/** A fresh catalyst lasts its tier's configured lifetime, one use a tick; the tiers run 1 to 4. */
class CatalystLifetimeTest {
    @Test
    void catalystUsesFollowTheirTiersLifetimeSetting() {
        Launcher.startForTests();
        ItemStack crystal = new ItemStack(SinguloItems.TIME_CRYSTAL_CATALYST.get());
        assertEquals(3, CatalystHelper.tierOf(crystal));
        assertEquals(1, CatalystHelper.tierOf(new ItemStack(SinguloItems.MUON_CATALYST.get())));
        assertEquals(4, CatalystHelper.tierOf(new ItemStack(SinguloItems.SINGULARITY_CORE.get())));
        // The old config value is restored in finally, so later tests see it even if the assertion
        // fails.
        int old = ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.get();
        try {
            ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.set(20);
            // 20 minutes at 1200 ticks a minute gives 24000 uses.
            assertEquals(20 * 1200, UsesHelper.get(crystal).max());
        } finally {
            ServerConfig.TIME_CRYSTAL_LIFETIME_MINUTES.set(old);
        }
    }
}
