/*
 * Places and shapes a fluid pipe block whose state records six per-side connection flags, a
 * straightness value, a cover state and waterlogging. A side connects when the neighbor is any
 * FluidPipeBlock or exposes a fluid handler on the facing side through FluidResourceView; the
 * straightness value is then derived from those flags by CableBlock.withStraight. Placement, shape
 * updates and neighbor changes all recompute connections and also pass changed positions to the
 * FluidPipeBlockEntity, so the pipe network can be invalidated. Most physical behavior (hardness,
 * light, collision, breaking, explosions) is handed to ConduitCover together with the value this
 * block would otherwise give.
 */
package io.github.zensavan.singulo.pipe;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.cable.CableBlock;
import io.github.zensavan.singulo.cable.CableProfile;
import io.github.zensavan.singulo.cable.ConduitCover;
import io.github.zensavan.singulo.compat.BlockTooltip;
import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.RemovalAwareBlock;

import java.util.List;
import java.util.Map;
import java.util.function.LongSupplier;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.BaseEntityBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SimpleWaterloggedBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

public class FluidPipeBlock extends BaseEntityBlock implements RemovalAwareBlock, BlockTooltip, SimpleWaterloggedBlock {

    /**
     * Read through capacity() on every call rather than cached, so a supplier-backed pipe can
     * report a changing capacity; the long constructor wraps a fixed value in a constant supplier.
     */
    private final LongSupplier capacity;
    private final PipeProfile profile;

    public FluidPipeBlock(BlockBehaviour.Properties properties, long capacity, PipeProfile profile) {
        this(properties, () -> capacity, profile);
    }

    public FluidPipeBlock(BlockBehaviour.Properties properties, LongSupplier capacity, PipeProfile profile) {
        super(properties);
        this.capacity = capacity;
        this.profile = profile;
        // Every connection flag starts false, and the remaining properties are set explicitly, so
        // the default state does not depend on which state any() returns.
        BlockState state = this.stateDefinition.any();
        for (BooleanProperty property : CableBlock.CONNECTIONS.values()) {
            state = state.setValue(property, false);
        }
        registerDefaultState(state
                .setValue(BlockStateProperties.WATERLOGGED, false)
                .setValue(CableBlock.STRAIGHT, CableProfile.Straight.NONE)
                .setValue(ConduitCover.PROPERTY, ConduitCover.State.NONE));
    }

    public long capacity() {
        return capacity.getAsLong();
    }

