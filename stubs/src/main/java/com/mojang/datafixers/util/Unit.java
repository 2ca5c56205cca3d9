// Stand-in for Mojang's DataFixerUpper Unit; the real class ships with the game's libraries.
package com.mojang.datafixers.util;

/** The single value of a type that carries no data. */
public enum Unit {
    INSTANCE;

    @Override
    public String toString() {
        return "Unit";
    }
}
