/*
 * A coffee maker run by two state properties. Cocoa beans start a brew only while none is running,
 * a tick scheduled BREW_TICKS ahead turns the brew into a full pot, and each glass bottle used on
 * it takes one cup until the pot is empty. All world changes happen on the server; the client only
 * reports success so that the hand swings.
 */
package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The lab kitchen's coffee maker: a cocoa bean starts a brew, the finished pot holds
 * {@link #MAX_CUPS} cups, and each glass bottle draws one cup of {@code singulo:coffee}.
 */
public class CoffeeMakerBlock extends Block {
    /**
     * Rebuilds the block from its properties alone.
     */
    public static final MapCodec<CoffeeMakerBlock> CODEC = simpleCodec(CoffeeMakerBlock::new);
    /** Whether a brew is running. */
    public static final BooleanProperty BREWING = BooleanProperty.create("brewing");
    /** Cups left in the pot. */
    public static final IntegerProperty CUPS = IntegerProperty.create("cups", 0, 3);

    /** Cups one brew makes. */
    public static final int MAX_CUPS = 3;
    /** Ticks a brew takes. */
    public static final int BREW_TICKS = 100;

    public CoffeeMakerBlock(BlockBehaviour.Properties properties) {
        super(properties);
        // A placed coffee maker starts idle with an empty pot.
        registerDefaultState(stateDefinition.any().setValue(BREWING, false).setValue(CUPS, 0));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(BREWING, CUPS);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player,
            InteractionHand hand, BlockHitResult hit) {
        // Beans are taken only while no brew is running. A pot that still has cups can be
        // rebrewed, and tick then resets it to MAX_CUPS.
        if (stack.is(Items.COCOA_BEANS) && !state.getValue(BREWING)) {
            // Only the server consumes the bean, changes the state and schedules the tick.
            if (!level.isClientSide()) {
                stack.consume(1, player);
                level.setBlock(pos, state.setValue(BREWING, true), Block.UPDATE_ALL);
                // tick() runs 100 ticks later and ends the brew.
                level.scheduleTick(pos, this, BREW_TICKS);
                level.playSound(null, pos, SoundEvents.BREWING_STAND_BREW, SoundSource.BLOCKS, 0.8F, 1.2F);
            }
            // The client reports SUCCESS and the server SUCCESS_SERVER; either one ends the
            // interaction here.
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }
        // Bottles are taken only while at least one cup is left; on an empty pot they fall through
        // to the final return.
        if (stack.is(Items.GLASS_BOTTLE) && state.getValue(CUPS) > 0) {
            if (!level.isClientSide()) {
                stack.consume(1, player);
                // The coffee item is looked up by its id in the item registry at each use.
                ItemStack coffee = new ItemStack(BuiltInRegistries.ITEM.getValue(Singulo.id("coffee")));
                // If the inventory cannot take the coffee, it is dropped at the player instead.
                if (!player.getInventory().add(coffee)) {
                    player.drop(coffee, false);
                }
                // Each bottle lowers the count by one, 3 to 2 to 1 to 0, and CUPS never goes below
                // 0 because of the guard above.
                level.setBlock(pos, state.setValue(CUPS, state.getValue(CUPS) - 1), Block.UPDATE_ALL);
                level.playSound(null, pos, SoundEvents.BOTTLE_FILL, SoundSource.BLOCKS, 1.0F, 1.0F);
            }
            return level.isClientSide() ? InteractionResult.SUCCESS : InteractionResult.SUCCESS_SERVER;
        }
        // Any other item, or a use that fails its condition, lets the game go on to the empty-hand
        // interaction.
        return InteractionResult.TRY_WITH_EMPTY_HAND;
    }

    /** The brew finishes: the pot is full. */
    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // The guard makes a tick that reaches an idle block do nothing.
        if (state.getValue(BREWING)) {
            // Ends the brew and fills the pot in one state change.
            level.setBlock(pos, state.setValue(BREWING, false).setValue(CUPS, MAX_CUPS), Block.UPDATE_ALL);
        }
    }
}
