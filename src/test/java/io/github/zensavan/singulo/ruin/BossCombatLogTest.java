/*
 * Checks that the combat log credits a fall after a boss slam to the slam and also records the
 * death it causes. A woken gravity remnant and a fake player at one health are placed on a ruin
 * floor. The slam is recorded against the player, and then fall damage is dealt. The log's lines
 * for the move name are read before and after this, and the new lines must be a hit followed by a
 * death.
 */
package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloEntities;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.FMLPaths;

import org.junit.jupiter.api.Test;

class BossCombatLogTest {
    /** A fall after a slam is credited to the boss's move, and a fatal one is logged as the death too. */
    @Test
    void fatalSlamIsLoggedAsHitAndDeath() throws IOException {
        ServerLevel level = Ruins.level();
        BlockPos home = Ruins.floor(level);
        GravityRemnant boss = Ruins.woken(SinguloEntities.GRAVITY_REMNANT).apply(level, home);
        ServerPlayer player = Ruins.player(level, "slammed_one", home.offset(4, 1, 0));
        Path log = FMLPaths.GAMEDIR.get().resolve("logs").resolve("singulo-combat.log");
        // The log file may already hold lines from earlier runs, so only the entries after this
        // count are compared.
        int before = slams(log).size();
        boolean logging = ServerConfig.BOSS_COMBAT_LOG.get();
        // Logging is forced on for the slam. The finally block restores the old setting and
        // discards both entities even if a step throws.
        ServerConfig.BOSS_COMBAT_LOG.set(true);
        try {
            // With one health, the 4 points of fall damage below make the fall fatal.
            player.setHealth(1F);
            BossCombatLog.slammed(player, boss, "unit_slam");
            player.hurtServer(level, level.damageSources().fall(), 4F);
        } finally {
            ServerConfig.BOSS_COMBAT_LOG.set(logging);
            boss.discard();
            player.discard();
        }
        List<String> events = slams(log);
        assertEquals(List.of("hit_player", "player_died"), events.subList(before, events.size()));
    }

    private static List<String> slams(Path log) throws IOException {
        if (!Files.exists(log)) return List.of();
        try (var lines = Files.lines(log)) {
            // Lines are split on tabs. Only lines with more than five columns whose sixth column
            // is the move name are kept, and the second column is returned as the event name.
            return lines.map(line -> line.split("\t")).filter(c -> c.length > 5 && c[5].equals("unit_slam"))
                    .map(c -> c[1]).toList();
        }
    }
}
