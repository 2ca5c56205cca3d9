// Stand-in for Mojang's Quadrant; the real enum ships with the game.
package com.mojang.math;

/** A quarter-turn rotation. */
public enum Quadrant {
    R0, R90, R180, R270
}
