// Stand-in for NeoForge's RecipeMatcher; the real class ships with NeoForge.
package net.neoforged.neoforge.common.util;

import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

/** Matches shapeless inputs to ingredients, each input to a different ingredient. */
public final class RecipeMatcher {
    private RecipeMatcher() {
    }

    /**
     * For each input, the index of the test it was assigned to, such that every input and every
     * test is used exactly once; null when the counts differ or no such assignment exists.
     */
    public static <T> int @Nullable [] findMatches(List<T> inputs, List<? extends Predicate<T>> tests) {
        int n = inputs.size();
        if (n != tests.size()) {
            return null;
        }
        boolean[][] fits = new boolean[n][n];
        for (int i = 0; i < n; i++) {
            for (int j = 0; j < n; j++) {
                fits[i][j] = tests.get(j).test(inputs.get(i));
            }
        }
        int[] inputOfTest = new int[n];
        Arrays.fill(inputOfTest, -1);
        for (int i = 0; i < n; i++) {
            if (!augment(i, fits, inputOfTest, new boolean[n])) {
                return null;
            }
        }
        int[] result = new int[n];
        for (int j = 0; j < n; j++) {
            result[inputOfTest[j]] = j;
        }
        return result;
    }

    /** Kuhn's augmenting path: finds a test for input i, moving earlier inputs if needed. */
    private static boolean augment(int i, boolean[][] fits, int[] inputOfTest, boolean[] seen) {
        for (int j = 0; j < fits[i].length; j++) {
            if (fits[i][j] && !seen[j]) {
                seen[j] = true;
                if (inputOfTest[j] < 0 || augment(inputOfTest[j], fits, inputOfTest, seen)) {
                    inputOfTest[j] = i;
                    return true;
                }
            }
        }
        return false;
    }
}
