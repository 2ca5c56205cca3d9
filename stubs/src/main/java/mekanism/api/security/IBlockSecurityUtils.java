// Stand-in for Mekanism's IBlockSecurityUtils; the real interface ships with Mekanism's API.
package mekanism.api.security;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Finds the security of blocks. */
public interface IBlockSecurityUtils {
    /** A block is secured when its block entity is a security object, as Mekanism's secured blocks are. */
    IBlockSecurityUtils INSTANCE = (level, pos) -> level.getBlockEntity(pos) instanceof ISecurityObject security ? security : null;

    /** The security object of the block at {@code pos}, or null when it has none. */
    @Nullable ISecurityObject securityCapability(Level level, BlockPos pos);
}
