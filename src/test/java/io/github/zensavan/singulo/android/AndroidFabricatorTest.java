package io.github.zensavan.singulo.android;

import static org.junit.jupiter.api.Assertions.assertTrue;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.Test;

/** A ruin fabricator prints a wave of ruin androids of its kind once a survival player comes near. */
class AndroidFabricatorTest {
    @Test
    void fabricatorSendsAWaveWhenAPlayerIsNear() {
        ServerLevel level = Androids.level();
        BlockPos pos = Androids.floor(level).above();
        level.setBlockAndUpdate(pos, SinguloBlocks.RUIN_ANDROID_FABRICATOR.get().defaultBlockState());
        AndroidFabricatorBlockEntity fabricator = (AndroidFabricatorBlockEntity) level.getBlockEntity(pos);
        ServerPlayer player = Androids.player(level, "fabricator-visitor", pos.offset(6, 0, 0));
        player.setGameMode(GameType.SURVIVAL);

        Androids.tick(level, 10);
        assertTrue(fabricator.alive() >= 1, "a survival player nearby starts a wave");
        // In creative the player is no target, so the units stay on the floor while the wave goes on.
        player.setGameMode(GameType.CREATIVE);
        // A wave is 2 or 3 units, one at least every 100 ticks.
        Androids.tick(level, 310);

        List<RuinAndroid> wave = Androids.near(level, pos);
        assertTrue(fabricator.alive() >= 2, () -> "units recorded: " + fabricator.alive());
        assertTrue(wave.size() >= 2, () -> "printed units: " + wave.size());
        assertTrue(wave.stream().allMatch(a -> a.kind() == fabricator.kind() && !a.isGuard()));
        wave.forEach(RuinAndroid::discard);
        player.discard();
    }
}
