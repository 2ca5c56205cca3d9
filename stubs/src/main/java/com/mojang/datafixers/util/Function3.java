// Stand-in for Mojang's DataFixerUpper Function3; the real interface ships with the game's libraries.
package com.mojang.datafixers.util;

/** A function of 3 arguments. */
@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
