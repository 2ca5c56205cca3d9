package io.github.zensavan.singulo.block;

import io.github.zensavan.singulo.registry.SinguloBlocks;

import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Explosion;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.SlabBlock;
import net.minecraft.world.level.block.SoundType;
import net.minecraft.world.level.block.TransparentBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.SlabType;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Two glass slabs of different kinds in one block, one in each half. The half the player
// targets decides mining, picking and sound.
public class MixedGlassSlab extends TransparentBlock {
    /**
     * True puts black glass in the top half and white in the bottom; false swaps them. The block
     * therefore always holds one white and one black half.
     */
    public static final BooleanProperty BLACK_ON_TOP = BooleanProperty.create("black_on_top");

    // Values reported by ExplosionHits when a blast reached only one half of the block.
    public static final int BOTTOM_HIT = 1, TOP_HIT = 2;

    /**
     * Each value's base is the registry path of its glass block. Its slab is registered in
     * SinguloBlocks.VARIANTS under base + "_slab".
     */
    public enum Glass implements StringRepresentable {
        WHITE("white", "white_glass_panel"),
        BLACK("black", "black_reinforced_glass"),
        COLLAPSAR("collapsar", "collapsar_reinforced_glass");

        private final String name;
        public final String base;

        private Glass(String name, String base) {
            this.name = name;
            this.base = base;
        }

        @Override
        public String getSerializedName() {
            return this.name;
        }

        public static @Nullable Glass of(Block block) {
            var id = BuiltInRegistries.BLOCK.getKey(block);
            // Only ids in the "singulo" namespace match, so any other block, vanilla included,
            // yields null.
            for (var g : values()) if (id.getNamespace().equals("singulo") && id.getPath().equals(g.base)) return g;
            return null;
        }

        // The slab of just this glass occupying one half.
        BlockState slab(boolean top) {
            // The variant map must contain base + "_slab" for every value, or this lookup fails.
            return SinguloBlocks.VARIANTS.get(this.base + "_slab").get().defaultBlockState()
                    .setValue(SlabBlock.TYPE, top ? SlabType.TOP : SlabType.BOTTOM);
        }
    }

    // Implemented on Explosion: which half of the mixed block at a position the blast reached.
    public interface ExplosionHits {
        int singulo$glassHits(BlockPos pos);
    }

    public MixedGlassSlab(BlockBehaviour.Properties props) {
        super(props);
        // Collapsar builds its state definition without BLACK_ON_TOP. Setting it there unguarded
        // would fail, because a state cannot take a value for a property it lacks.
        if (this.stateDefinition.getProperties().contains(BLACK_ON_TOP))
            this.registerDefaultState(this.stateDefinition.any().setValue(BLACK_ON_TOP, false));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(BLACK_ON_TOP);
    }

    // The slab occupying one half of this block.
    protected BlockState layer(BlockState state, boolean top) {
        // With BLACK_ON_TOP=false, layer(top=true) gives a white top slab and layer(top=false)
        // gives a black bottom slab.
        return (state.getValue(BLACK_ON_TOP) == top ? Glass.BLACK : Glass.WHITE).slab(top);
    }

    // The slab in one half of any mixed block, whatever its glass variant.
    public static BlockState half(BlockState state, boolean top) {
        // The state must belong to a MixedGlassSlab or subclass, or the cast fails. Dispatching
        // through layer lets Collapsar pick its own halves.
        return ((MixedGlassSlab) state.getBlock()).layer(state, top);
    }

