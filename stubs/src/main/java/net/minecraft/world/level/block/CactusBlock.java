// Stand-in for Minecraft's CactusBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A cactus. */
public class CactusBlock extends Block {


    public CactusBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends CactusBlock> codec() {
        return simpleCodec(CactusBlock::new);
    }
}
