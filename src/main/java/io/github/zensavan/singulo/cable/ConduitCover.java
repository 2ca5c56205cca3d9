package io.github.zensavan.singulo.cable;

import io.github.zensavan.singulo.compat.Interactions;
import io.github.zensavan.singulo.item.RelocationWrenchItem;
import io.github.zensavan.singulo.pipe.FluidPipeBlock;
import io.github.zensavan.singulo.registry.SinguloBlocks;
import io.github.zensavan.singulo.registry.SinguloItems;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.shapes.BooleanOp;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.world.AuxiliaryLightManager;
import net.neoforged.neoforge.model.data.ModelProperty;

import org.jspecify.annotations.Nullable;

/**
 * The cover a conduit (cable or fluid pipe) can carry: a frame, and then one
 * solid block or one glass block inlaid into it.
 */
public final class ConduitCover {
    /**
     * Which cover a conduit carries: nothing, an empty frame, a solid block, or
     * glass.
     */
    public enum State implements StringRepresentable {
        NONE("none"),
        FRAME("frame"),
        BLOCK("block"),
        GLASS("glass");

        private final String name;

        State(String name) {
            this.name = name;
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    /**
     * Implemented by conduit block entities that store the inlaid block state.
     */
    public interface Holder {
        @Nullable BlockState coverState();

        void setCoverState(@Nullable BlockState state);
    }

    public static final EnumProperty<State> PROPERTY = EnumProperty.create("cover", State.class);

    /** The model data key the inlaid block state is passed under. */
    public static final ModelProperty<BlockState> MODEL_STATE = new ModelProperty<>();

    /**
     * Key of the inlaid block state in the block entity's saved data.
     */
    private static final String TAG = "cover";

    private ConduitCover() {}

    /** Whether the block is a cable or a fluid pipe. */
    public static boolean isConduit(Block block) {
        return block instanceof CableBlock || block instanceof FluidPipeBlock;
    }

    public static State of(BlockState conduit) {
        // A state without the property counts as NONE, so these helpers work on any block.
        return conduit.hasProperty(PROPERTY) ? conduit.getValue(PROPERTY) : State.NONE;
    }

    /**
     * Set the auxiliary light at {@code pos} to the inlaid block's light
     * emission, or to zero when there is none.
     */
    public static void updateLight(@Nullable Level level, BlockPos pos, @Nullable BlockState state) {
        // Without a level there is no light manager to write to.
        if (level == null) return;

        AuxiliaryLightManager lights = level.getAuxLightManager(pos);
        // Without a light manager nothing is written.
        if (lights != null) lights.setLightAt(pos, state == null ? 0 : state.getLightEmission());
    }

    /**
     * The light an inlaid cover emits, read back from the auxiliary light
     * manager.
     */
    public static int lightEmission(BlockState state, BlockGetter level, BlockPos pos) {
        // A bare conduit or an empty frame emits nothing, whatever the manager holds.
        if (!inlaid(state)) return 0;

        AuxiliaryLightManager lights = level.getAuxLightManager(pos);
        return lights == null ? 0 : lights.getLightAt(pos);
    }

    /** Whether a solid block or glass is inlaid. */
    public static boolean inlaid(BlockState state) {
        State of = of(state);
        return of == State.BLOCK || of == State.GLASS;
    }

    /** A covered conduit is a full cube; a bare one keeps its core shape. */
    public static VoxelShape shape(BlockState state, VoxelShape core) {
        // An empty frame also counts as covered and is selected as a full cube.
        return of(state) == State.NONE ? core : Shapes.block();
    }

    /** A full cube with its inside hollowed out, leaving a one-pixel shell. */
    public static final VoxelShape HOLLOW = Shapes.join(
            Shapes.block(), Block.box(1, 1, 1, 15, 15, 15), BooleanOp.ONLY_FIRST);

    /**
     * An empty frame and a glass cover collide as the hollow shell, a solid cover as a full cube.
     */
    public static VoxelShape collision(BlockState state, VoxelShape core) {
        return switch (of(state)) {
            case NONE -> core;
            case FRAME, GLASS -> HOLLOW;
            case BLOCK -> Shapes.block();
        };
    }

    /** Only a solid block cover occludes. */
    public static VoxelShape occlusion(BlockState state) {
        return of(state) == State.BLOCK ? Shapes.block() : Shapes.empty();
    }

    /** Everything but a solid block cover lets light through. */
    public static boolean passesLight(BlockState state) {
        return of(state) != State.BLOCK;
    }

    /**
     * Whether a block may be inlaid as a solid block: a plain block that
     * occludes, renders solid and has a full collision shape.
     */
    public static boolean allowed(@Nullable BlockState state) {
        if (!plain(state)) return false;
        var empty = EmptyBlockGetter.INSTANCE;

        // Tested against an empty world at the origin, so the answer depends on the state alone.
        return state.canOcclude() && state.isSolidRender() && state.isCollisionShapeFullBlock(empty, BlockPos.ZERO);
    }

    /**
     * Whether a block may be inlaid as glass: a plain transparent block or glass
     * block with a full collision shape.
     */
    public static boolean glass(@Nullable BlockState state) {
        // A transparent block or anything tagged as a glass block, but still only with a full
        // collision shape.
        if (!plain(state) || !(state.getBlock() instanceof TransparentBlock || state.is(Tags.Blocks.GLASS_BLOCKS))) return false;

        return state.isCollisionShapeFullBlock(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    /** Whether a block may be inlaid at all. */
    public static boolean accepts(@Nullable BlockState state) {
        return allowed(state) || glass(state);
    }

    /**
     * The checks both cover kinds share: not air, not a conduit, no block entity,
     * a model render shape and not waterlogged.
     */
    private static boolean plain(@Nullable BlockState state) {
        // A state without the waterlogged property counts as dry.
        return state != null && !state.isAir() && !isConduit(state.getBlock()) && !state.hasBlockEntity()
                && state.getRenderShape() == RenderShape.MODEL
                && (!state.hasProperty(BlockStateProperties.WATERLOGGED) || !state.getValue(BlockStateProperties.WATERLOGGED));
    }

    /** The cover state {@code state} is inlaid as. */
    public static State stateFor(BlockState state) {
        // Any state that is not allowed as a solid block is treated as glass, so callers pass only
        // accepted states.
        return allowed(state) ? State.BLOCK : State.GLASS;
    }

    public static void save(CompoundTag destination, @Nullable BlockState state) {
        // A null state writes nothing, which load reads back as null.
        if (state != null) destination.put(TAG, NbtUtils.writeBlockState(state));
    }

    /** The inlaid block state stored in a block entity's saved data, or nothing. */
    public static @Nullable BlockState load(CompoundTag source, HolderLookup.Provider holders) {
        // A missing or empty tag means no inlaid block.
        if (source.getCompound(TAG).isEmpty()) return null;

        BlockState state = NbtUtils.readBlockState(holders.lookupOrThrow(Registries.BLOCK), source.getCompoundOrEmpty(TAG));

        // An air state counts as no cover.
        return state.isAir() ? null : state;
    }

    /**
     * Apply the held item to a conduit: a cover frame to a bare one, a block
     * item to an empty frame. {@code TRY_WITH_EMPTY_HAND} when neither applies.
     */
    public static InteractionResult use(ItemStack held, BlockState state, Level level, BlockPos pos,
            Player player, InteractionHand hand, BlockHitResult hit) {
        State now = of(state);

        // A frame goes only onto a bare conduit; the client returns success without changing
        // anything.
        if (now == State.NONE && held.is(SinguloItems.COVER_FRAME.get())) {
            if (!level.isClientSide()) {
                level.setBlock(pos, state.setValue(PROPERTY, State.FRAME), Block.UPDATE_ALL);

                held.consume(1, player);
                level.playSound(null, pos, SoundEvents.CHAIN_PLACE, SoundSource.BLOCKS, 1.0f, 1.1f);
            }

            return Interactions.sidedSuccess(level.isClientSide());
        }

        // Anything but a block item held against an empty frame falls through to the empty-hand
        // use.
        if (now != State.FRAME || !(held.getItem() instanceof BlockItem item)) return InteractionResult.TRY_WITH_EMPTY_HAND;

        // The frame already holds a block that has not settled yet.
        if (level.getBlockEntity(pos) instanceof Holder entity && entity.coverState() != null) return Interactions.sidedSuccess(level.isClientSide());

        // Resolves the state as that block would place from this click, so its orientation follows
        // the player's aim.
        BlockState resolved = item.getBlock().getStateForPlacement(new BlockPlaceContext(player, hand, held, hit));

        // A rejected block is still reported as success, so nothing else is placed from this
        // click.
        if (!accepts(resolved)) {
            if (!level.isClientSide()) player.sendOverlayMessage(Component.translatable(
                    "message.singulo.cover.not_allowed", held.getHoverName()));

            return Interactions.sidedSuccess(level.isClientSide());
        }

        if (!level.isClientSide() && level.getBlockEntity(pos) instanceof Holder entity) {
            // Only the block entity changes here; the property stays FRAME until settle runs.
            entity.setCoverState(resolved);

            // Sends the new block entity data to clients without changing the block state.
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);

            // The cover state is switched on the next tick, see settle.
            level.scheduleTick(pos, state.getBlock(), 1);

            held.consume(1, player);

            SoundType sound = resolved.getSoundType();
            // Volume is averaged with 1 and pitch lowered: volume 1.0 stays 1.0, pitch 1.0 becomes
            // 0.8.
            level.playSound(null, pos, sound.getPlaceSound(), SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0f) / 2.0f, sound.getPitch() * 0.8f);
        }

        return Interactions.sidedSuccess(level.isClientSide());
    }

    /** The item an inlaid block gives back when it is taken out. */
    private static ItemStack itemOf(@Nullable BlockState state) {
        return state == null ? ItemStack.EMPTY : new ItemStack(state.getBlock());
    }

    /**
     * Turn a frame that holds a block into the matching {@code BLOCK} or
     * {@code GLASS} state.
     */
    public static void settle(BlockState state, Level level, BlockPos pos) {
        // Does nothing unless the conduit is still an empty frame holding a stored state, so a
        // tick that arrives after the block was taken out changes nothing.
        if (of(state) != State.FRAME || !(level.getBlockEntity(pos) instanceof Holder entity) || entity.coverState() == null) return;

        level.setBlock(pos, state.setValue(PROPERTY, stateFor(entity.coverState())), Block.UPDATE_ALL);
    }

    /**
     * Whether the inlaid block needs a tool for its drops that the player lacks.
     * Creative players are never locked out; without a player it is locked
     * whenever a tool is needed.
     */
    public static boolean locked(Level level, BlockPos pos, @Nullable Player player) {
        // A position without a Holder is never locked.
        if ((player != null && player.getAbilities().instabuild) || !(level.getBlockEntity(pos) instanceof Holder entity)) return false;

        BlockState hidden = entity.coverState();

        // Without a player it is locked whenever the inlaid block needs a tool.
        return hidden != null && hidden.requiresCorrectToolForDrops()
                && (player == null || !player.hasCorrectToolForDrops(hidden, level, pos));
    }

    /** Tell the player which inlaid block needs a tool. */
    public static void tellLocked(Level level, BlockPos pos, Player player) {
        if (!level.isClientSide() && player instanceof ServerPlayer server && level.getBlockEntity(pos) instanceof Holder entity && entity.coverState() != null) {
            server.sendOverlayMessage(Component.translatable(
                    "message.singulo.cover.needs_tool", entity.coverState().getBlock().getName()));
        }
    }

    /**
     * Take one layer off a conduit block: the inlaid block, or the frame.
     * {@code EMPTY} when there was nothing left to take.
     */
    public static ItemStack takeOne(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);
        State now = of(state);

        // The inlaid block comes off first; a frame still waiting for settle only needs its data
        // resent to clients.
        if (now != State.NONE && level.getBlockEntity(pos) instanceof Holder entity && entity.coverState() != null) {
            BlockState inner = entity.coverState();

            entity.setCoverState(null);

            if (now != State.BLOCK && now != State.GLASS) level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
            else level.setBlock(pos, state.setValue(PROPERTY, State.FRAME), Block.UPDATE_ALL);

            return itemOf(inner);
        }

        // An empty frame is the last layer left.
        if (now == State.FRAME) {
            level.setBlock(pos, state.setValue(PROPERTY, State.NONE), Block.UPDATE_ALL);
            return new ItemStack(SinguloItems.COVER_FRAME.get());
        }

        return ItemStack.EMPTY;
    }

