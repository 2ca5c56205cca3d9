/*
 * Adapts a block entity to older hook styles: CompoundTag load and save methods, and a removal
 * callback on its block. The final value-I/O overrides run the base logic first and then pass a
 * tag through ValueIoCompat to the subclass hooks, while removal is routed to blocks implementing
 * RemovalAwareBlock.
 */
package io.github.zensavan.singulo.compat;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** Bridges CompoundTag-based load/save hooks to ValueInput/ValueOutput. */
public abstract class LegacyBlockEntity extends BlockEntity {
    protected LegacyBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    protected final void loadAdditional(ValueInput input) {
        // The subclass reads from a tag built from the same input, after base loading, using that
        // input's registry lookup.
        super.loadAdditional(input);
        loadAdditional(ValueIoCompat.read(input), input.lookup());
    }

    @Override
    protected final void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        ValueIoCompat.write(output, this::saveAdditional);
    }

    /** Hook for subclasses that read their state from a CompoundTag. */
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    /** Hook for subclasses that write their state to a CompoundTag. */
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        // For removal-aware blocks the callback replaces the base side effects entirely, receiving
        // the state now at the position as the new state and moved as false.
        if (level != null && state.getBlock() instanceof RemovalAwareBlock block) {
            block.beforeEntityRemoval(state, level, pos, level.getBlockState(pos), false);
        } else {
            super.preRemoveSideEffects(pos, state);
        }
    }

    @Override
    public void setRemoved() {
        // Only on the client does setRemoved also notify the block, and it does so before the base
        // removal runs.
        if (level != null && level.isClientSide() && getBlockState().getBlock() instanceof RemovalAwareBlock block) {
            block.beforeEntityRemoval(getBlockState(), level, worldPosition, level.getBlockState(worldPosition), false);
        }
        super.setRemoved();
    }
}
