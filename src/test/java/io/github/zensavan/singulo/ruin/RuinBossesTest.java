package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.io.IOException;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/**
 * Each boss woken at its home: it appears there, shows its bar to the player it fights and hurts
 * them, takes hits scaled by its effective health, writes the fight to the combat log (the
 * player's hit and its death) and pays its rewards on death.
 */
class RuinBossesTest {
    /** The common part: appeared over home, bar shown, player hurt, hit and death logged. */
    private static void fought(Ruins.Fight<?> fight, Vec3 expectedSpawn) {
        assertEquals(fight.home(), fight.boss().home());
        assertEquals(expectedSpawn, fight.spawned());
        assertTrue(fight.barShown(), "the bar shows to the challenger");
        assertTrue(fight.playerHealth() < 20F, "the boss hurts the player");
        assertTrue(fight.logged().contains("hit_boss") && fight.logged().contains("boss_died"),
                "the player's hit and the death are logged: " + fight.logged());
        assertTrue(fight.boss().isRemoved());
    }

    private static Vec3 overHome(Ruins.Fight<?> fight) {
        return RuinBoss.spawnAt(fight.home()).add(0, fight.boss().spawnHeight(), 0);
    }

    @Test
    void echoSentinel() throws IOException {
        var fight = Ruins.fight(Ruins.woken(SinguloEntities.ECHO_SENTINEL), "sentinel_foe", 300, Ruins::byPlayer);
        fought(fight, overHome(fight));
        assertEquals(10F, fight.scaledLoss(), 0.01F);
        assertEquals(500, fight.experience());
    }

    /** Its shell cuts what the scaling leaves of a hit to 30 %. */
    @Test
    void gravityRemnant() throws IOException {
        var fight = Ruins.fight(Ruins.woken(SinguloEntities.GRAVITY_REMNANT), "remnant_foe", 300, Ruins::byPlayer);
        fought(fight, overHome(fight));
        assertEquals(10F * GravityRemnant.SHELL_FACTOR, fight.scaledLoss(), 0.01F);
        assertEquals(500, fight.experience());
    }

    @Test
    void containmentHauler() throws IOException {
        var fight = Ruins.fight(Ruins.woken(SinguloEntities.CONTAINMENT_HAULER), "hauler_foe", 300, Ruins::byPlayer);
        fought(fight, overHome(fight));
        assertEquals(10F, fight.scaledLoss(), 0.01F);
        assertEquals(300, fight.experience());
    }

    /** Enraged, a stomp's ring adds one second ring and no more: both are gone long before 100 ticks. */
    @Test
    void enragedStompAddsOneSecondRing() {
        var level = Ruins.level();
        ContainmentHauler boss = Ruins.woken(SinguloEntities.CONTAINMENT_HAULER).apply(level, Ruins.floor(level));
        boss.skipEmerging();
        boss.setHealth(boss.getMaxHealth() * 0.4F);
        boss.startStomp();
        int most = 0;
        for (int t = 0; t < 100; t++) {
            Ruins.tick(level, 1);
            most = Math.max(most, boss.rings());
        }
        assertEquals(2, most);
        assertEquals(0, boss.rings());
        boss.discard();
    }

    /** Grounded after a slam it takes half again as much. */
    @Test
    void hullRepairer() throws IOException {
        var fight = Ruins.fight(Ruins.woken(SinguloEntities.HULL_REPAIRER), "repairer_foe", 300, Ruins::byPlayer);
        fought(fight, overHome(fight));
        assertTrue(Math.abs(fight.scaledLoss() - 10F) < 0.01F || Math.abs(fight.scaledLoss() - 15F) < 0.01F,
                "scaled hit: " + fight.scaledLoss());
        assertEquals(400, fight.experience());
    }

    /** Without factory lines nothing shields it; it drops its actuators and the challenger's memory. */
    @Test
    void foundryOverseer() throws IOException {
        var fight = Ruins.fight(Ruins.woken(SinguloEntities.FOUNDRY_OVERSEER), "foundry_foe", 300, Ruins::byPlayer);
        fought(fight, overHome(fight));
        assertEquals(10F, fight.scaledLoss(), 0.01F);
        assertEquals(600, fight.experience());
        int actuators = fight.dropped("precision_actuator");
        assertTrue(actuators >= 3 && actuators <= 4, "actuators: " + actuators);
        assertEquals(1, fight.loot().stream().filter(stack -> !stack.is(Ruins.item("precision_actuator")))
                .mapToInt(ItemStack::getCount).sum(), "one prototype memory for the one challenger");
    }

    /** Woken by the seal console of the final lab; its fall opens the lab's vault. */
    @Test
    void horizonWarden() throws IOException {
        BlockPos[] vault = new BlockPos[1];
        var fight = Ruins.fight((level, home) -> {
            level.setBlockAndUpdate(home, SinguloBlocks.SEAL_CONSOLE.get().defaultBlockState());
            vault[0] = home.offset(-5, 1, -5);
            level.setBlockAndUpdate(vault[0], SinguloBlocks.RUIN_CACHE.get().defaultBlockState()
                    .setValue(RuinCacheBlock.SEALED, true));
            return ((SealConsoleBlockEntity) level.getBlockEntity(home)).activate(level);
        }, "warden_foe", 300, Ruins::byPlayer);
        fought(fight, overHome(fight));
        assertEquals(10F, fight.scaledLoss(), 0.01F);
        assertEquals(500, fight.experience());
        assertFalse(((RuinCacheBlockEntity) fight.boss().level().getBlockEntity(vault[0])).isSealed());
    }

    /**
     * A lethal hit only ends a form (the health is held at the form's threshold), so the fight
     * is finished with a blow that bypasses invulnerability.
     */
    @Test
    void ergosphereLeviathan() throws IOException {
        var fight = Ruins.fight(Ruins.woken(SinguloEntities.ERGOSPHERE_LEVIATHAN), "leviathan_foe", 300,
                (level, player) -> level.damageSources().genericKill());
        fought(fight, overHome(fight));
        assertEquals(10F, fight.scaledLoss(), 0.01F);
        assertEquals(2000, fight.experience());
    }

    /** Called with the terminus record at the seal console; drops its four stacks at the end of its death. */
    @Test
    void lastArchivist() throws IOException {
        var fight = Ruins.fight((level, home) -> {
            level.setBlockAndUpdate(home, SinguloBlocks.SEAL_CONSOLE.get().defaultBlockState());
            ItemStack record = new ItemStack(SealConsoleBlockEntity.terminusRecord());
            LastArchivist boss = ((SealConsoleBlockEntity) level.getBlockEntity(home)).summonArchivist(level, record);
            assertNotNull(boss);
            assertTrue(record.isEmpty(), "the record is used up");
            return boss;
        }, "archivist_foe", 300, Ruins::byPlayer);
        fought(fight, LastArchivist.spawnAt(fight.home()));
        assertEquals(10F, fight.scaledLoss(), 0.01F);
        assertEquals(5000, fight.experience());
        assertEquals(1, fight.dropped("archivist_halo"));
        assertEquals(1, fight.dropped("afterglow_wings"));
        assertEquals(4, fight.dropped("overclock_chip"));
        assertEquals(3, fight.dropped("hawking_condensate"));
        assertTrue(AncientRecords.decoded(fight.player()).contains("x01"), "the challenger decodes record x01");
    }
}
