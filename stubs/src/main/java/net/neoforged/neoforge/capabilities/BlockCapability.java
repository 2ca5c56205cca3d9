// Stand-in for NeoForge's BlockCapability; the real class ships with NeoForge.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A capability of blocks. Providers come from {@link RegisterCapabilitiesEvent}; {@link
 * #getCapability(Level, BlockPos, BlockState, BlockEntity, Object)} is the lookup that the level's
 * {@code getCapability} uses.
 */
public final class BlockCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<Identifier, BlockCapability<?, ?>> BY_NAME = new ConcurrentHashMap<>();

    private final Map<Block, List<IBlockCapabilityProvider<T, C>>> blockProviders = new IdentityHashMap<>();
    private final Map<BlockEntityType<?>, List<ICapabilityProvider<BlockEntity, C, T>>> blockEntityProviders = new IdentityHashMap<>();
    private final List<IBlockCapabilityProvider<T, C>> fallbacks = new ArrayList<>();

    private BlockCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> BlockCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        return (BlockCapability<T, C>) BY_NAME.computeIfAbsent(name, n -> new BlockCapability<>(n, typeClass, contextClass));
    }

    public static <T> BlockCapability<T, @Nullable Direction> createSided(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Direction.class);
    }

    public static <T> BlockCapability<T, @Nullable Void> createVoid(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    /** Every capability created so far. */
    public static List<BlockCapability<?, ?>> getAll() {
        return List.copyOf(BY_NAME.values());
    }

    synchronized void addBlockProvider(IBlockCapabilityProvider<T, C> provider, Block block) {
        blockProviders.computeIfAbsent(block, b -> new ArrayList<>()).add(provider);
    }

    @SuppressWarnings("unchecked")
    synchronized <BE extends BlockEntity> void addBlockEntityProvider(BlockEntityType<BE> type, ICapabilityProvider<? super BE, C, T> provider) {
        blockEntityProviders.computeIfAbsent(type, t -> new ArrayList<>()).add((ICapabilityProvider<BlockEntity, C, T>) provider);
    }

    /** A provider asked last, for every block, when no registered provider answered. */
    synchronized void addFallback(IBlockCapabilityProvider<T, C> provider) {
        fallbacks.add(provider);
    }

    /**
     * Looks the capability up at pos. A null state or block entity is read from the level.
     */
    public @Nullable T getCapability(Level level, BlockPos pos, @Nullable BlockState state,
            @Nullable BlockEntity blockEntity, C context) {
        // Here a null state is always read from the level, even when a block entity is passed in;
        // NeoForge takes it from that block entity in that case.
        if (state == null) {
            state = level.getBlockState(pos);
        }
        if (blockEntity == null && state.hasBlockEntity()) {
            blockEntity = level.getBlockEntity(pos);
        }
        List<IBlockCapabilityProvider<T, C>> forBlock;
        List<ICapabilityProvider<BlockEntity, C, T>> forBlockEntity;
        List<IBlockCapabilityProvider<T, C>> last;
        synchronized (this) {
            forBlock = List.copyOf(blockProviders.getOrDefault(state.getBlock(), List.of()));
            forBlockEntity = blockEntity == null ? List.of()
                    : List.copyOf(blockEntityProviders.getOrDefault(blockEntity.getType(), List.of()));
            last = List.copyOf(fallbacks);
        }
        for (IBlockCapabilityProvider<T, C> provider : forBlock) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        // The stub asks providers in a fixed order: all block providers first, then block-entity
        // providers (only while the block entity is not removed), then fallbacks. NeoForge
        // registers block-entity providers as block providers, so they share one per-block list in
        // registration order.
        if (blockEntity != null && !blockEntity.isRemoved()) {
            for (ICapabilityProvider<BlockEntity, C, T> provider : forBlockEntity) {
                T found = provider.getCapability(blockEntity, context);
                if (found != null) {
                    return found;
                }
            }
        }
        for (IBlockCapabilityProvider<T, C> provider : last) {
            T found = provider.getCapability(level, pos, state, blockEntity, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
