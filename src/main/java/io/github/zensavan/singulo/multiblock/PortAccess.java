package io.github.zensavan.singulo.multiblock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.neoforged.neoforge.capabilities.BlockCapability;

import org.jspecify.annotations.Nullable;

/**
 * ポート位置ごとの capability を返す。
 */
public interface PortAccess {
    <T> @Nullable T portCapability(BlockPos pos, BlockCapability<T, Direction> cap);
}
