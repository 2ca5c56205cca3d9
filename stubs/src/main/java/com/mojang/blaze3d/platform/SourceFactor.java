// Stand-in for Mojang's SourceFactor; the real enum ships with the game.
package com.mojang.blaze3d.platform;

public enum SourceFactor {
    ONE, SRC_ALPHA
}
