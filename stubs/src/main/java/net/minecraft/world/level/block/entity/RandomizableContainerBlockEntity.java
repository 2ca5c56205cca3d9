// Stand-in for Minecraft's RandomizableContainerBlockEntity; the real class ships with the game.
package net.minecraft.world.level.block.entity;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootTable;

import org.jspecify.annotations.Nullable;

/** A container that may still hold an unrolled loot table. */
public abstract class RandomizableContainerBlockEntity extends BaseContainerBlockEntity {
    protected @Nullable ResourceKey<LootTable> lootTable;

    protected RandomizableContainerBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, int size) {
        super(type, pos, state, size);
    }

    public @Nullable ResourceKey<LootTable> getLootTable() {
        return lootTable;
    }
}
