// Stand-in for Minecraft's ProblemReporter (collects decode problems with their path); the real class ships with the game.
package net.minecraft.util;

public interface ProblemReporter {
    /** Ignores every problem. */
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) {
            return this;
        }

        @Override
        public void report(Problem problem) {
        }
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    /** One step of the path to a problem. */
    @FunctionalInterface
    interface PathElement {
        String get();
    }

    /** A problem found while reading. */
    interface Problem {
        String description();
    }

    /** A path element naming a field. */
    record FieldPathElement(String name) implements PathElement {
        @Override
        public String get() {
            return "." + name;
        }
    }

    /** A path element naming a list index. */
    record IndexedPathElement(int index) implements PathElement {
        @Override
        public String get() {
            return "[" + index + "]";
        }
    }
}
