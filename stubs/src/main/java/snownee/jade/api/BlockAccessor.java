// Stand-in for Jade's BlockAccessor; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A block being looked at. */
public interface BlockAccessor extends Accessor {
    BlockPos getPosition();

    BlockState getBlockState();

    @Nullable BlockEntity getBlockEntity();
}
