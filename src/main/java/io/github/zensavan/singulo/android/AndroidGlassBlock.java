package io.github.zensavan.singulo.android;

import io.github.zensavan.singulo.block.GlassJoin;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.PipeBlock;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.pathfinder.PathType;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.EntityCollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * Glass wall that is solid for one side and passable for the other, chosen
 * by {@link #gate()}: a gate lets androids through and blocks everything
 * else, a plain wall blocks androids and lets everything else through.
 */
public class AndroidGlassBlock extends TransparentBlock {
    /**
     * True lets androids through and blocks every other entity; false does the reverse.
     */
    private final boolean gate;
    /**
     * Whether the block joins up with neighbouring blocks of the same kind.
     */
    private final boolean connected;

    public AndroidGlassBlock(BlockBehaviour.Properties properties, boolean gate, boolean connected) {
        super(properties);
        this.gate = gate;
        this.connected = connected;
        // Connections always exist as properties; the disconnected wall just
        // never turns any of them on.
        BlockState state = stateDefinition.any();
        for (var property : PipeBlock.PROPERTY_BY_DIRECTION.values()) state = state.setValue(property, false);
        registerDefaultState(state);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        // All six connection properties must be declared here, or the setValue calls in the
        // constructor and on placement throw.
        builder.add(PipeBlock.NORTH, PipeBlock.SOUTH, PipeBlock.EAST, PipeBlock.WEST, PipeBlock.UP, PipeBlock.DOWN);
    }

    public boolean gate() {
        return gate;
    }

    private static boolean android(CollisionContext context) {
        // Only an entity-backed context can name an android; any other collision query counts as
        // non-android.
        return context instanceof EntityCollisionContext ec && ec.getEntity() instanceof RuinAndroid;
    }

    /** Solid for the blocked side, open for the other. */
    @Override
    protected VoxelShape getCollisionShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext context) {
        // Gate: android gets empty, others a full cube. Wall: android gets a full cube, others
        // empty.
        return android(context) != gate ? Shapes.block() : Shapes.empty();
    }

    /** Pathfinding sees the same wall the collision shape gives. */
    @Override
    public @Nullable PathType getBlockPathType(BlockState state, BlockGetter level, BlockPos pos, @Nullable Mob mob) {
        // A null mob counts as non-android, so a gate reports BLOCKED and a wall OPEN.
        return (mob instanceof RuinAndroid) != gate ? PathType.BLOCKED : PathType.OPEN;
    }

    /** Hide a face when the neighbouring shaped glass piece covers it fully. */
    @Override
    protected boolean skipRendering(BlockState state, BlockState facing, Direction direction) {
        // Shaped pieces decide by the face they turn toward this block, which is the opposite of
        // our direction.
        if (GlassJoin.shapedOf(facing, this)) {
            return GlassJoin.fullFace(facing, direction.getOpposite());
        }
        return super.skipRendering(state, facing, direction);
    }

    /** Connect to neighbouring blocks of the same kind. */
    @Override
    public BlockState getStateForPlacement(BlockPlaceContext context) {
        BlockState state = defaultBlockState();
        // The disconnected variant keeps every arm off from the default state.
        if (!connected) return state;
        for (Direction direction : Direction.values()) {
            state = state.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(direction),
                    context.getLevel().getBlockState(context.getClickedPos().relative(direction)).is(this));
        }
        return state;
    }

    /** Neighbour placed/broke next to us: grow or retract our arm. */
    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos, Direction direction, BlockPos neighborPos, BlockState neighborState, RandomSource random) {
        // Unconnected blocks keep all connection properties off.
        if (!connected) return state;
        // Only the side that changed is updated. It connects only to this exact block, so a
        // different AndroidGlassBlock instance never connects.
        return state.setValue(PipeBlock.PROPERTY_BY_DIRECTION.get(direction), neighborState.is(this));
    }
}
