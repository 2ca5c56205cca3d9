// Stand-in for Mojang's CompareOp; the real enum ships with the game.
package com.mojang.blaze3d.platform;

public enum CompareOp {
    LESS_THAN_OR_EQUAL
}
