/*
 * Defines a cable block whose state carries six connection flags, a STRAIGHT axis, a cover state
 * and waterlogging. The connection flags are recomputed from the neighbours on placement, on shape
 * updates and on neighbour changes, and withStraight is reapplied each time so STRAIGHT always
 * follows the final flags. Shape, collision, light, breaking and explosion behaviour go through
 * ConduitCover, which receives the cable's own vanilla value as the fallback. The block entity
 * hears of every neighbour change, and leaves its network only when the block is replaced by a
 * different block.
 */
package io.github.zensavan.singulo.cable;

import com.mojang.serialization.MapCodec;

import io.github.zensavan.singulo.compat.BlockTooltip;
import io.github.zensavan.singulo.compat.RemovalAwareBlock;

import java.util.EnumMap;
import java.util.List;
import java.util.Map;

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
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityTicker;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.jspecify.annotations.Nullable;

/**
 * A power cable of one {@link CableProfile} tier. Connection flags and the straight variant are
 * shared with fluid pipes; energy is moved by the {@link EnergyNetwork} that the block entities
 * join, so the block has no ticker. Covers are handled by ConduitCover.
 */
public class CableBlock extends BaseEntityBlock implements RemovalAwareBlock, BlockTooltip, SimpleWaterloggedBlock {
    /** One connection flag per side, also used by fluid pipes. */
    public static final Map<Direction, BooleanProperty> CONNECTIONS = connections();
    /** The straight variant, also used by fluid pipes. */
    public static final EnumProperty<CableProfile.Straight> STRAIGHT =
            EnumProperty.create("straight", CableProfile.Straight.class);

    /**
     * The tier this block was registered with; capacity, loss and the shapes all read from it, and
     * the codec rebuilds the block with it.
     */
    private final CableProfile profile;

    /** The default state has no connections, no water, no straight run and no cover. */
    public CableBlock(BlockBehaviour.Properties properties, CableProfile profile) {
        // createBlockStateDefinition runs inside this super call, before profile is assigned, so
        // it must not read profile.
        super(properties);
        this.profile = profile;
        // any() is just some valid state, so each property is set explicitly below to get a known
        // default.
        BlockState state = this.stateDefinition.any();
        for (BooleanProperty property : CONNECTIONS.values()) {
            state = state.setValue(property, false);
        }
        // The cover property and WATERLOGGED must already be in the state definition
        // (createBlockStateDefinition) or setValue would throw.
        registerDefaultState(state
                .setValue(BlockStateProperties.WATERLOGGED, false)
                .setValue(STRAIGHT, CableProfile.Straight.NONE)
                .setValue(ConduitCover.PROPERTY, ConduitCover.State.NONE));
    }

    /**
     * One property per direction, named after the direction's serialized name, for example
     * "north"; the copy is immutable, so the shared map cannot be altered.
     */
    private static Map<Direction, BooleanProperty> connections() {
        Map<Direction, BooleanProperty> map = new EnumMap<>(Direction.class);
        for (Direction direction : Direction.values()) {
            map.put(direction, BooleanProperty.create(direction.getSerializedName()));
        }
        return Map.copyOf(map);
    }

