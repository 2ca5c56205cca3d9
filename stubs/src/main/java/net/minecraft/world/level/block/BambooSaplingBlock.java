// Stand-in for Minecraft's BambooSaplingBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A bamboo shoot. */
public class BambooSaplingBlock extends Block {


    public BambooSaplingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends BambooSaplingBlock> codec() {
        return simpleCodec(BambooSaplingBlock::new);
    }
}
