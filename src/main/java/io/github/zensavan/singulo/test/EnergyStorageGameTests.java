/*
 * Exercises SinguloEnergyStorage directly, without blocks: a half-full 200,000,000 buffer given
 * Integer.MAX_VALUE generation must clamp at capacity, and the callback given as the last
 * constructor argument must run only when the stored amount changes.
 */
package io.github.zensavan.singulo.test;

import io.github.zensavan.singulo.energy.SinguloEnergyStorage;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

/** 発電が容量で飽和することと変更通知の回数を検証する。 */
@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class EnergyStorageGameTests {
    @GameTest(template = "empty")
    public static void highGenerationSaturatesWithoutOverflowOrExtraNotifications(GameTestHelper h) {
        // One-element array so the lambda can increment a captured count.
        int[] changes = {0};
        SinguloEnergyStorage energy = new SinguloEnergyStorage(200_000_000, 0, 0, () -> changes[0]++);
        energy.setEnergy(100_000_000);
        energy.generate(Integer.MAX_VALUE);
        h.assertTrue(
                energy.getEnergyStored() == 200_000_000 && changes[0] == 1,
                "Generation overflowed instead of filling the buffer");
        energy.generate(Integer.MAX_VALUE);
        h.assertTrue(
                energy.getEnergyStored() == 200_000_000 && changes[0] == 1,
                "A full buffer changed or sent redundant notifications");
        energy.consume(100);
        energy.generate(40);
        // 200,000,000 minus 100 is 199,999,900, plus 40 is 199,999,940; the two changes take the
        // count from 1 to 3.
        h.assertTrue(
                energy.getEnergyStored() == 199_999_940 && changes[0] == 3,
                "Ordinary generation or change notifications changed");
        h.succeed();
    }
}
