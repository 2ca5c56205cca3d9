// Stand-in for Minecraft's TintedGlassBlock; the real class ships with the game.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockState;

/** Glass that lets no light through (sky light stops at it as at stone). */
public class TintedGlassBlock extends TransparentBlock {
    public TintedGlassBlock(Properties properties) {
        super(properties);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return false;
    }

    @Override
    protected int getLightDampening(BlockState state) {
        return 15;
    }
}
