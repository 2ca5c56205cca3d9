/*
 * Keeps a collector's nine output slots and offers them to automation through a view that only
 * lets items out. Each slot change flags the block entity as changed, so the level saves it. When
 * the block breaks, the stack in each slot drops at the block's position. The slots are written to
 * the "items" tag on save and read back from it on load; subclasses only supply their block entity
 * type.
 */
package io.github.zensavan.singulo.nature;

import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * What the collectors share: output slots, which automation empties on every side and which drop
 * when the block is broken.
 */
public abstract class CollectorBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.BreakListener {
    /** Output slots. */
    static final int SLOTS = 9;

    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // Without this flag, contents changed by automation could be lost when the chunk
            // unloads.
            setChanged();
        }
    };

    protected CollectorBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The output slots; automation can only take from them. */
    public ResourceHandler<ItemResource> transferItems() {
        // Each call wraps the same handler in a new view, so whatever automation takes comes out
        // of the saved slots.
        return new ItemTransferView(items, (slot, resource) -> false, (slot, resource) -> true);
    }

    @Override
    public void onBroken(Level level) {
        for (int i = 0; i < items.getSlots(); i++) {
            Block.popResource(level, worldPosition, items.getStackInSlot(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        tag.put("items", NbtCompat.serialize(items, registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // A tag saved without "items" gives an empty compound here rather than null.
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
    }
}
