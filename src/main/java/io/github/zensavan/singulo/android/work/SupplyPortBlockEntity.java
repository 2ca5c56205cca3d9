/*
 * Registers up to 8 item types, each with a rank from 1 to 9 and a mode. A menu edits them through
 * a SimpleContainer and a ContainerData that puts ranks at indices 0..7 and modes at 8..15.
 * priority turns the best matching rank into a weight, either for stocking or for returning.
 * Static helpers find item and fluid storages on the six sides of a position, skipping other work
 * blocks. Each storage gets a deduplication key: its position, the lower-coordinate half of a
 * double chest, a synthetic key for shared android storage, or a QIO key. collect and pushOut
 * build on these helpers, and so does storages. Only non-empty slots are saved, together with
 * their rank and mode, and both are clamped on load.
 */
package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.api.android.AndroidSharedStorage;
import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.ItemResourceView;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BiConsumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.ChestType;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.items.ItemHandlerHelper;

/**
 * 作業用の資材口 BLOCK ENTITY。資材（アイテムの種類）を優先順位とモードつきで
 * 最大 {@value #ENTRIES} 欄登録する。優先順位は 1位=9 … 9位=1 の重みになる。
 */
public class SupplyPortBlockEntity extends WorkLinkedBlockEntity {

    /**
     * Number of registrable item slots.
     */
    public static final int ENTRIES = 8;
    /**
     * Lowest priority rank; ranks run from 1 (highest) to 9.
     */
    public static final int MAX_RANK = 9;
    /** 自動補充と自動返却の両方。 */
    public static final int MODE_BOTH = 0;
    /** 自動補充のみ。 */
    public static final int MODE_TAKE = 1;
    /** 自動返却のみ。 */
    public static final int MODE_RETURN = 2;
    /**
     * Number of modes; cycleMode and load wrap mode values with it.
     */
    public static final int MODES = 3;

    /**
     * Every content change runs entryChanged, which resets the rank and mode of slots that became
     * empty.
     */
    private final SimpleContainer entries = new SimpleContainer(ENTRIES) {
        @Override
        public void setChanged() {
            super.setChanged();
            entryChanged();
        }
    };
    /** 欄ごとの優先順位（1 から）。 */
    private final int[] ranks = new int[ENTRIES];
    /** 欄ごとの補充モード（{@link #MODE_BOTH} など）。 */
    private final int[] modes = new int[ENTRIES];
    /**
     * Index mapping: 0..7 read and write ranks[index], 8..15 read and write modes[index - 8]. For
     * example, index 10 is modes[2].
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int index) {
            return index < ENTRIES ? ranks[index] : modes[index - ENTRIES];
        }

        @Override
        public void set(int index, int value) {
            if (index < ENTRIES) ranks[index] = value;
            else modes[index - ENTRIES] = value;
        }

        @Override
        public int getCount() {
            return ENTRIES * 2;
        }
    };

    public SupplyPortBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ANDROID_SUPPLY_PORT.get(), pos, state);
        // Ranks start at 1, the top rank. Modes default to 0, which is MODE_BOTH.
        Arrays.fill(ranks, 1);
    }

    public Container entries() {
        return entries;
    }

    public ContainerData entryData() {
        return data;
    }

    // ---- 欄の設定 ----

    private void entryChanged() {
        // 空いた欄の順位とモードは、次に入れる資材のために戻しておく
        for (int i = 0; i < ENTRIES; i++) {
            // Resetting to rank 1 and MODE_BOTH means an item placed later into a cleared slot
            // never inherits the old slot's settings.
            if (entries.getItem(i).isEmpty()) {
                ranks[i] = 1;
                modes[i] = MODE_BOTH;
            }
        }
        // Marks the block entity, not just the container, as needing a save.
        setChanged();
    }

    /** 欄の優先順位を {@code delta} ずつ動かす（1〜{@value #MAX_RANK} の範囲）。 */
    public void shiftRank(int index, int delta) {
        // Out-of-range indices and empty slots are ignored, so an empty slot keeps its reset
        // values.
        if (index < 0 || index >= ENTRIES || entries.getItem(index).isEmpty()) return;
        // Clamped to 1..9; for example 9 + 1 stays 9, and 2 - 5 becomes 1.
        ranks[index] = Math.max(1, Math.min(MAX_RANK, ranks[index] + delta));
        setChanged();
    }

    /** 欄の補充モードを次へ送る。 */
    public void cycleMode(int index) {
        if (index < 0 || index >= ENTRIES || entries.getItem(index).isEmpty()) return;
        // Cycles BOTH → TAKE → RETURN → BOTH.
        modes[index] = (modes[index] + 1) % MODES;
        setChanged();
    }

