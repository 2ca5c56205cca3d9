package io.github.zensavan.singulo.client;

import java.util.List;

/**
 * The galaxies a remote Singulo has grown, mirrored on the client. Each galaxy is kept as
 * its seed plus a traits bitmask.
 */
public final class ClientGalaxies {

    /** Parallel seed and traits lists, immutable copies replaced on every update. */
    private static List<Long> seeds = List.of();
    private static List<Integer> traits = List.of();
    /** The freshly-grown galaxy still fading in, matched by seed. */
    private static long freshSeed;
    /**
     * Long.MIN_VALUE means no galaxy has faded in yet, so appear returns one for every seed,
     * including seed zero, which matches freshSeed's default.
     */
    private static long freshSince = Long.MIN_VALUE;

    private ClientGalaxies() {
    }

    /**
     * @param seedList every stored galaxy's seed
     * @param traitList each one's traits bitmask; shorter lists read as zero
     * @param fresh      the last one in the list fades in rather than popping
     */
    public static void set(List<Long> seedList, List<Integer> traitList, boolean fresh) {
        // The lists are copied and replaced rather than mutated, so later changes to the caller's
        // lists never reach the renderer.
        seeds = List.copyOf(seedList);
        traits = List.copyOf(traitList);
        if (fresh && !seeds.isEmpty()) {
            // Without a fresh flag, or with no seeds, the previous fresh seed and start time stay
            // in place.
            freshSeed = seeds.getLast();
            freshSince = net.minecraft.util.Util.getMillis();
        }
    }

    /** Every stored galaxy's seed, oldest first. */
    static List<Long> seeds() {
        return seeds;
    }

    /** Seed {@code i}'s traits bitmask, zero where the traits list runs short. */
    static int traits(int i) {
        return i < traits.size() ? traits.get(i) : 0;
    }

    /** Galaxy {@code seed}'s fade-in: rising to one over ten seconds for the fresh galaxy, one otherwise. */
    static float appear(long seed) {
        if (seed != freshSeed || freshSince == Long.MIN_VALUE) {
            return 1f;
        }
        long now = net.minecraft.util.Util.getMillis();
        // For example, 2500 ms after set this gives 0.25; from 10000 ms on it stays at one.
        return Math.min(1f, (now - freshSince) / 10000f);
    }

    /** The most recently added galaxy's seed, or zero when there are none. */
    static long latest() {
        return seeds.isEmpty() ? 0L : seeds.getLast();
    }

    /** The most recently added galaxy's traits bitmask. */
    static int latestTraits() {
        return seeds.isEmpty() ? 0 : traits(seeds.size() - 1);
    }
}
