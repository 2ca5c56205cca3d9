// Stand-in for Mojang's FilterMode; the real enum ships with the game.
package com.mojang.blaze3d.textures;

public enum FilterMode {
    NEAREST, LINEAR
}