    /**
     * {@code item} について、このポートの持つ最大の優先順位の重みを返す
     * （1位=9 … 9位=1、持たなければ 0）。{@code stock} が true なら
     * 自動補充（自動返却のみの欄は除外）、false なら自動返却（自動補充のみの欄
     * は除外）で、同じ資材を複数欄に持っている場合は最も高い順位をとる。
     */
    public int priority(ItemStack item, boolean stock) {
        int best = 0;
        for (int i = 0; i < ENTRIES; i++) {
            final ItemStack entry = entries.getItem(i);
            // isSameItem compares only the item, not its components, so any variant of a
            // registered item matches.
            if (entry.isEmpty() || !ItemStack.isSameItem(entry, item)) continue;
            // Stocking skips return-only slots, and returning skips take-only slots.
            if (modes[i] == (stock ? MODE_RETURN : MODE_TAKE)) continue;
            // Weight is 10 - rank, so rank 1 → 9 and rank 3 → 7. Two matching slots at ranks 3 and
            // 5 give max(7, 5) = 7.
            best = Math.max(best, MAX_RANK + 1 - ranks[i]);
        }
        return best;
    }

    // ---- GUI ----

    @Override
    protected boolean openScreen(net.minecraft.server.level.ServerPlayer player) {
        // Players who may not operate the port get a lock message instead of the menu.
        if (!mayOperate(player)) {
            player.sendOverlayMessage(Component.translatable("gui.singulo.work_console.locked"));
            return true;
        }
        // The menu receives the live container and data, so its edits go straight to this block
        // entity.
        player.openMenu(
                new SimpleMenuProvider(
                        (id, playerInventory, p) -> new SupplyPortMenu(id, playerInventory, worldPosition, entries, data),
                        Component.translatable(getBlockState().getBlock().getDescriptionId())),
                (RegistryFriendlyByteBuf buf) -> buf.writeBlockPos(worldPosition));
        return true;
    }

