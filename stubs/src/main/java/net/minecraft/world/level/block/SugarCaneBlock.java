// Stand-in for Minecraft's SugarCaneBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** Sugar cane. */
public class SugarCaneBlock extends Block {


    public SugarCaneBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SugarCaneBlock> codec() {
        return simpleCodec(SugarCaneBlock::new);
    }
}
