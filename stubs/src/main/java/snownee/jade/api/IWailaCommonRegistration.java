// Stand-in for Jade's IWailaCommonRegistration; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Where a plug-in registers its server data providers. */
public interface IWailaCommonRegistration {
    void registerBlockDataProvider(IServerDataProvider<BlockAccessor> provider, Class<? extends Block> blockClass);
}
