// Stand-in for Jade's IWailaClientRegistration; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.world.level.block.Block;

/** Where a plug-in registers its tooltip components. */
public interface IWailaClientRegistration {
    void registerBlockComponent(IBlockComponentProvider provider, Class<? extends Block> blockClass);
}
