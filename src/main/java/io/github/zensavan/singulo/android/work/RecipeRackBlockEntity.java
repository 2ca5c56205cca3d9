/*
 * Holds a 6×9 grid of cards, one per slot, where column 0 of each row takes a location card and
 * the other columns take rule cards. Rule cards are decoded lazily through a per-slot cache. The
 * handler's change hook clears a slot's cache entry, and loading clears the whole cache. entries
 * walks the rows and pairs each non-procedure rule with its row's location card when that card
 * points into the current dimension. A procedure rule instead uses its own steps, and is listed
 * only when all of them are in the level. The same handler backs the menu, is dropped when the
 * block breaks, and is saved under "items".
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

import org.jspecify.annotations.Nullable;

/**
 * 作業用のルール棚 BLOCK ENTITY。カードの格子
 * （{@value #ROWS}×{@value #COLS} = {@value #SLOTS} スロット）で、
 * 各行の先頭列は位置カード、残りの欄はルールカードを持つ。
 */
public class RecipeRackBlockEntity extends WorkLinkedBlockEntity {

    /**
     * Slot index is row * COLS + col, so slot 9 is row 1's location card and slot 10 is its first
     * rule card.
     */
    public static final int ROWS = 6;
    public static final int COLS = 9;
    public static final int SLOTS = ROWS * COLS;

    /** 欄ごとのデコード済みルールのキャッシュ（カードが変わったら作り直す）。 */
    private final ItemStack[] decodedCards = new ItemStack[SLOTS];
    /**
     * decodedRecipes[i] is only meaningful while decodedCards[i] is non-null and still matches the
     * live stack in slot i.
     */
    private final RecipeData[] decodedRecipes = new RecipeData[SLOTS];

    /** {@code slot} のルールをデコードする（キャッシュつき）。 */
    private RecipeData recipe(int slot, HolderLookup.Provider registries) {
        final ItemStack card = items.getStackInSlot(slot);
        // A null entry means the cache was invalidated. Comparing item and components also catches
        // a live stack that now differs from the cached snapshot.
        if (decodedCards[slot] == null
                || !ItemStack.isSameItemSameComponents(decodedCards[slot], card)) {
            // A copy is cached rather than the live stack, so a later change to the slot's stack
            // shows up as a mismatch instead of silently matching itself.
            decodedCards[slot] = card.copy();
            // The result may be null; entries skips such slots.
            decodedRecipes[slot] = RecipeData.read(card, registries);
        }
        return decodedRecipes[slot];
    }

    private final ItemStackHandler items = new ItemStackHandler(SLOTS) {
        @Override
        protected void onContentsChanged(int slot) {
            // Clearing both entries makes the next recipe() call decode this slot again.
            // setChanged marks the block entity for saving.
            decodedCards[slot] = null;
            decodedRecipes[slot] = null;
            setChanged();
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // Slots with slot % 9 == 0 (0, 9, 18 …) accept only location cards; every other slot
            // accepts only rule cards.
            return slot % COLS == 0 ? WorkLocationCardItem.isCard(stack) : RecipeCardItem.isCard(stack);
        }

        @Override
        public int getSlotLimit(int slot) {
            // Each slot holds a single card.
            return 1;
        }
    };

    public RecipeRackBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ANDROID_RECIPE_RACK.get(), pos, state);
    }

    @Override
    public WorkConsoleBlockEntity.LinkKind linkKind() {
        return WorkConsoleBlockEntity.LinkKind.RACK;
    }

    public ItemStackHandler items() {
        return items;
    }

    /** ルールと、その行き先の位置とブロック。 */
    public record Entry(RecipeData recipe, BlockPos location, @Nullable Block block) {
    }

    /**
     * この棚に並ぶルールの一覧を {@code out} に加える。
     * <ul>
     *   <li>手順を持つルールは、そのすべての手順がこのディメンションにあるときだけ
     *       並ぶ。行き先は最初の手順のブロック。</li>
     *   <li>それ以外のルールは、行の位置カードが同じディメンションを指すときだけ並ぶ。</li>
     * </ul>
     */
    public void entries(Level level, List<Entry> out) {
        final RegistryAccess registries = level.registryAccess();
        for (int row = 0; row < ROWS; row++) {
            // The row's location card sits in column 0, and pos returns null when the card has no
            // position.
            final ItemStack link = items.getStackInSlot(row * COLS);
            final BlockPos loc = WorkLocationCardItem.pos(link);
            // Non-procedure rules in this row are listed only when the row's card has a position
            // and points at this level's dimension.
            final boolean armed = loc != null && WorkLocationCardItem.sameDimension(link, level);
            // Columns 1 to 8 are the row's rule cards.
            for (int col = 1; col < COLS; col++) {
                final RecipeData data = recipe(row * COLS + col, registries);
                if (data == null) continue;
                if (data.procedure()) {
                    // A procedure with no steps, or with any step outside this level, is skipped
                    // entirely.
                    if (data.steps().isEmpty()
                            || !data.steps().stream().allMatch(step -> step.isIn(level))) continue;
                    // The first step's position becomes the destination. An unloaded position
                    // reports AIR instead of reading its block state.
                    final BlockPos start = data.steps().get(0).pos();
                    final Block block = level.isLoaded(start) ? level.getBlockState(start).getBlock()
                            : Blocks.AIR;
                    out.add(new Entry(data, start, block));
                } else if (armed) {
                    // The listed recipe is the one WormholeOrders.recipe derives from the level
                    // and the row's location. The block is read from the location card, not from
                    // the world.
                    out.add(new Entry(WormholeOrders.recipe(level, loc, data), loc,
                            WorkLocationCardItem.block(link)));
                }
            }
        }
    }

    @Override
    protected boolean openScreen(net.minecraft.server.level.ServerPlayer player) {
        if (!mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.work_console.locked"));
            return true;
        }
        // The menu receives the live handler itself. The extra data written for the client is this
        // block's position.
        player.openMenu(
                new SimpleMenuProvider(
                        (id, playerInventory, p) -> new RecipeRackMenu(id, playerInventory, worldPosition, items),
                        Component.translatable(getBlockState().getBlock().getDescriptionId())),
                (RegistryFriendlyByteBuf buf) -> buf.writeBlockPos(worldPosition));
        return true;
    }

    @Override
    public void onBroken(Level level) {
        // Each of the 54 slots is then dropped at the block position, and empty slots drop
        // nothing.
        super.onBroken(level);
        // 中身はそのまま落とす
        for (int i = 0; i < SLOTS; i++) Block.popResource(level, worldPosition, items.getStackInSlot(i));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        // The whole handler is stored under "items".
        tag.put("items", NbtCompat.serialize(items, registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        final CompoundTag inv = tag.getCompoundOrEmpty("items");
        // Size is overwritten with SLOTS before deserializing, so the handler is sized to 54 slots
        // whatever size, if any, was saved.
        inv.putInt("Size", SLOTS);
        NbtCompat.deserialize(items, registries, inv);
        // Loading replaces the stacks wholesale, so the whole decode cache is dropped and every
        // slot is re-decoded on its next read.
        Arrays.fill(decodedCards, null);
        Arrays.fill(decodedRecipes, null);
    }
}
