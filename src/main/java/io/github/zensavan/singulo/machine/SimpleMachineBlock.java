package io.github.zensavan.singulo.machine;

import com.mojang.serialization.MapCodec;

import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A machine block with one block entity type and a server ticker: most devices need nothing
 * more, so they are this block with their own type, factory and tick (none for a plain store).
 */
public class SimpleMachineBlock<T extends BlockEntity> extends AbstractMachineBlock {
    private final Supplier<? extends BlockEntityType<? extends T>> type;
    private final BiFunction<BlockPos, BlockState, T> factory;
    private final @Nullable Ticker<T> serverTick;

    public SimpleMachineBlock(BlockBehaviour.Properties properties,
            Supplier<? extends BlockEntityType<? extends T>> type,
            BiFunction<BlockPos, BlockState, T> factory,
            @Nullable Ticker<T> serverTick) {
        super(properties);
        this.type = type;
        this.factory = factory;
        this.serverTick = serverTick;
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The block is rebuilt from its properties with the same type, factory and tick.
        return simpleCodec(properties -> new SimpleMachineBlock<>(properties, type, factory, serverTick));
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return factory.apply(pos, state);
    }

    @Override
    @SuppressWarnings("unchecked")
    public <A extends BlockEntity> @Nullable BlockEntityTicker<A> getTicker(
            Level level, BlockState state, BlockEntityType<A> blockEntityType) {
        // Server only; the entity is checked by type, so the cast to T holds.
        if (level.isClientSide() || blockEntityType != type.get() || serverTick == null) {
            return null;
        }
        return (lvl, pos, st, be) -> serverTick.tick(lvl, pos, st, (T) be);
    }

    /** A block entity's static server tick. */
    @FunctionalInterface
    public interface Ticker<T> {
        void tick(Level level, BlockPos pos, BlockState state, T entity);
    }
}
