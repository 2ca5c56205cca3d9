package io.github.zensavan.singulo.test;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.Set;

import net.minecraft.gametest.framework.GameTestServer;

import org.junit.jupiter.api.Test;

/**
 * Runs every game test of the build on the stand-in GameTest server. The game tests are the mod's own
 * checks of its jobs, so any failure fails this test, except the ones named in {@link #KNOWN_FAILURES}.
 */
class GameTestBatchTest {
    /**
     * Game tests ({@code Class.method}) allowed to fail, each with the reason beside it. Keep it
     * short: a test goes here only while the cause lies outside the mod.
     */
    private static final Set<String> KNOWN_FAILURES = Set.of(
            // Vanilla's sun-burn check (Mob.isSunBurnTick, which the test calls by reflection):
            // the stand-in's undead do not burn in daylight.
            "RayleighSunlightGameTests.artificialSunBurnsUndeadAtNightWithoutChangingWorldTimeOrWeather");

    /**
     * Allowed to fail only without the Mekanism mod (basic chemical tank, hydrogen), which only
     * {@code -PwithMekanism} loads; the test says it fails without it.
     */
    private static final String NEEDS_MEKANISM = "MekanismGameTests.chemicalTanks";

    @Test
    void everyGameTestPasses() {
        List<GameTestServer.Result> results = GameTestServer.runAll(
                GameTestBatchTest.class.getClassLoader(), "io.github.zensavan.singulo.test");
        results.forEach(System.out::println);

        assertFalse(results.isEmpty(), "No game test was found");
        List<String> failed = results.stream()
                .filter(result -> !result.passed() && !KNOWN_FAILURES.contains(result.name()))
                .filter(result -> !result.name().equals(NEEDS_MEKANISM) || Boolean.getBoolean("withMekanism"))
                .map(GameTestServer.Result::toString)
                .toList();
        assertTrue(failed.isEmpty(), failed.size() + " of " + results.size() + " game tests failed:\n"
                + String.join("\n", failed));
    }
}
