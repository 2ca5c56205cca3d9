/*
 * A wall terminal that faces the player who placed it and stores a log number from 0 to 15 in its
 * block state. Right-clicking it on the server sends that log's title and text to the player as
 * two chat messages and plays a click. lines() turns the stored number into the two translated,
 * coloured messages.
 */
package io.github.zensavan.singulo.ruin.lab;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.compat.Interactions;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.HorizontalDirectionalBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;
import net.minecraft.world.phys.BlockHitResult;

public class LabTerminalBlock extends HorizontalDirectionalBlock {
    public static final MapCodec<LabTerminalBlock> CODEC = simpleCodec(LabTerminalBlock::new);
    /**
     * Twelve regular logs (0-11) plus four extra variants (12-15) give exactly the sixteen values
     * the LOG property allows.
     */
    public static final int LOGS = 12;
    public static final int RUIN_LOGS = 4;
    public static final IntegerProperty LOG = IntegerProperty.create("log", 0, 15);

    public LabTerminalBlock(BlockBehaviour.Properties properties) {
        super(properties);
        registerDefaultState(stateDefinition.any().setValue(FACING, Direction.NORTH).setValue(LOG, 0));
    }

    @Override
    protected MapCodec<? extends HorizontalDirectionalBlock> codec() {
        return CODEC;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(FACING, LOG);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The terminal faces back toward the placer, opposite the way they look. LOG keeps its
        // default of 0, so a freshly placed terminal shows log 0.
        return defaultBlockState().setValue(FACING, context.getHorizontalDirection().getOpposite());
    }

    /** The two chat lines (title and text) a log variant shows. Variants 12-15 are
     *  used as they are; any other value wraps into the regular logs 0-11. */
    public static Component[] lines(int log) {
        // Worked cases: 13 lies in 12..15 and stays 13; 16 becomes floorMod(16, 12) = 4; -1
        // becomes 11, because floorMod never returns a negative value.
        int index = log >= LOGS && log < LOGS + RUIN_LOGS ? log : Math.floorMod(log, LOGS);
        return new Component[] {
                Component.translatable("lab.singulo.log." + index + ".title").withStyle(ChatFormatting.GOLD),
                Component.translatable("lab.singulo.log." + index).withStyle(ChatFormatting.GRAY)
        };
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos, Player player, BlockHitResult result) {
        // Messages and sound are produced only on the server. Passing a null player to playSound
        // means the user also hears the click, along with everyone nearby.
        if (!level.isClientSide()) {
            for (Component line : lines(state.getValue(LOG))) player.sendSystemMessage(line);
            level.playSound(null, pos, SoundEvents.UI_BUTTON_CLICK.value(), SoundSource.BLOCKS, 0.6f, 1.6f);
        }
        return Interactions.sidedSuccess(level.isClientSide());
    }
}
