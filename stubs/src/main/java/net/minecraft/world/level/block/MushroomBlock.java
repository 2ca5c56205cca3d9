// Stand-in for Minecraft's MushroomBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;


/** A small mushroom. */
public class MushroomBlock extends Block {


    public MushroomBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected MapCodec<? extends MushroomBlock> codec() {
        return simpleCodec(MushroomBlock::new);
    }
}
