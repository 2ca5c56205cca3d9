/*
 * Holds a full block whose lower and upper halves are each one of the panels in Panel, stored as
 * the LOWER and UPPER state properties. Queries about mining, pick-block, sound and explosions go
 * to the plain slab state of one half, built by half. That half is the one the player's pick ray
 * hits, the top half when there is no player or no usable hit, or the half the explosion centre's
 * height falls in. PairSlab builds these states: placing one panel slab onto a single slab of a
 * different panel yields the mixed block, once MixedPanelGlassSlab.stack has declined the pair.
 */
package io.github.zensavan.singulo.block;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.function.Supplier;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;

/**
 * A double slab whose lower and upper halves can be different panels.
 *
 * <p>Most queries are answered by the plain slab of the half the player is
 * looking at, see {@link #half} and {@link MixedGlassSlab}.
 */
public final class MixedPanelSlab extends Block {

    /**
     * Every panel a half of this can be.
     *
     * <p>
     * The {@code base} of each is the registry path of the panel block it
     * belongs to, so {@code of(Block)} needs no table.
     */
    public enum Panel implements StringRepresentable {
        /**
         * Each base must be a registry path in the singulo namespace, and half looks up base plus
         * "_slab" in SinguloBlocks.VARIANTS. For example, WHITE needs "white_panel_slab"
         * registered there.
         */
        WHITE("white", "white_panel"),
        BLACK("black", "black_reinforced_panel"),
        COLLAPSAR("collapsar", "collapsar_reinforced_panel");
        

        /**
         * Serialized value written into the "lower" and "upper" properties of saved block states.
         */
        private final String name;
        public final String base;

        Panel(String name, String base) {
            this.name = name;
            this.base = base;
        }

        @Override
        public String getSerializedName() {
            return name;
        }

        /**
         * Scans every constant and returns the one whose base equals the block's path, or null for
         * any other block. A slab such as "white_panel_slab" also gives null, so callers must pass
         * the panel block itself, as PairSlab does through base().
         */
        public static @Nullable Panel of(Block block) {
            Identifier id = BuiltInRegistries.BLOCK.getKey(block);

            for (Panel panel : values()) {
                if (id.getNamespace().equals("singulo") && id.getPath().equals(panel.base)) {
                    return panel;
                }
            }

            return null;
        }
    }

    public static final EnumProperty<Panel> LOWER = EnumProperty.create("lower", Panel.class);
    public static final EnumProperty<Panel> UPPER = EnumProperty.create("upper", Panel.class);

