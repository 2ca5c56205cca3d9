package io.github.zensavan.singulo.ruin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.List;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

class AncientRecordsTest {
    /** A record is learned once, in order, and told once; learning it again changes nothing. */
    @Test
    void recordIsLearnedOnce() {
        ServerLevel level = Ruins.level();
        ServerPlayer player = Ruins.player(level, "reader", Ruins.floor(level).above());
        AncientRecords.learn(player, "x01");
        AncientRecords.learn(player, "x02");
        AncientRecords.learn(player, "x01");
        assertEquals(List.of("x01", "x02"), List.copyOf(AncientRecords.decoded(player)));
        player.discard();
    }
}
