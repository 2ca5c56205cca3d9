// Stand-in for Minecraft's SaplingBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A tree sapling. */
public class SaplingBlock extends Block {


    public SaplingBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends SaplingBlock> codec() {
        return simpleCodec(SaplingBlock::new);
    }
}