    /** Whether the player holds a relocation wrench in the mode that removes the whole conduit. */
    private static boolean removesWholeConduit(@Nullable Player player) {
        ItemStack held = player == null ? ItemStack.EMPTY : player.getMainHandItem();

        // Only mode 1 removes the whole conduit.
        return held.getItem() instanceof RelocationWrenchItem && RelocationWrenchItem.mode(held) == 1;
    }

    /**
     * Break an inlaid cover at the inlaid block's speed, unless the whole
     * conduit is being removed.
     */
    public static float destroyProgress(
            BlockState state, Player player, BlockGetter level, BlockPos pos, float progress) {
        // Falls back to the conduit's own progress when nothing is inlaid or the wrench removes
        // the whole conduit.
        if (!inlaid(state) || removesWholeConduit(player) || !(level.getBlockEntity(pos) instanceof Holder entity) || entity.coverState() == null) return progress;

        return entity.coverState().getDestroyProgress(player, level, pos);
    }

    /**
     * Resist an explosion as the inlaid block does.
     */
    public static float explosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion, float resistance) {
        if (!inlaid(state) || !(level.getBlockEntity(pos) instanceof Holder entity) || entity.coverState() == null) return resistance;

        return entity.coverState().getExplosionResistance(level, pos, explosion);
    }