    // Builds the mixed block with the given bottom and top glass.
    public static BlockState of(Glass bottom, Glass top) {
        // Collapsar takes precedence: OTHER stores the non-collapsar glass, and COLLAPSAR_ON_TOP
        // stores its side.
        if (bottom == Glass.COLLAPSAR || top == Glass.COLLAPSAR)
            return SinguloBlocks.MIXED_COLLAPSAR_GLASS_SLAB.get().defaultBlockState()
                    .setValue(Collapsar.COLLAPSAR_ON_TOP, top == Glass.COLLAPSAR)
                    .setValue(Collapsar.OTHER, top == Glass.COLLAPSAR ? bottom : top);
        // Expects one white and one black. Only whether the top is black is stored; layer derives
        // the bottom as the other colour.
        return SinguloBlocks.MIXED_GLASS_SLAB.get().defaultBlockState()
                .setValue(BLACK_ON_TOP, top == Glass.BLACK);
    }

    // Whether a point at height hitY lies in the top half of the block at pos.
    public static boolean topAt(BlockPos pos, double hitY) {
        // For a block at y=64, a hit at 64.5 or above is the top half and one at 64.49 is the
        // bottom. The midline itself counts as top.
        return hitY >= pos.getY() + 0.5;
    }

    /**
     * When the pick misses or lands on another block, the top half is used.
     */
    private static BlockState selected(BlockState state, BlockPos pos, HitResult hit) {
        return half(state, !(hit instanceof BlockHitResult blockHit) || !blockHit.getBlockPos().equals(pos) || topAt(pos, hit.getLocation().y));
    }

    // The picked item is the half the player is looking at.
    @Override
    public ItemStack getCloneItemStack(LevelReader level, BlockPos pos, BlockState state, boolean includeData, Player player) {
        // The pick uses the player's reach and ignores fluids, so a block behind water can still
        // be targeted.
        return new ItemStack(selected(state, pos, player.pick(player.blockInteractionRange(), 1.0f, false)).getBlock());
    }

    // Mining speed follows the targeted half.
    @Override
    protected float getDestroyProgress(BlockState state, Player player, BlockGetter level, BlockPos pos) {
        return selected(state, pos, player.pick(player.blockInteractionRange(), 1.0f, false)).getDestroyProgress(player, level, pos);
    }

    @Override
    public SoundType getSoundType(BlockState state, LevelReader level, BlockPos pos, @Nullable Entity entity) {
        // Players hear the half they target; anything else uses the top half's sound.
        BlockState targeted = entity instanceof Player p ? selected(state, pos, p.pick(p.blockInteractionRange(), 1.0f, false)) : half(state, true);
        return targeted.getSoundType(level, pos, entity);
    }

    @Override
    public boolean canHarvestBlock(BlockState state, BlockGetter level, BlockPos pos, Player player) {
        // Both halves must be harvestable with the held tool.
        return player.hasCorrectToolForDrops(half(state, false)) && player.hasCorrectToolForDrops(half(state, true));
    }

    // Resistance is that of the half at the height of the explosion's centre.
    @Override
    public float getExplosionResistance(BlockState state, BlockGetter level, BlockPos pos, Explosion explosion) {
        return half(state, topAt(pos, explosion.center().y)).getExplosionResistance(level, pos, explosion);
    }

    // A face is skipped only when every half touching it is hidden by the neighbour.
    @Override
    protected boolean skipRendering(BlockState state, BlockState neighborState, Direction side) {
        // Only the bottom half touches the DOWN face and only the top half the UP face. The other
        // half is treated as hidden there, while side faces need both halves hidden.
        return (side == Direction.DOWN || hidesHalf(state, true, neighborState, side))
            && (side == Direction.UP || hidesHalf(state, false, neighborState, side));
    }

    // A half is hidden when the neighbour has a matching glass part covering it on that
    // side — see {@link GlassJoin}.
    private static boolean hidesHalf(BlockState state, boolean top, BlockState neighborState, Direction side) {
        var half = half(state, top);
        // Every slab returned by half must implement GlassJoin.Shaped. A null match means the
        // neighbour has no joinable glass and hides nothing.
        var matching = GlassJoin.matchingPart(neighborState, ((GlassJoin.Shaped) half.getBlock()).base());
        return matching != null && GlassJoin.covered(half, matching, side);
    }

