// Stand-in for Minecraft's BambooStalkBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A bamboo stalk. */
public class BambooStalkBlock extends Block {


    public BambooStalkBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BambooStalkBlock> codec() {
        return simpleCodec(BambooStalkBlock::new);
    }
}
