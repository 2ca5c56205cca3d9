package io.github.zensavan.singulo.gravity;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * A gravity panel: the low-gravity panel and the zero-gravity block. Panels that touch face to
 * face form one power group together with the crafted Rayleigh panels among them; a receiver
 * ({@link GravityReceiverBlockEntity}) next to the group pays each panel's power every tick and
 * switches POWERED. A powered zero-gravity block makes the column above it weightless
 * ({@link ZeroGravity}) as high as the group's controllers say.
 */
public class GravityPanelBlock extends Block {
    /** Whether the panel's power was paid this tick. */
    public static final BooleanProperty POWERED = BlockStateProperties.POWERED;

    private final boolean zeroGravity;

    public GravityPanelBlock(BlockBehaviour.Properties properties, boolean zeroGravity) {
        super(properties);
        this.zeroGravity = zeroGravity;
        registerDefaultState(stateDefinition.any().setValue(POWERED, false));
    }

    @Override
    protected MapCodec<? extends Block> codec() {
        return simpleCodec(properties -> new GravityPanelBlock(properties, zeroGravity));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(POWERED);
    }

    /** Whether this is the zero-gravity block, whose cost and zone follow the group's height. */
    public boolean zeroGravity() {
        return zeroGravity;
    }

    /** Whether the state belongs to a power group: a gravity panel or a crafted Rayleigh panel. */
    static boolean joins(BlockState state) {
        return state.getBlock() instanceof GravityPanelBlock
                || state.getBlock() instanceof RayleighPanelBlock rayleigh && !rayleigh.lab();
    }

    /**
     * The panel group reached from the given positions' neighbours, nearest first. Only loaded
     * blocks are followed.
     */
    static List<BlockPos> group(Level level, Collection<BlockPos> from) {
        List<BlockPos> panels = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>(from);
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        for (BlockPos start : from) {
            for (Direction side : Direction.values()) {
                BlockPos next = start.relative(side);
                if (seen.add(next) && level.isLoaded(next) && joins(level.getBlockState(next))) {
                    queue.add(next);
                }
            }
        }
        while (!queue.isEmpty()) {
            BlockPos pos = queue.poll();
            panels.add(pos);
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                if (seen.add(next) && level.isLoaded(next) && joins(level.getBlockState(next))) {
                    queue.add(next);
                }
            }
        }
        return panels;
    }

    /** The controllers touching any panel of the group, in the group's order. */
    static List<ZeroGravityControllerBlockEntity> controllers(Level level, List<BlockPos> panels) {
        List<ZeroGravityControllerBlockEntity> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        for (BlockPos pos : panels) {
            for (Direction side : Direction.values()) {
                BlockPos next = pos.relative(side);
                if (seen.add(next) && level.isLoaded(next)
                        && level.getBlockEntity(next) instanceof ZeroGravityControllerBlockEntity controller) {
                    found.add(controller);
                }
            }
        }
        return found;
    }
}
