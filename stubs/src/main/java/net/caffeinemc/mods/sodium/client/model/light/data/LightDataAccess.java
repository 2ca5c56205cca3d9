// Stand-in for Sodium's LightDataAccess; the real class ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.light.data;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;

/**
 * Packed per-block light data: block light in bits 0-3, sky light in bits 4-7, luminance in
 * bits 8-11, and flags for emissive (bit 12) and full-opaque (bit 13) blocks.
 */
public abstract class LightDataAccess {
    protected BlockAndTintGetter level;

    public abstract int get(int x, int y, int z);

    public int get(BlockPos pos) {
        return get(pos.getX(), pos.getY(), pos.getZ());
    }

    public BlockAndTintGetter getLevel() {
        return level;
    }

    public static int packSL(int skyLight) {
        return (skyLight & 0xF) << 4;
    }

    public static int packEM(boolean emissive) {
        return (emissive ? 1 : 0) << 12;
    }

    public static boolean unpackEM(int word) {
        return (word >>> 12 & 1) != 0;
    }

    public static boolean unpackFO(int word) {
        return (word >>> 13 & 1) != 0;
    }

    public static int unpackLU(int word) {
        return word >>> 8 & 0xF;
    }
}