    public MixedPanelSlab(Properties properties) {
        super(properties);
        // The default is only a placeholder; placed blocks get their halves from of(Panel, Panel).
        registerDefaultState(stateDefinition.any()
                .setValue(LOWER, Panel.WHITE)
                .setValue(UPPER, Panel.BLACK));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LOWER, UPPER);
    }

    /**
     * Needs SinguloBlocks.MIXED_PANEL_SLAB to be registered before it is called.
     */
    public static BlockState of(Panel lower, Panel upper) {
        return SinguloBlocks.MIXED_PANEL_SLAB.get().defaultBlockState()
                .setValue(LOWER, lower)
                .setValue(UPPER, upper);
    }

    /**
     * The plain slab of the given half of {@code state}, which answers for this
     * block where only one half can.
     */
    public static BlockState half(BlockState state, boolean top) {
        // Worked example: with lower BLACK and top false, this gives the default state of
        // "black_reinforced_panel_slab" with TYPE BOTTOM.
        Panel panel = state.getValue(top ? UPPER : LOWER);
        return SinguloBlocks.VARIANTS.get(panel.base + "_slab").get().defaultBlockState()
                .setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
    }

    /**
     * The plain slab the player was picking at {@code pos}.
     *
     * <p>
     * Anything but a hit on the lower half of this block counts as the top.
     */
    private static BlockState selected(BlockState state, BlockPos pos, HitResult hit) {
        // The lower half is chosen only for a block hit on this same position that
        // MixedGlassSlab.topAt places below the top. A miss, an entity hit or a hit on another
        // block all resolve to the top half.
        return half(state, !(hit instanceof BlockHitResult bhit
                && bhit.getBlockPos().equals(pos)
                && !MixedGlassSlab.topAt(pos, hit.getLocation().y)));
    }

    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData, Player player) {
        // The look ray is cast again here because the method receives no hit. It uses the player's
        // block reach and partial tick 1.0, and ignores fluids.
        var hit = player.pick(player.blockInteractionRange(), 1.0f, false);
        return new ItemStack(selected(state, pos, hit).getBlock());
    }

    @SuppressWarnings("deprecation")
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        var hit = player.pick(player.blockInteractionRange(), 1.0f, false);

        // Mining speed is that of the targeted half's plain slab, so each half breaks at its own
        // panel's speed.
        return selected(state, pos, hit).getDestroyProgress(player, level, pos);
    }

    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        BlockState inner;
        // Entity-less or non-player sounds fall back to the top half.
        if (entity instanceof Player player) {
            var hit = player.pick(player.blockInteractionRange(), 1.0f, false);

            inner = selected(state, pos, hit);
        } else {
            inner = half(state, true);
        }

        return inner.getSoundType(level, pos, entity);
    }

    @SuppressWarnings("deprecation")
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        // Which half resists depends on the explosion centre's height within this block, as judged
        // by MixedGlassSlab.topAt.
        BlockState inner = half(state, MixedGlassSlab.topAt(pos, explosion.center().y));

        return inner.getExplosionResistance(level, pos, explosion);
    }

    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        BlockState lower = half(state, false);
        BlockState higher = half(state, true);

        // Drops require a correct tool for both halves, e.g. a white lower half with a black upper
        // half needs a tool that suits both slabs.
        return player.hasCorrectToolForDrops(lower, player.level(), pos)
                && player.hasCorrectToolForDrops(higher, player.level(), pos);
    }

    /**
     * A collapsar half keeps withers, wither skulls and the ender dragon from
     * destroying the whole block.
     */
    @Override
    public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
        // One collapsar half is enough to shield the whole block.
        boolean collapsar = state.getValue(LOWER) == Panel.COLLAPSAR || state.getValue(UPPER) == Panel.COLLAPSAR;

        if (collapsar && (entity instanceof WitherBoss || entity instanceof WitherSkull || entity instanceof EnderDragon)) {
            return false;
        }

        return super.canEntityDestroy(state, level, pos, entity);
    }

    /**
     * A panel slab that turns into a {@link MixedPanelSlab} when placed onto a
     * single slab of another panel.
     */
    public static final class PairSlab extends SlabBlock implements MixedPanelGlassSlab.Stackable {
        /**
         * Resolved again on every base() call rather than held as a Block.
         */
        private final Supplier<Block> base;

        public PairSlab(Supplier<Block> base, Properties properties) {
            super(properties);

            this.base = base;
        }

        @Override
        public Block base() {
            return base.get();
        }

        /** Whether the plain slab rules would let {@code state} be replaced. */
        @Override
        public boolean fits(BlockState state, BlockPlaceContext context) {
            // Applies SlabBlock's own replacement rules to state, letting another Stackable slab
            // ask whether it may complete this one.
            return super.canBeReplaced(state, context);
        }

        @Override
        protected boolean canBeReplaced(BlockState state, BlockPlaceContext context) {
            // A held item that is not a block gives a non-Stackable block here, so the slab cannot
            // be replaced. Only a Stackable offered block decides, through its own fits.
            var offered = Block.byItem(context.getItemInHand().getItem());

            return offered instanceof MixedPanelGlassSlab.Stackable stackable && stackable.fits(state, context);
        }

        @Override
        public BlockState getStateForPlacement(BlockPlaceContext context) {
            // The existing block at the clicked position is the single slab being completed when
            // canBeReplaced allowed this placement.
            BlockState state = context.getLevel().getBlockState(context.getClickedPos());

            BlockState stacked = MixedPanelGlassSlab.stack(state, this);
            if (stacked != null) return stacked;

            // The same PairSlab falls through to the vanilla double slab. Only a single slab of a
            // different panel is mixed.
            if (state.getBlock() instanceof PairSlab pair && pair != this && state.getValue(TYPE) != SlabType.DOUBLE) {
                Panel mine = Panel.of(base());
                Panel placed = Panel.of(pair.base());

                if (mine != null && placed != null) {
                    // Here mine is the slab being placed and placed is the slab already there.
                    // Example: WHITE placed onto an existing BLACK TOP slab gives lower WHITE and
                    // upper BLACK.
                    boolean atop = state.getValue(TYPE) == SlabType.TOP;

                    return MixedPanelSlab.of(atop ? mine : placed, atop ? placed : mine);
                }
            }

            // Covers ordinary placement, and also a pair whose panel is not in Panel.
            return super.getStateForPlacement(context);
        }
    }
}
