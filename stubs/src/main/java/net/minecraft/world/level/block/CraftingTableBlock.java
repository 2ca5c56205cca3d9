// Stand-in for Minecraft's CraftingTableBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A crafting table. */
public class CraftingTableBlock extends Block {


    public CraftingTableBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CraftingTableBlock> codec() {
        return simpleCodec(CraftingTableBlock::new);
    }
}