    // A blast reaching only one half breaks that half and leaves the other as a plain slab;
    // otherwise the whole block is handled normally.
    @Override
    protected void onExplosionHit(BlockState state, ServerLevel level, BlockPos pos, Explosion explosion, BiConsumer<ItemStack, BlockPos> onDrop) {
        // Such blasts do not break blocks, so neither half is touched.
        if (explosion.getBlockInteraction() == Explosion.BlockInteraction.TRIGGER_BLOCK) {
            return;
        }
        // Every Explosion reaching here must implement ExplosionHits, or the cast fails.
        int halvesHit = ((ExplosionHits) explosion).singulo$glassHits(pos);
        // Any other value, both halves or neither, falls back to breaking the whole block.
        if (halvesHit != TOP_HIT && halvesHit != BOTTOM_HIT) {
            super.onExplosionHit(state, level, pos, explosion, onDrop);
            return;
        }
        var breaks = half(state, halvesHit == TOP_HIT);
        if (breaks.canDropFromExplosion(level, pos, explosion)) {
            // The loot context is built with no tool, and with the blast's direct source when it
            // has one.
            var context = new LootParams.Builder(level)
                .withParameter(LootContextParams.ORIGIN, Vec3.atCenterOf(pos))
                .withParameter(LootContextParams.TOOL, ItemStack.EMPTY)
                .withOptionalParameter(LootContextParams.THIS_ENTITY, explosion.getDirectSourceEntity());
            // The radius is supplied only for decaying blasts, so loot tables can reduce drops by
            // blast size.
            if (explosion.getBlockInteraction() == Explosion.BlockInteraction.DESTROY_WITH_DECAY)
                context.withParameter(LootContextParams.EXPLOSION_RADIUS, explosion.radius());
            // Experience is dropped only when a player indirectly caused the blast.
            breaks.spawnAfterBreak(level, pos, ItemStack.EMPTY, explosion.getIndirectSourceEntity() instanceof Player);
            breaks.getDrops(context).forEach(item -> onDrop.accept(item, pos));
        }
        // The untouched half stays behind as a single slab.
        level.setBlockAndUpdate(pos, half(state, halvesHit == BOTTOM_HIT));
    }

    // Collapsar glass mixed with white or black glass.
    public static final class Collapsar extends MixedGlassSlab {
        /**
         * True puts collapsar in the top half, and OTHER fills the bottom.
         */
        public static final BooleanProperty COLLAPSAR_ON_TOP = BooleanProperty.create("collapsar_on_top");
        /**
         * Restricted to white and black, so a state with collapsar in both halves cannot exist.
         */
        public static final EnumProperty<Glass> OTHER = EnumProperty.create("other", Glass.class, Glass.WHITE, Glass.BLACK);

        public Collapsar(BlockBehaviour.Properties props) {
            super(props);
            // Defaults to collapsar on top and black below.
            this.registerDefaultState(this.stateDefinition.any()
                .setValue(COLLAPSAR_ON_TOP, true)
                .setValue(OTHER, Glass.BLACK));
        }

        @Override
        protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
            // Super is not called, so BLACK_ON_TOP is absent here. The MixedGlassSlab constructor
            // relies on this.
            builder.add(COLLAPSAR_ON_TOP, OTHER);
        }

        @Override
        protected BlockState layer(BlockState state, boolean top) {
            // With COLLAPSAR_ON_TOP=false and OTHER=WHITE, the top is white and the bottom
            // collapsar.
            return (state.getValue(COLLAPSAR_ON_TOP) == top ? Glass.COLLAPSAR : state.getValue(OTHER)).slab(top);
        }

        // Invulnerable to the Wither/Ender Dragon; the other entities break it normally.
        @Override
        public boolean canEntityDestroy(BlockState state, BlockGetter level, BlockPos pos, Entity entity) {
            if (entity instanceof WitherBoss || entity instanceof WitherSkull || entity instanceof EnderDragon) return false;
            return super.canEntityDestroy(state, level, pos, entity);
        }
    }
}
