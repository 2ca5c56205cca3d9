/*
 * Registers the Cosmic Chamber as a machine block tied to its block entity type, constructor and
 * server tick, and changes two parts of its lifecycle. On the server, when the position turns into
 * a different block, the chamber entity is told to retire first. The drop is built directly from
 * the loot context and carries the chamber's saved data.
 */
package io.github.zensavan.singulo.cosmic;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.compat.RemovalAwareBlock;
import io.github.zensavan.singulo.machine.SimpleMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.TypedEntityData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;

/** The Cosmic Chamber block. */
public final class CosmicChamberBlock extends SimpleMachineBlock<CosmicChamberBlockEntity>
		implements RemovalAwareBlock {

	@Override
	protected MapCodec<? extends BaseEntityBlock> codec() {
		// The codec rebuilds the block from its properties alone, through the public constructor.
		return simpleCodec(CosmicChamberBlock::new);
	}

	public CosmicChamberBlock(BlockBehaviour.Properties properties) {
		super(properties, SinguloBlockEntities.COSMIC_CHAMBER,
				CosmicChamberBlockEntity::new, CosmicChamberBlockEntity::serverTick);
	}

	@Override
	public void beforeEntityRemoval(BlockState state, Level level, BlockPos pos,
			BlockState newState, boolean isMoving) {
		// Changes between states of the same block, such as a property update, and calls on the
		// client return early.
		if (state.is(newState.getBlock()) || level.isClientSide()) {
			return;
		}
		// The block is really going away: let the chamber retire before its entity is removed.
		if (level.getBlockEntity(pos) instanceof CosmicChamberBlockEntity chamber) {
			chamber.retireForRemoval();
		}
	}

	@Override
	protected List<ItemStack> getDrops(BlockState state, LootParams.Builder builder) {
		ItemStack drop = new ItemStack(this);
		// With no chamber entity in the loot context, the drop is a plain item that stacks
		// normally.
		if (builder.getOptionalParameter(LootContextParams.BLOCK_ENTITY)
				instanceof CosmicChamberBlockEntity chamber) {
			// Keep the chamber's saved data on the dropped item, which then no longer stacks.
			drop.set(DataComponents.BLOCK_ENTITY_DATA,
					TypedEntityData.of(chamber.getType(),
							chamber.saveCustomOnly(builder.getLevel().registryAccess())));
			// The limit is set whenever a chamber entity is present, even when its saved data is
			// empty.
			drop.set(DataComponents.MAX_STACK_SIZE, 1);
		}
		// This always yields exactly one item, and the loot table is not consulted.
		return List.of(drop);
	}
}
