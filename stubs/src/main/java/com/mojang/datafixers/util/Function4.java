// Stand-in for Mojang's DataFixerUpper Function4; the real interface ships with the game's libraries.
package com.mojang.datafixers.util;

/** A function of 4 arguments. */
@FunctionalInterface
public interface Function4<T1, T2, T3, T4, R> {
    R apply(T1 t1, T2 t2, T3 t3, T4 t4);
}
