/*
 * Block holder that also works as an ItemLike, resolving to the block's item; toStack makes a
 * single stack of the block.
 */
package io.github.zensavan.singulo.forgecompat;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.block.Block;
import net.minecraftforge.registries.RegistryObject;

public class DeferredBlock<T extends Block> extends DeferredHolder<Block, T> implements ItemLike {
    public DeferredBlock(RegistryObject<T> object) {
        super(object);
    }

    @Override
    public Item asItem() {
        // A block without an item gives air, so toStack then yields an empty stack.
        return get().asItem();
    }

    public ItemStack toStack() {
        return new ItemStack(get());
    }
}
