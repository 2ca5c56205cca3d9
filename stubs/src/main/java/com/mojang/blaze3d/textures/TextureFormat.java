// Stand-in for Mojang's TextureFormat; the real enum ships with the game.
package com.mojang.blaze3d.textures;

public enum TextureFormat {
    RGBA8, DEPTH32
}
