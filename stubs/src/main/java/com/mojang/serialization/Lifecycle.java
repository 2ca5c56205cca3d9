// Stand-in for Mojang's DataFixerUpper Lifecycle; the real class ships with the game's libraries.
package com.mojang.serialization;

/** How settled a serialized format is: stable, experimental or deprecated. */
public final class Lifecycle {
    private static final Lifecycle STABLE = new Lifecycle("Stable", 0);
    private static final Lifecycle EXPERIMENTAL = new Lifecycle("Experimental", 0);

    private final String name;
    private final int since;

    private Lifecycle(final String name, final int since) {
        this.name = name;
        this.since = since;
    }

    public static Lifecycle stable() {
        return STABLE;
    }

    public static Lifecycle experimental() {
        return EXPERIMENTAL;
    }

    /** The less settled of the two. */
    public Lifecycle add(final Lifecycle other) {
        if (this == EXPERIMENTAL || other == EXPERIMENTAL) {
            return EXPERIMENTAL;
        }
        if (this != STABLE && other != STABLE) {
            return since <= other.since ? this : other;
        }
        return this == STABLE ? other : this;
    }

    @Override
    public String toString() {
        return this == STABLE || this == EXPERIMENTAL ? name : name + "[" + since + "]";
    }
}
