// Stand-in for Minecraft's BoneMealItem; the real class ships with the game.
package net.minecraft.world.item;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BonemealableBlock;
import net.minecraft.world.level.block.state.BlockState;

/** Bone meal: grows a crop or sapling that takes it. */
public class BoneMealItem extends Item {
    public BoneMealItem(Properties properties) {
        super(properties);
    }

    /**
     * Applies one bone meal to the block: true (and one item used) when the block takes bone
     * meal; on the server the growth then succeeds or not by the block's own chance.
     */
    public static boolean growCrop(ItemStack stack, Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        if (!(state.getBlock() instanceof BonemealableBlock block) || !block.isValidBonemealTarget(level, pos, state)) {
            return false;
        }
        if (level instanceof ServerLevel server) {
            if (block.isBonemealSuccess(level, level.getRandom(), pos, state)) {
                block.performBonemeal(server, level.getRandom(), pos, state);
            }
            stack.shrink(1);
        }
        return true;
    }
}
