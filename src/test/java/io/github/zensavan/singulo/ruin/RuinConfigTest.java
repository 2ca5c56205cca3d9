/*
 * Checks how server config values, and the difficulty preset layered on them, change boss health,
 * vault regrowth, how long an empty arena keeps its boss, and how many repairs a log allows. Each
 * test writes ServerConfig values directly. The after-each hook resets the whole spec, so a value
 * set in one test cannot leak into the next.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.item.UsesData;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.machine.MachineBlockEntity;
import io.github.zensavan.singulo.machine.MachineType;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloComponents;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The ruin values of the server config, and the difficulty preset on top of them, change fights, vaults and repairs. */
class RuinConfigTest {
    /**
     * Runs after every test, failing ones included, because each test changes the shared config.
     */
    @AfterEach
    void restoreDefaults() {
        ServerConfig.SPEC.resetToDefaults();
    }

    /** Casual halves the Horizon Warden's health and the days before a vault grows back. */
    @Test
    void casualPresetHalvesWardenHealthAndVaultRegrowth() {
        ServerLevel level = Ruins.level();
        BlockPos home = Ruins.floor(level).above();
        ServerConfig.PRESET.set("casual");
        HorizonWarden warden = Ruins.woken(SinguloEntities.HORIZON_WARDEN).apply(level, home);
        assertEquals(BossScaling.baseHealth(600), warden.effectiveMaxHealth(), 1e-6);
        warden.discard();

        level.setBlockAndUpdate(home.east(4), SinguloBlocks.RUIN_CACHE.get().defaultBlockState());
        RuinCacheBlockEntity vault = (RuinCacheBlockEntity) level.getBlockEntity(home.east(4));
        vault.setRuin("android_lab");
        long start = level.getGameTime();
        // REGEN_DAYS times 24000 ticks per day, halved; if REGEN_DAYS were 7, this would be 84000
        // ticks.
        long halfWeek = RuinCacheBlockEntity.REGEN_DAYS * 24000L / 2;
        // A fresh vault fills at once. One tick short of the halved period is still too early, and
        // exactly the halved period is due, so the boundary is inclusive.
        assertTrue(vault.refillIfDue(level, start));
        assertFalse(vault.refillIfDue(level, start + halfWeek - 1));
        assertTrue(vault.refillIfDue(level, start + halfWeek));
    }

    /** The echo sentinel and the gravity remnant take their health from the config, cut outside hard mode. */
    @Test
    void guardianHealthFollowsTheConfig() {
        ServerLevel level = Ruins.level();
        BlockPos home = Ruins.floor(level).above();
        // The configured values are 400 and 900, and the expected healths are baseHealth(300) and
        // baseHealth(800), each 100 below its configured value.
        ServerConfig.SENTINEL_HEALTH.set(400);
        ServerConfig.REMNANT_HEALTH.set(900);
        RuinBoss sentinel = Ruins.woken(SinguloEntities.ECHO_SENTINEL).apply(level, home);
        // The second home is six blocks east, so the two bosses do not share a spawn point.
        RuinBoss remnant = Ruins.woken(SinguloEntities.GRAVITY_REMNANT).apply(level, home.east(6));
        assertEquals(BossScaling.baseHealth(300), sentinel.effectiveMaxHealth(), 1e-6);
        assertEquals(BossScaling.baseHealth(800), remnant.effectiveMaxHealth(), 1e-6);
        sentinel.discard();
        remnant.discard();
    }

    /** An empty arena ends a fight after a three-minute grace; with wardenResetOnLeave off the boss stays. */
    @Test
    void emptyArenaEndsTheFightAfterThreeMinutesUnlessTheConfigKeepsTheBoss() {
        ServerLevel level = Ruins.level();
        BlockPos home = Ruins.floor(level).above();
        RuinBoss left = Ruins.woken(SinguloEntities.ECHO_SENTINEL).apply(level, home);
        // At 20 ticks a second, this is emergence plus 170 s, which is 10 s short of three
        // minutes, so the boss must still be there. The next 20 s bring the total to 190 s, past
        // the 180 s grace.
        Ruins.tick(level, left.emergeDuration() + 170 * 20);
        assertFalse(left.isRemoved(), "ended before three minutes");
        Ruins.tick(level, 20 * 20);
        assertTrue(left.isRemoved(), "the empty fight did not end");

        // With reset on leave turned off, 200 s past emergence, beyond the grace, the boss must
        // still be present.
        ServerConfig.WARDEN_RESET_ON_LEAVE.set(false);
        RuinBoss kept = Ruins.woken(SinguloEntities.ECHO_SENTINEL).apply(level, home);
        Ruins.tick(level, kept.emergeDuration() + 200 * 20);
        assertFalse(kept.isRemoved(), "the boss left though the config keeps it");
        kept.discard();
    }

    /** Expert allows two repairs: the archive terminal no longer restores a log repaired twice. */
    @Test
    void expertPresetStopsTheThirdRepair() {
        ServerLevel level = Ruins.level();
        BlockPos pos = Ruins.floor(level).above();
        ServerConfig.PRESET.set("expert");
        level.setBlockAndUpdate(pos, SinguloBlocks.MACHINES.get(MachineType.ARCHIVE_TERMINAL).get().defaultBlockState());
        MachineBlockEntity archive = (MachineBlockEntity) level.getBlockEntity(pos);
        ItemStack log = new ItemStack(Ruins.item("observation_log"));
        int max = UsesHelper.baseMax(log);
        // The log starts at full uses, and the third field is the repair count: 2 here, which the
        // final repairsOf check of 3 confirms.
        log.set(SinguloComponents.USES.get(), new UsesData(max, max, 2));
        List<ItemStack> inputs = List.of(new ItemStack(Items.REDSTONE, 4), new ItemStack(Items.GLOWSTONE_DUST, 2),
                new ItemStack(Ruins.item("ceramic_substrate")), log);
        // Copies go into the slots in list order, so the inputs list stays unchanged for
        // selectFor.
        for (int slot = 0; slot < inputs.size(); slot++) archive.items().setStackInSlot(slot, inputs.get(slot).copy());
        // Energy is filled to capacity so that a lack of power cannot explain an empty output.
        archive.energy().setEnergy(archive.energy().getMaxEnergyStored());
        archive.selectFor(new ItemStack(Ruins.item("observation_log")), inputs);
        // The machine gets 120 ticks to run, and under expert the output slot must stay empty.
        Ruins.tick(level, 120);
        assertTrue(archive.items().getStackInSlot(MachineType.ARCHIVE_TERMINAL.outputSlot()).isEmpty(), "restored a third time");

        // Back on standard, the same machine and inputs must yield a log whose repair count has
        // risen from 2 to 3.
        ServerConfig.PRESET.set("standard");
        Ruins.tick(level, 120);
        assertEquals(3, UsesHelper.repairsOf(archive.items().getStackInSlot(MachineType.ARCHIVE_TERMINAL.outputSlot())));
    }
}
