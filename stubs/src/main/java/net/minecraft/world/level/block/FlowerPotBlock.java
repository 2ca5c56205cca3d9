// Stand-in for Minecraft's FlowerPotBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import com.mojang.serialization.MapCodec;

/** A flower pot, empty or holding a plant. */
public class FlowerPotBlock extends Block {
    private final Block potted;

    public FlowerPotBlock(Block potted, Properties properties) {
        super(properties);
        this.potted = potted;
    }

    @Override
    protected MapCodec<? extends FlowerPotBlock> codec() {
        return simpleCodec(p -> new FlowerPotBlock(potted, p));
    }

    public Block getPotted() {
        return potted;
    }
}