    public PipeProfile profile() {
        return profile;
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Long.MAX_VALUE is shown as unlimited; any other value is grouped by %,d, so a capacity
        // of 8000 appears as 8,000 in the default locale.
        tooltip.add((capacity() == Long.MAX_VALUE
                ? Component.translatable("tooltip.singulo.fluid_pipe.unlimited")
                : Component.translatable("tooltip.singulo.fluid_pipe.capacity", String.format("%,d", capacity())))
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // Only the block properties come from the codec; capacity supplier and profile are taken
        // from this instance.
        return simpleCodec(properties -> new FluidPipeBlock(properties, capacity, profile));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // These must be the same properties the constructor sets, because setValue on a property
        // missing from the definition throws.
        CableBlock.CONNECTIONS.values().forEach(builder::add);
        builder.add(CableBlock.STRAIGHT, ConduitCover.PROPERTY, BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged pipe reports a still water source, so the water is rendered and behaves as
        // water in the pipe's space.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The core shape depends on the straightness value, and each side whose flag is true adds
        // that side's arm by union; with only north and south set, the result is core plus two
        // arms. ConduitCover.shape then receives that union.
        VoxelShape shape = profile.core(state.getValue(CableBlock.STRAIGHT));
        for (Map.Entry<Direction, BooleanProperty> entry : CableBlock.CONNECTIONS.entrySet()) {
            if (state.getValue(entry.getValue())) {
                shape = Shapes.or(shape, profile.arm(entry.getKey()));
            }
        }
        return ConduitCover.shape(state, shape);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        return ConduitCover.use(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        ConduitCover.settle(state, level, pos);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return ConduitCover.explosionResistance(state, level, pos, explosion, super.getExplosionResistance(state, level, pos, explosion));
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, ItemStack tool, boolean willHarvest, FluidState fluid) {
        // When breakCover returns true, the super call is skipped and false is returned, so the
        // pipe itself is not destroyed.
        return !ConduitCover.breakCover(state, level, pos, player) && super.onDestroyedByPlayer(state, level, pos, player, tool, willHarvest, fluid);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return ConduitCover.destroyProgress(state, player, level, pos, super.getDestroyProgress(state, player, level, pos));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        return ConduitCover.collision(state, super.getCollisionShape(state, level, pos, context));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        return ConduitCover.occlusion(state);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        return ConduitCover.canEntityDestroy(state, level, pos, entity, super.canEntityDestroy(state, level, pos, entity));
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        return ConduitCover.inlaid(state);
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        return ConduitCover.inlaid(state) ? ConduitCover.lightEmission(state, level, pos) : super.getLightEmission(state, level, pos);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // The cover's sound is used only when the cover is inlaid and the block entity actually
        // holds a non-null cover state.
        if (ConduitCover.inlaid(state) && level.getBlockEntity(pos) instanceof ConduitCover.Holder holder && holder.coverState() != null) {
            return holder.coverState().getSoundType(level, pos, entity);
        }
        return super.getSoundType(state, level, pos, entity);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Waterlogging blocks skylight whatever the cover or default says.
        return !state.getValue(BlockStateProperties.WATERLOGGED) && (ConduitCover.passesLight(state) || super.propagatesSkylightDown(state));
    }

    @Override
    protected int getLightDampening(BlockState state) {
        // Dampening drops to 0 only when the cover passes light and the pipe is not waterlogged.
        return ConduitCover.passesLight(state) && !state.getValue(BlockStateProperties.WATERLOGGED) ? 0 : super.getLightDampening(state);
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return ConduitCover.passesLight(state) ? 1.0f : super.getShadeBrightness(state, level, pos);
    }

    /**
     * Recomputes all six sides from the live world, then derives the straightness value from the
     * new flags.
     */
    private static BlockState connections(BlockState state, Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            state = state.setValue(CableBlock.CONNECTIONS.get(direction), connects(level, pos, direction));
        }
        return CableBlock.withStraight(state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // The pipe starts waterlogged when the clicked position's fluid state is Fluids.WATER.
        return connections(defaultBlockState()
                        .setValue(BlockStateProperties.WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).is(Fluids.WATER)),
                context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // Scheduling a water tick keeps water spreading from a waterlogged pipe after shape
        // changes.
        if (state.getValue(BlockStateProperties.WATERLOGGED)) {
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // The block entity checks first whether the changed neighbor leaves its network stale.
        if (level.getBlockEntity(pos) instanceof FluidPipeBlockEntity pipe) {
            pipe.neighborChanged(neighbor);
        }
        // Only the side that changed is recomputed. When the reader is not a full Level, the
        // handler lookup in connects cannot run, so only a neighboring pipe block counts as a
        // connection.
        return CableBlock.withStraight(state.setValue(CableBlock.CONNECTIONS.get(direction),
                level instanceof Level lv ? connects(lv, pos, direction) : neighborState.getBlock() instanceof FluidPipeBlock));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, Orientation orientation, boolean moved) {
        // No direction is chosen from the orientation, so all six neighbors are reported to the
        // block entity.
        if (level.getBlockEntity(pos) instanceof FluidPipeBlockEntity pipe) {
            for (Direction direction : Direction.values()) {
                pipe.neighborChanged(pos.relative(direction));
            }
        }
        BlockState updated = connections(state, level, pos);
        // Block states are canonical instances, so reference inequality means a flag really
        // changed. UPDATE_CLIENTS only syncs the change and does not notify neighbors again.
        if (updated != state) {
            level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void beforeEntityRemoval(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The cover is dropped first. The network is invalidated only on the server and only when
        // the block becomes a different block, so a pipe-to-pipe state change such as a connection
        // update leaves it intact.
        ConduitCover.dropOnRemove(state, level, pos, newState);
        if (!state.is(newState.getBlock()) && !level.isClientSide() && level.getBlockEntity(pos) instanceof FluidPipeBlockEntity pipe) {
            pipe.invalidateNetwork();
        }
    }

    static boolean connects(Level level, BlockPos pos, Direction direction) {
        BlockPos neighbor = pos.relative(direction);
        // An unloaded neighbor counts as unconnected, so the lookup never loads a chunk.
        if (!level.isLoaded(neighbor)) {
            return false;
        }
        // Any FluidPipeBlock connects regardless of capacity or profile. Other blocks need a fluid
        // handler on the side facing this pipe.
        return level.getBlockState(neighbor).getBlock() instanceof FluidPipeBlock
                || FluidResourceView.find(level, neighbor, direction.getOpposite()) != null;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        return new FluidPipeBlockEntity(pos, state);
    }
}
