// Stand-in for Mojang's DestFactor; the real enum ships with the game.
package com.mojang.blaze3d.platform;

public enum DestFactor {
    ONE, ONE_MINUS_SRC_ALPHA
}
