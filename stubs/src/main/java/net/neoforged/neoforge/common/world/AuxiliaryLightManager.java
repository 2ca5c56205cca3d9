// Stand-in for NeoForge's AuxiliaryLightManager; the real interface ships with NeoForge.
package net.neoforged.neoforge.common.world;

import net.minecraft.core.BlockPos;

/** Per-chunk store of extra light values that block entities set for their positions. */
public interface AuxiliaryLightManager {
    void setLightAt(BlockPos pos, int value);

    int getLightAt(BlockPos pos);
}