    /**
     * With an inlaid block, an entity may only destroy the conduit if it may
     * also destroy that block.
     */
    public static boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity, boolean conduitAllows) {
        // conduitAllows is the conduit's own answer; with an inlaid block, both must allow it.
        if (!inlaid(state) || !(level.getBlockEntity(pos) instanceof Holder holder) || holder.coverState() == null) return conduitAllows;

        return conduitAllows && holder.coverState().canEntityDestroy(level, pos, entity);
    }

    /**
     * Turn breaking a covered conduit into taking one cover layer off.
     *
     * @return {@code true} when the break was consumed by the cover.
     */
    public static boolean breakCover(BlockState state, Level level, BlockPos pos, Player player) {
        if (of(state) == State.NONE) return false;

        // The lock is checked before the wrench, so even whole removal is refused and the break is
        // consumed.
        if (locked(level, pos, player)) {
            tellLocked(level, pos, player);
            return true;
        }

        // The wrench lets the normal break of the whole conduit go ahead.
        if (removesWholeConduit(player)) return false;

        // Both sides report the break as consumed; only the server changes anything.
        if (!level.isClientSide()) {
            ItemStack taken = takeOne(level, pos);

            // Creative players get no item back.
            if (!taken.isEmpty() && !player.getAbilities().instabuild) Block.popResource(level, pos, taken);
        }

        return true;
    }

    /**
     * Replace a conduit that carries an empty frame with a standalone cover
     * frame block.
     *
     * <p>
     * {@code true} when it did.
     */
    public static boolean leaveFrame(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        // A frame holding a block that has not settled yet is not replaced.
        if (of(state) != State.FRAME || level.getBlockEntity(pos) instanceof Holder holder && holder.coverState() != null) return false;

        // Clears the cover first, so that when the conduit is replaced takeAll sees a bare conduit
        // and no second frame item is dropped.
        level.setBlock(pos, state.setValue(PROPERTY, State.NONE), Block.UPDATE_CLIENTS);

        // The conduit must have the waterlogged property; its value carries over to the frame
        // block.
        level.setBlock(pos, SinguloBlocks.COVER_FRAME.get().defaultBlockState()
                .setValue(BlockStateProperties.WATERLOGGED, state.getValue(BlockStateProperties.WATERLOGGED)), Block.UPDATE_ALL);

        return true;
    }

    /**
     * Take the frame and any inlaid block off a conduit and return them as
     * items.
     */
    public static List<ItemStack> strip(Level level, BlockPos pos) {
        BlockState state = level.getBlockState(pos);

        // Taken before the property is cleared, since takeAll reads the cover from the old state.
        List<ItemStack> drops = takeAll(level, pos, state);

        // Cleared afterwards, so these drops are the only ones.
        if (of(state) != State.NONE) level.setBlock(pos, state.setValue(PROPERTY, State.NONE), Block.UPDATE_CLIENTS);

        return drops;
    }

    /**
     * The frame and any inlaid block as items, clearing the inlaid block from
     * the block entity.
     */
    private static List<ItemStack> takeAll(Level level, BlockPos pos, BlockState state) {
        List<ItemStack> drops = new ArrayList<>();
        // A bare conduit gives an empty list.
        if (of(state) == State.NONE) return drops;

        // Every cover gives its frame back, plus the inlaid block when there is one.
        drops.add(new ItemStack(SinguloItems.COVER_FRAME.get()));

        if (level.getBlockEntity(pos) instanceof Holder holder) {
            BlockState inner = holder.coverState();
            holder.setCoverState(null);

            if (inner != null) drops.add(itemOf(inner));
        }

        return drops;
    }

    /**
     * Drop a conduit's frame and inlaid block where it was, when it is replaced
     * by a different block.
     */
    public static void dropOnRemove(BlockState state, Level level, BlockPos pos, BlockState next) {
        // The same block with a different state keeps its cover; only a different block drops it.
        if (level.isClientSide() || state.is(next.getBlock())) return;

        for (ItemStack remaining : takeAll(level, pos, state)) Block.popResource(level, pos, remaining);
    }
}
