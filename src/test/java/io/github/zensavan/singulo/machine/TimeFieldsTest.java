package io.github.zensavan.singulo.machine;

import static org.junit.jupiter.api.Assertions.assertEquals;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;

class TimeFieldsTest {
    /** A running Tipler's field speeds time up inside its radius only, and goes with its level. */
    @Test
    void acceleratingFieldCoversItsRadiusUntilTheLevelCloses() {
        ServerLevel level = new ServerLevel(new MinecraftServer(), Level.OVERWORLD);
        BlockPos tipler = new BlockPos(0, 64, 0);
        TimeFields.set(level, tipler, tipler, 16, true);
        assertEquals(1, TimeFields.state(level, tipler.east(16)));
        assertEquals(0, TimeFields.state(level, tipler.east(17)));
        // A slowing field elsewhere reads as -1; where both lie, the accelerating one wins.
        TimeFields.set(level, tipler.west(20), tipler.west(20), 8, false);
        assertEquals(-1, TimeFields.state(level, tipler.west(25)));
        assertEquals(1, TimeFields.state(level, tipler.west(14)));
        TimeFields.forgetLevel(level);
        assertEquals(0, TimeFields.state(level, tipler));
    }
}
