package io.github.zensavan.singulo.ruin.lab;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Pressure hull. While {@code sealed} is set it cannot be mined in survival or
 * destroyed by entities; only creative players can break it.
 */
public class PressureHullBlock extends Block {
    public static final BooleanProperty SEALED = BooleanProperty.create("sealed");

    public static boolean isSealed(BlockState state) {
        // The block check comes first, so states of other blocks give false instead of failing on
        // a missing property.
        return state.getBlock() instanceof PressureHullBlock && state.getValue(SEALED);
    }

    /** Cancels breaking a sealed hull unless the breaker is a creative player. */
    public static void onBreak(BreakBlockEvent event) {
        // A sealed hull broken with no player attached is always cancelled; only a creative player
        // gets through.
        if (isSealed(event.getState()) && (event.getPlayer() == null || !event.getPlayer().isCreative())) {
            event.setCanceled(true);
        }
    }

    /** Entities cannot destroy a sealed hull; an unsealed one behaves normally. */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return !isSealed(state) && super.canEntityDestroy(state, level, pos, entity);
    }

    public PressureHullBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // Hulls are unsealed by default; sealing only happens when a state with SEALED set is
        // placed.
        registerDefaultState(stateDefinition.any().setValue(SEALED, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SEALED);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // Sealed hulls make no mining progress at all.
        return state.getValue(SEALED) ? 0f : super.getDestroyProgress(state, player, level, pos);
    }
}