    // ---- 永続 ----

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        final ListTag list = new ListTag();
        for (int i = 0; i < ENTRIES; i++) {
            final ItemStack stack = entries.getItem(i);
            // Empty slots are not written; load clears every slot first, so they stay empty.
            if (stack.isEmpty()) continue;
            final CompoundTag entry = new CompoundTag();
            entry.putInt("slot", i);
            entry.put("item", NbtCompat.save(stack, registries));
            entry.putInt("rank", ranks[i]);
            entry.putInt("mode", modes[i]);
            list.add(entry);
        }
        // With no registered items, no "priorities" key is written at all.
        if (!list.isEmpty()) tag.put("priorities", list);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Each setItem runs the container's setChanged hook, so emptying every slot also resets
        // all ranks to 1 and all modes to BOTH before the saved entries are applied.
        for (int i = 0; i < ENTRIES; i++) entries.setItem(i, ItemStack.EMPTY);
        final ListTag list = tag.getListOrEmpty("priorities");
        for (int n = 0; n < list.size(); n++) {
            final CompoundTag entry = list.getCompoundOrEmpty(n);
            final int slot = entry.getIntOr("slot", 0);
            // Entries with a slot outside 0..7 are skipped; a missing slot key means slot 0.
            if (slot < 0 || slot >= ENTRIES) continue;
            // setItem fires entryChanged, so rank and mode are assigned after it; otherwise an
            // empty-slot reset could overwrite them.
            entries.setItem(slot, NbtCompat.parseOptional(registries, entry.getCompoundOrEmpty("item")));
            // Clamped to 1..9, so a missing rank (0) becomes 1.
            ranks[slot] = Math.max(1, Math.min(MAX_RANK, entry.getIntOr("rank", 0)));
            // floorMod keeps the mode valid, for example -1 → MODE_RETURN.
            modes[slot] = Math.floorMod(entry.getIntOr("mode", 0), MODES);
        }
    }

    // ---- 作業台への接続 ----

    @Override
    public WorkConsoleBlockEntity.LinkKind linkKind() {
        return WorkConsoleBlockEntity.LinkKind.SUPPLY;
    }

    /** この資材口の隣接保管を {@code out} に加える（{@code seen} で重複を除く）。 */
    public void storages(Level level, Set<BlockPos> seen, List<IItemHandler> out) {
        // Collects only around this port's own position.
        collect(level, worldPosition, seen, out);
    }

    /** {@code pos} の6方向にあるタンクを {@code out} に加える（作業系のブロックは除く）。 */
    static void collectFluids(Level level, BlockPos pos, Set<BlockPos> seen, List<IFluidHandler> out) {
        for (final Direction dir : Direction.values()) {
            final BlockPos n = pos.relative(dir);
            if (!level.isLoaded(n)) continue;
            // Other work blocks and consoles are never counted as storage.
            if (level.getBlockEntity(n) instanceof WorkLinkedBlockEntity
                    || level.getBlockEntity(n) instanceof WorkConsoleBlockEntity) continue;
            final IFluidHandler h = FluidResourceView.find(level, n, dir.getOpposite());
            // seen.add returns false for a position already recorded, so a tank reachable from two
            // collection points is added once. Handlers with no tanks are ignored.
            if (h != null && h.getTanks() > 0 && seen.add(n)) out.add(h);
        }
    }

    /**
     * {@code inv} の中身を {@code pos} の隣接保管庫へ入るだけ差し入れる。
     * 入らなかった分は元の枠に残る。
     */
    static void pushOut(Level level, BlockPos pos, Container inv) {
        // An empty inventory or no reachable storage leaves inv untouched.
        if (inv.isEmpty()) return;
        final List<IItemHandler> storages = new ArrayList<>();
        collect(level, pos, new HashSet<>(), storages);
        if (storages.isEmpty()) return;
        for (int i = 0; i < inv.getContainerSize(); i++) {
            final ItemStack stack = inv.getItem(i);
            if (stack.isEmpty()) continue;
            // The copy is inserted into each storage in discovery order, and each insert passes on
            // its leftover until the stack is fully placed.
            ItemStack rest = stack.copy();
            for (final IItemHandler storage : storages) {
                rest = ItemHandlerHelper.insertItemStacked(storage, rest, false);
                if (rest.isEmpty()) break;
            }
            // A slot is rewritten only when something moved. A fully inserted stack becomes the
            // empty leftover.
            if (rest.getCount() != stack.getCount()) inv.setItem(i, rest);
        }
    }

    /** 共有保管キーを、通常の座標と重ならない X を使って BlockPos 空間に畳み込む。 */
    static BlockPos sharedSeenKey(long key) {
        // X is fixed at Integer.MIN_VALUE + 1. The high 32 bits become Y and the low 32 bits
        // become Z, so distinct keys give distinct positions.
        return new BlockPos(Integer.MIN_VALUE + 1, (int) (key >>> 32), (int) key);
    }

    /** {@code pos} の6方向にある保管庫を、重複を除いて {@code out} に加える。 */
    static void collect(Level level, BlockPos pos, Set<BlockPos> seen, List<IItemHandler> out) {
        // The first handler seen for a key wins, and later handlers with the same key are dropped.
        visitItemStores(level, pos, (key, handler) -> {
            if (seen.add(key)) out.add(handler);
        });
    }

    /** 隣接するアイテム保管を、重複判定用のキーとともに訪れる。 */
    static void visitItemStores(Level level, BlockPos pos, BiConsumer<BlockPos, IItemHandler> visitor) {
        // A console or linked host supplies its own adjacent-store lookup per side. Otherwise each
        // side is resolved directly through the android item view.
        final BlockEntity host = level.isLoaded(pos) ? level.getBlockEntity(pos) : null;
        final AdjacentItemStores stores = host instanceof WorkConsoleBlockEntity console
                ? console.adjacentItems : host instanceof WorkLinkedBlockEntity linked ? linked.adjacentItems : null;
        for (final Direction dir : Direction.values()) {
            final BlockPos n = pos.relative(dir);
            if (!level.isLoaded(n)) continue;
            // Neighbouring work blocks are skipped, so ports and consoles never treat each other
            // as storage.
            if (level.getBlockEntity(n) instanceof WorkLinkedBlockEntity) continue;
            if (level.getBlockEntity(n) instanceof WorkConsoleBlockEntity) continue;
            final IItemHandler handler = stores != null ? stores.get(dir)
                    : AdjacentItemStores.androidView(level, n, dir.getOpposite(),
                            ItemResourceView.findAndroid(level, n, dir.getOpposite()));
            // With no regular handler, a QIO dashboard on that side may still count, keyed by its
            // own seen key.
            if (handler == null) {
                final IItemHandler qio = QioStores.dashboard(level, n, dir);
                if (qio != null) visitor.accept(QioStores.seenKey(qio), qio);
                continue;
            }
            // Shared android storage is keyed by its shared key, so several faces that reach the
            // same shared store count once.
            if (ExtractableItems.source(handler) instanceof AndroidSharedStorage shared) {
                visitor.accept(sharedSeenKey(shared.sharedStorageKey()), handler);
                continue;
            }
            BlockPos key = n; // 二重チェストは連結している2端のうち座標値の小さい一方で数える
            final BlockState state = level.getBlockState(n);
            // Both halves of a double chest yield the same key, so the chest is counted once even
            // if both halves touch the position.
            if (state.getBlock() instanceof ChestBlock && state.getValue(ChestBlock.TYPE) != ChestType.SINGLE) {
                final BlockPos other = n.relative(ChestBlock.getConnectedDirection(state));
                // The half with the smaller asLong value becomes the key whichever half is
                // visited.
                key = other.asLong() < n.asLong() ? other : n;
            }
            visitor.accept(key, handler);
        }
    }

    @Override
    protected void showLink(net.minecraft.server.level.ServerPlayer player) {
        // Without a linked console position, the base link message is shown instead.
        final BlockPos location = console();
        if (location == null) {
            super.showLink(player);
            return;
        }
        final List<IItemHandler> storages = new ArrayList<>();
        // The overlay reports the console's coordinates followed by how many distinct adjacent
        // storages this port currently finds.
        storages(player.level(), new HashSet<>(), storages);
        player.sendOverlayMessage(Component.translatable("message.singulo.work_link.info",
                location.getX(), location.getY(), location.getZ())
                .append(Component.translatable("message.singulo.supply_port.storages", storages.size())));
    }
}
