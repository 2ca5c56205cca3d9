// Stand-in for Mekanism's IBlockSecurityUtils; the real interface ships with Mekanism's API.
package mekanism.api.security;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Finds the security of blocks. */
public interface IBlockSecurityUtils {
    /** Without Mekanism's blocks no block here is secured. */
    IBlockSecurityUtils INSTANCE = (level, pos) -> null;

    /** The security object of the block at {@code pos}, or null when it has none. */
    @Nullable ISecurityObject securityCapability(Level level, BlockPos pos);
}
