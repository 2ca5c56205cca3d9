package io.github.zensavan.singulo.block;

import io.github.zensavan.singulo.block.MixedGlassSlab.Glass;
import io.github.zensavan.singulo.block.MixedPanelSlab.Panel;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

// A glass slab and a panel slab sharing one block, one in each half.
public final class MixedPanelGlassSlab extends Block {
    /**
     * Any glass value is accepted, collapsar included.
     */
    public static final EnumProperty<Glass> GLASS = EnumProperty.create("glass", Glass.class);
    public static final EnumProperty<Panel> PANEL = EnumProperty.create("panel", Panel.class);
    /**
     * True puts the glass half on top and the panel half below.
     */
    public static final BooleanProperty GLASS_ON_TOP = BooleanProperty.create("glass_on_top");

    public MixedPanelGlassSlab(BlockBehaviour.Properties props) {
        super(props);
        this.registerDefaultState(this.stateDefinition.any()
            .setValue(GLASS, Glass.WHITE)
            .setValue(PANEL, Panel.WHITE)
            .setValue(GLASS_ON_TOP, true));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(GLASS, PANEL, GLASS_ON_TOP);
    }

    /**
     * Values are not checked; any combination of glass and panel is stored as given.
     */
    public static BlockState of(Glass glass, Panel panel, boolean glassOnTop) {
        return SinguloBlocks.MIXED_PANEL_GLASS_SLAB.get().defaultBlockState()
            .setValue(GLASS, glass)
            .setValue(PANEL, panel)
            .setValue(GLASS_ON_TOP, glassOnTop);
    }

    // The mixed block made by adding item to the single slab in state, or null when the
    // two don't form a glass/panel pair.
    public static @Nullable BlockState stack(BlockState state, Block item) {
        // Null when either block is not Stackable, or the existing state is not a single slab,
        // since double slabs have no free half.
        if (!(state.getBlock() instanceof Stackable base) || !(item instanceof Stackable add)
                || !state.hasProperty(SlabBlock.TYPE) || state.getValue(SlabBlock.TYPE) == SlabType.DOUBLE) return null;
        var onTop = state.getValue(SlabBlock.TYPE) == SlabType.TOP;
        // Glass added to a panel slab goes into the free half.
        var glass = Glass.of(add.base());
        var panel = Panel.of(base.base());
        // A bottom panel (onTop false) plus glass gives glass on top.
        if (glass != null && panel != null) return of(glass, panel, !onTop);
        // A panel added to a glass slab goes into the free half.
        var pairGlass = Glass.of(base.base());
        var pairPanel = Panel.of(add.base());
        // The glass keeps its half: a top glass slab plus a panel gives glassOnTop true. Two glass
        // or two panel slabs give null.
        return pairGlass != null && pairPanel != null ? of(pairGlass, pairPanel, onTop) : null;
    }

    // The slab in one half of this block.
    public static BlockState half(BlockState state, boolean top) {
        // With GLASS_ON_TOP true, half(top=true) is the glass slab and half(top=false) is the
        // panel slab.
        var type = state.getValue(GLASS_ON_TOP) == top ? state.getValue(GLASS).base : state.getValue(PANEL).base;
        return SinguloBlocks.VARIANTS.get(type + "_slab").get().defaultBlockState().setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    // The shape of the panel half: top half when the glass fills the bottom.
    private static VoxelShape panelShape(BlockState state) {
        // Slab shapes do not depend on the world, so an empty getter at the origin is enough.
        return half(state, !state.getValue(GLASS_ON_TOP)).getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
    }

    // The part of a neighbour that hides faces: the panel half of another mixed block, or
    // the neighbour's occlusion shape.
    private static VoxelShape opaque(BlockState state) {
        // Only the panel half of another mixed block counts; its glass half hides nothing through
        // this path.
        if (state.getBlock() instanceof MixedPanelGlassSlab) return panelShape(state);
        // Non-occluding neighbours, such as glass, hide nothing here.
        return state.canOcclude() ? state.getOcclusionShape() : Shapes.empty();
    }

    // Whether one half's face on the given side is hidden: the half never shows on the
    // opposite half's outer side, and is hidden by an occluding neighbour face or, for the
    // glass half, by a matching glass part of the neighbour.
    public static boolean halfHidden(BlockState state, boolean top, BlockState neighborState, Direction side) {
        // The DOWN face belongs to the bottom half alone and the UP face to the top half alone.
        if (side == (top ? Direction.DOWN : Direction.UP)) return true;
        var half = half(state, top);
        if (Shapes.blockOccludes(half.getShape(EmptyBlockGetter.INSTANCE, BlockPos.ZERO), opaque(neighborState), side)) return true;
        // Only the glass half can join with a matching glass neighbour. A panel half not occluded
        // is shown.
        if (state.getValue(GLASS_ON_TOP) != top) return false;
        // Glass slabs must implement Stackable for this cast to succeed.
        var matching = GlassJoin.matchingPart(neighborState, ((Stackable) half.getBlock()).base());
        return matching != null && GlassJoin.covered(half, matching, side);
    }

    // A face is skipped only when both halves are hidden on it.
    @Override
    protected boolean skipRendering(BlockState state, BlockState neighborState, Direction side) {
        return halfHidden(state, false, neighborState, side) && halfHidden(state, true, neighborState, side);
    }

    // Rendered at full brightness, like glass.
    @Override
    protected float getShadeBrightness(BlockState state, BlockGetter level, BlockPos pos) {
        return 1.0f;
    }

    // Sky light does not pass through.
    @Override
    protected boolean propagatesSkylightDown(BlockState state) {
        return false;
    }

    // Half selection — see MixedGlassSlab.
    private static BlockState selected(BlockState state, BlockPos pos, HitResult hit) {
        // When the pick misses or hits another block, the top half is used.
        return half(state, !(hit instanceof BlockHitResult bh) || !bh.getBlockPos().equals(pos) || MixedGlassSlab.topAt(pos, hit.getLocation().y));
    }

    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData, Player player) {
        return new ItemStack(selected(state, pos, player.pick(player.blockInteractionRange(), 1.0f, false)).getBlock());
    }

    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return selected(state, pos, player.pick(player.blockInteractionRange(), 1.0f, false)).getDestroyProgress(player, level, pos);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        BlockState targeted = entity instanceof Player p ? selected(state, pos, p.pick(p.blockInteractionRange(), 1.0f, false)) : half(state, true);
        return targeted.getSoundType(level, pos, entity);
    }

    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return half(state, MixedGlassSlab.topAt(pos, explosion.center().y)).getExplosionResistance(level, pos, explosion);
    }

    // Both halves must be harvestable with the held tool.
    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // Uses the level-aware check for both halves.
        return player.hasCorrectToolForDrops(half(state, false), player.level(), pos) && player.hasCorrectToolForDrops(half(state, true), player.level(), pos);
    }

    // Invulnerable to the Wither/Ender Dragon while collapsar remains; the other entities break it normally.
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // Collapsar in either half makes the whole block immune.
        if ((state.getValue(GLASS) == Glass.COLLAPSAR || state.getValue(PANEL) == Panel.COLLAPSAR)
                && (entity instanceof WitherBoss || entity instanceof WitherSkull || entity instanceof EnderDragon)) return false;
        return super.canEntityDestroy(state, level, pos, entity);
    }

    // A slab that can be stacked with another into a mixed block.
    public interface Stackable {
        /**
         * The block whose registry id Glass.of and Panel.of match against.
         */
        Block base();
        boolean fits(BlockState state, BlockPlaceContext ctx);
    }
}