    /**
     * Sets STRAIGHT to the axis whose two faces are the only connections, or NONE. Call after
     * every connection flag is final.
     */
    public static BlockState withStraight(BlockState state) {
        // STRAIGHT is reset to NONE whenever the flags are not exactly one opposite pair.
        CableProfile.Straight straight = CableProfile.Straight.NONE;
        // Counts set flags first: a third connection rules out a straight run even if an opposite
        // pair exists, for example north, south and up give NONE.
        int count = 0;
        for (Map.Entry<Direction, BooleanProperty> entry : CONNECTIONS.entrySet()) {
            if (state.getValue(entry.getValue())) count++;
        }
        // With exactly two flags, only an axis whose both faces are set qualifies; north plus
        // south gives Z, north plus east gives NONE.
        if (count == 2) {
            for (Direction.Axis axis : Direction.Axis.values()) {
                if (state.getValue(CONNECTIONS.get(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.POSITIVE)))
                        && state.getValue(CONNECTIONS.get(Direction.fromAxisAndDirection(axis, Direction.AxisDirection.NEGATIVE)))) {
                    straight = switch (axis) {
                        case X -> CableProfile.Straight.X;
                        case Y -> CableProfile.Straight.Y;
                        case Z -> CableProfile.Straight.Z;
                    };
                }
            }
        }
        return state.setValue(STRAIGHT, straight);
    }

    public CableProfile profile() {
        return profile;
    }

    /** FE per tick one cable carries; the network's budget for this block. */
    public long capacity() {
        // Long.MAX_VALUE is the profile's way of saying there is no limit; the tooltip shows it as
        // unlimited.
        return profile.capacity();
    }

    public double lossPerBlock() {
        return profile.lossPerBlock();
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext context, List<Component> tooltip, TooltipFlag flag) {
        // Capacity is formatted with grouping separators of the default locale, so 12800 shows as
        // 12,800.
        tooltip.add((capacity() == Long.MAX_VALUE
                ? Component.translatable("tooltip.singulo.cable.unlimited")
                : Component.translatable("tooltip.singulo.cable.capacity", String.format("%,d", capacity())))
                .withStyle(ChatFormatting.AQUA));
    }

    @Override
    protected MapCodec<? extends BaseEntityBlock> codec() {
        // The lambda captures this block's profile, so a block decoded from the codec keeps the
        // same tier.
        return simpleCodec(properties -> new CableBlock(properties, profile));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        CONNECTIONS.values().forEach(builder::add);
        // All six connection properties plus STRAIGHT, cover and WATERLOGGED; the constructor's
        // default state sets every one of them.
        builder.add(STRAIGHT, ConduitCover.PROPERTY, BlockStateProperties.WATERLOGGED);
    }

    @Override
    protected RenderShape getRenderShape(BlockState state) {
        return RenderShape.MODEL;
    }

    /** Energy moves through the network on insertion, so no cable ticks. */
    @Override
    public <T extends BlockEntity> @Nullable BlockEntityTicker<T> getTicker(Level level, BlockState state, BlockEntityType<T> type) {
        // Returning null means the game creates no ticker for the cable's block entity.
        return null;
    }

    @Override
    protected FluidState getFluidState(BlockState state) {
        // A waterlogged cable reports a still water source, so the water shows and behaves as a
        // source block.
        return state.getValue(BlockStateProperties.WATERLOGGED) ? Fluids.WATER.getSource(false) : super.getFluidState(state);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // The core depends on STRAIGHT, so a straight run can use a different core than a
        // junction; each connected side then adds its arm.
        VoxelShape shape = profile.core(state.getValue(STRAIGHT));
        for (Map.Entry<Direction, BooleanProperty> entry : CONNECTIONS.entrySet()) {
            if (state.getValue(entry.getValue())) {
                shape = Shapes.or(shape, profile.arm(entry.getKey()));
            }
        }
        // The cover gets the final say over the combined cable shape.
        return ConduitCover.shape(state, shape);
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos, Player player, InteractionHand hand, BlockHitResult hit) {
        // Every right-click goes to the cover logic; the cable itself has no use action.
        return ConduitCover.use(stack, state, level, pos, player, hand, hit);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        // Scheduled block ticks on a cable are only used to settle the cover.
        ConduitCover.settle(state, level, pos);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // The vanilla resistance is passed in as the value to use when the cover does not override
        // it.
        return ConduitCover.explosionResistance(state, level, pos, explosion, super.getExplosionResistance(state, level, pos, explosion));
    }

    @Override
    public boolean onDestroyedByPlayer(BlockState state, Level level, BlockPos pos, Player player, ItemStack tool, boolean willHarvest, FluidState fluid) {
        // A broken cover leaves the cable in place.
        if (ConduitCover.breakCover(state, level, pos, player)) return false;
        // Runs before super removes the block, while the block entity is still in the level.
        CableBlockEntity.clearConnectedDisplay(level, pos);
        return super.onDestroyedByPlayer(state, level, pos, player, tool, willHarvest, fluid);
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        // The cover may change how fast the block breaks; otherwise the vanilla progress is used.
        return ConduitCover.destroyProgress(state, player, level, pos, super.getDestroyProgress(state, player, level, pos));
    }

    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Collision starts from the vanilla collision shape, which follows getShape, and the cover
        // may replace it.
        return ConduitCover.collision(state, super.getCollisionShape(state, level, pos, context));
    }

    @Override
    protected VoxelShape getOcclusionShape(BlockState state) {
        // Occlusion comes wholly from the cover, so an uncovered cable does not hide neighbouring
        // faces.
        return ConduitCover.occlusion(state);
    }

    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // The vanilla answer is the fallback; the cover may decide whether an entity can destroy
        // the block.
        return ConduitCover.canEntityDestroy(state, level, pos, entity, super.canEntityDestroy(state, level, pos, entity));
    }

    @Override
    public boolean hasDynamicLightEmission(BlockState state) {
        // Only an inlaid cover can make light emission vary, so plain cables skip the dynamic
        // light lookup.
        return ConduitCover.inlaid(state);
    }

    @Override
    public int getLightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // The cover's light level applies only when it is inlaid; otherwise the block's normal
        // emission applies.
        return ConduitCover.inlaid(state) ? ConduitCover.lightEmission(state, level, pos) : super.getLightEmission(state, level, pos);
    }

    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        // Water in the block always stops skylight passing down, whatever the cover.
        return !state.getValue(BlockStateProperties.WATERLOGGED) && (ConduitCover.passesLight(state) || super.propagatesSkylightDown(state));
    }

    @Override
    protected int getLightDampening(BlockState state) {
        // Light dampening drops to 0 only for a light-passing cover in a dry block.
        return ConduitCover.passesLight(state) && !state.getValue(BlockStateProperties.WATERLOGGED) ? 0 : super.getLightDampening(state);
    }

    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        // A light-passing cover is shaded at full brightness, like glass.
        return ConduitCover.passesLight(state) ? 1.0f : super.getShadeBrightness(state, level, pos);
    }

    /**
     * Sets all six flags before calling withStraight once, so STRAIGHT is derived from the
     * finished set.
     */
    private static BlockState connections(BlockState state, Level level, BlockPos pos) {
        for (Direction direction : Direction.values()) {
            state = state.setValue(CONNECTIONS.get(direction), connects(level, pos, direction));
        }
        return withStraight(state);
    }

    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        // Only a water source (Fluids.WATER, not flowing water) at the clicked position makes the
        // placed cable waterlogged.
        return connections(defaultBlockState()
                        .setValue(BlockStateProperties.WATERLOGGED, context.getLevel().getFluidState(context.getClickedPos()).is(Fluids.WATER)),
                context.getLevel(), context.getClickedPos());
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction direction, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // Keeps the contained water flowing into its neighbours, as vanilla waterlogged blocks do.
        if (state.getValue(BlockStateProperties.WATERLOGGED)) {
            ticks.scheduleTick(pos, Fluids.WATER, Fluids.WATER.getTickDelay(level));
        }
        // The block entity hears of the changed neighbour before the state is rebuilt.
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
            cable.neighborChanged(neighbor);
        }
        // Only the changed side's flag is recomputed; without a full Level there is no loading or
        // capability check, so only a neighbouring cable counts as a connection.
        return withStraight(state.setValue(CONNECTIONS.get(direction),
                level instanceof Level lv ? connects(lv, pos, direction) : neighborState.getBlock() instanceof CableBlock));
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block block, @Nullable Orientation orientation, boolean moved) {
        // This callback does not say which side changed, so all six neighbours are reported.
        if (level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
            for (Direction direction : Direction.values()) {
                cable.neighborChanged(pos.relative(direction));
            }
        }
        // BlockState instances are shared per value set, so an unchanged set of flags returns the
        // same object and skips the write.
        BlockState updated = connections(state, level, pos);
        if (updated != state) {
            // UPDATE_CLIENTS only: the new flags are sent to clients without notifying neighbours
            // again, which avoids a chain of updates.
            level.setBlock(pos, updated, Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public void beforeEntityRemoval(BlockState state, Level level, BlockPos pos, BlockState newState, boolean moved) {
        // The cover is dropped on any removal, before the network check.
        ConduitCover.dropOnRemove(state, level, pos, newState);
        // Only a real removal leaves the network; a state change of the same block keeps it.
        if (!state.is(newState.getBlock()) && level.getBlockEntity(pos) instanceof CableBlockEntity cable) {
            // Leaving the network here, while the block entity still exists, lets the network drop
            // this cable.
            cable.leaveNetwork();
        }
    }

    /**
     * Any cable connects to any other cable, whatever its tier; a device connects when it offers
     * energy on the facing side. An unloaded neighbour never connects.
     */
    static boolean connects(Level level, BlockPos pos, Direction direction) {
        // Only the single block on the given side is checked.
        BlockPos neighbor = pos.relative(direction);
        if (!level.isLoaded(neighbor)) {
            // An unloaded neighbour is not read, so it never causes a chunk load.
            return false;
        }
        // The energy capability is queried on the neighbour's face that points back at this cable.
        return level.getBlockState(neighbor).getBlock() instanceof CableBlock
                || level.getCapability(Capabilities.Energy.BLOCK, neighbor, direction.getOpposite()) != null;
    }

    @Override
    public @Nullable BlockEntity newBlockEntity(BlockPos pos, BlockState state) {
        // Each cable gets its own block entity; that entity is what joins the energy network.
        return new CableBlockEntity(pos, state);
    }
}
