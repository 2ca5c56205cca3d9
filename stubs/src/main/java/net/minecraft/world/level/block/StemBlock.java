// Stand-in for Minecraft's StemBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A melon or pumpkin stem. */
public class StemBlock extends Block {


    public StemBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends StemBlock> codec() {
        return simpleCodec(StemBlock::new);
    }
}
