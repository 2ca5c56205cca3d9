package io.github.zensavan.singulo.storage;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.items.IItemHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Single-type storage with a very large capacity. One block holds exactly
 * one item type (set by the first item put in) and arbitrarily many of it.
 */
public class HorizonVaultBlockEntity extends LegacyBlockEntity {
    /** Maximum number of items held. */
    public static final long CAPACITY = Long.MAX_VALUE;

    /**
     * Count at which the comparator output reaches its maximum; the storage
     * itself still holds up to the full capacity.
     */
    public static final long VISUAL_FULL = 1_000_000_000_000L;

    /** Window, in ticks, within which two uses by one player count as a double use. */
    static final int DOUBLE_USE_TICKS = 10;

    public HorizonVaultBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.HORIZON_VAULT.get(), pos, state);
    }

    /** The one item type held; {@link ItemStack#EMPTY} while empty. */
    private ItemStack type = ItemStack.EMPTY;

    /**
     * Kept zero whenever type is empty, and positive whenever type is set.
     */
    private long count;

    /** Set when the visual fill changes; flushed on the server tick. */
    private boolean visualDirty;

    /** Double-use detection: the previous single-use and when it happened. */
    private @Nullable UUID lastUser;
    /**
     * Only compared after lastUser matches, and lastUser is null until the first use, so this
     * start value is never used in a comparison.
     */
    private long lastUseAt = Long.MIN_VALUE;

    private final IItemHandler handler = new IItemHandler() {
        @Override
        public int getSlots() {
            return 1;
        }

        @Override
        public ItemStack getStackInSlot(int slot) {
            if (HorizonVaultBlockEntity.this.type.isEmpty() || HorizonVaultBlockEntity.this.count <= 0) {
                return ItemStack.EMPTY;
            }
            // The stack view is clamped to int; count() has the full long amount.
            return HorizonVaultBlockEntity.this.type.copyWithCount(
                    (int) Math.min(Integer.MAX_VALUE, HorizonVaultBlockEntity.this.count));
        }

        @Override
        public ItemStack insertItem(int slot, ItemStack stack, boolean simulate) {
            return HorizonVaultBlockEntity.this.insert(stack, simulate);
        }

        @Override
        public ItemStack extractItem(int slot, int amount, boolean simulate) {
            return HorizonVaultBlockEntity.this.extract(amount, simulate);
        }

        @Override
        public int getSlotLimit(int slot) {
            // CAPACITY is Long.MAX_VALUE, so this is always Integer.MAX_VALUE.
            return (int) Math.min(Integer.MAX_VALUE, CAPACITY);
        }

        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return HorizonVaultBlockEntity.this.accepts(stack);
        }
    };

    public IItemHandler items() {
        return this.handler;
    }

    public ItemStack type() {
        return this.type;
    }

    public long count() {
        return this.count;
    }

    /** Whether {@code stack} can be stored (honoring the current type lock). */
    public boolean accepts(ItemStack stack) {
        // Items that report they cannot sit inside container items are refused, as is anything
        // carrying a vault count.
        if (stack.isEmpty() || !stack.canFitInsideContainerItems()
                || stack.has(SinguloComponents.VAULT_COUNT.get())) {
            // No recursion: a filled vault cannot be stored in another vault.
            return false;
        }
        // Components must match exactly, so a damaged or renamed copy of the stored item is
        // refused.
        return this.type.isEmpty() || ItemStack.isSameItemSameComponents(this.type, stack);
    }

    /**
     * @return the leftover that does not fit (empty stack when all fits)
     */
    public ItemStack insert(ItemStack stack, boolean simulate) {
        if (!this.accepts(stack)) {
            return stack;
        }
        // CAPACITY - count is never negative, and taking the min with the stack size keeps it
        // within int. With count = Long.MAX_VALUE - 10 and a stack of 64, room is 10 and 54 are
        // returned.
        final int room = (int) Math.min(CAPACITY - this.count, stack.getCount());
        if (room <= 0) {
            return stack;
        }
        if (!simulate) {
            if (this.type.isEmpty()) {
                // Only a one-item template is kept; the amount lives in count.
                this.type = stack.copyWithCount(1);
            }
            this.count += room;
            this.changed();
        }
        // The given stack is not modified here; callers shrink it themselves.
        return room == stack.getCount() ? ItemStack.EMPTY : stack.copyWithCount(stack.getCount() - room);
    }

    /**
     * @param maxAmount how many to pull (capped at one stack's worth)
     */
    public ItemStack extract(int maxAmount, boolean simulate) {
        if (this.type.isEmpty() || this.count <= 0 || maxAmount <= 0) {
            return ItemStack.EMPTY;
        }
        // Capped at one stack and at what is stored. Asking 1000 of a 16-stack item yields 16.
        final int pulled = (int) Math.min(Math.min(maxAmount, this.type.getMaxStackSize()), this.count);
        final ItemStack out = this.type.copyWithCount(pulled);
        if (!simulate) {
            this.count -= pulled;
            // Clearing the type unlocks the vault for a different item.
            if (this.count <= 0) {
                this.count = 0;
                this.type = ItemStack.EMPTY;
            }
            this.changed();
        }
        return out;
    }

    /**
     * Completes a double use: if the same player used the vault within
     * {@link #DOUBLE_USE_TICKS} and it holds items, pulls every matching item
     * from their inventory.
     *
     * @return whether the double use was handled
     */
    boolean insertRemainingOnDoubleUse(Player player) {
        final long now = this.level.getGameTime();
        if (!player.getUUID().equals(this.lastUser) || now - this.lastUseAt > DOUBLE_USE_TICKS
                || this.type.isEmpty()) {
            return false;
        }
        // lastUser and lastUseAt still match, so insertFromPlayer sees this as a dump and sweeps
        // the inventory.
        this.insertFromPlayer(player, ItemStack.EMPTY);
        // Cleared so a third quick use starts a new pair instead of dumping again.
        this.lastUser = null;
        return true;
    }

    boolean insertFromPlayer(Player player, ItemStack held) {
        final long now = this.level.getGameTime();
        // Must be read before lastUser and lastUseAt are overwritten below.
        final boolean dump = player.getUUID().equals(this.lastUser) && now - this.lastUseAt <= DOUBLE_USE_TICKS;
        this.lastUser = player.getUUID();
        this.lastUseAt = now;
        boolean taken = false;

        // The held stack goes in first, so on an empty vault it sets the type the sweep then
        // matches.
        if (!held.isEmpty() && this.accepts(held)) {
            final ItemStack leftover = this.insert(held, false);
            taken |= leftover.getCount() != held.getCount();
            held.setCount(leftover.getCount());
        }
        if (dump && !this.type.isEmpty()) {
            final Inventory inv = player.getInventory();
            for (int slot = 0; slot < inv.getContainerSize(); slot++) {
                final ItemStack stack = inv.getItem(slot);
                if (stack.isEmpty() || !this.accepts(stack)) {
                    continue;
                }
                final ItemStack leftover = this.insert(stack, false);
                taken |= leftover.getCount() != stack.getCount();
                // Shrinks the inventory stack in place; setChanged is called once after the loop.
                stack.setCount(leftover.getCount());
            }
            inv.setChanged();
        }
        if (taken) {
            this.level.playSound(null, this.worldPosition, SoundEvents.ENDER_EYE_DEATH,
                    SoundSource.BLOCKS, 0.4f, 0.6f);
        }
        return taken;
    }

    /**
     * One "take event": takes a single item or up to a full stack into the
     * player's inventory.
     *
     * @return whether anything was taken
     */
    boolean takeForPlayer(Player player, boolean single) {
        // extract() caps this at one stack's worth.
        final ItemStack out = this.extract(single ? 1 : Integer.MAX_VALUE, false);
        if (out.isEmpty()) {
            return false;
        }
        if (!player.getInventory().add(out)) {
            // Inventory full: drop the stack rather than lose it.
            player.drop(out, false);
        }
        this.level.playSound(null, this.worldPosition, SoundEvents.ITEM_PICKUP, SoundSource.BLOCKS, 0.4f, 0.8f);
        return true;
    }

    /** Comparator output: 0 when empty, rising to 15 around {@link #VISUAL_FULL}. */
    int comparator() {
        if (this.count <= 0) {
            return 0;
        }
        // log10(VISUAL_FULL) is 12. For one item the result is 1; for a million it is
        // floor(14*6/12)=7, giving 8; from 10^12 on it stays 15.
        final double ratio = Math.floor(14 * Math.log10(this.count) / Math.log10(VISUAL_FULL));
        return 1 + (int) Math.min(14, ratio);
    }

    private void changed() {
        this.setChanged();
        // Flushed to clients by serverTick rather than on every change.
        this.visualDirty = true;
        // Level can be null while the entity is loaded before placement.
        if (this.level != null) {
            this.level.updateNeighbourForOutputSignal(this.worldPosition, this.getBlockState().getBlock());
        }
    }

    static void serverTick(Level level, BlockPos pos, BlockState state, HorizonVaultBlockEntity vault) {
        // Visual-fill changes are broadcast at most once every 10 ticks.
        if (vault.visualDirty && level.getGameTime() % 10L == 0) {
            vault.visualDirty = false;
            level.sendBlockUpdated(pos, state, state, Block.UPDATE_CLIENTS);
        }
    }

    /*
     * Contents ride along as item components, so a broken vault keeps them
     * and restores them when placed again.
     */

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder builder) {
        super.collectImplicitComponents(builder);
        // An empty vault adds no components, so it drops as a plain block.
        if (!this.type.isEmpty() && this.count > 0) {
            builder.set(SinguloComponents.VAULT_ITEM.get(),
                    ItemContainerContents.fromItems(List.of(this.type.copyWithCount(1))));
            builder.set(SinguloComponents.VAULT_COUNT.get(), this.count);
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        final ItemContainerContents stored = components.get(SinguloComponents.VAULT_ITEM.get());
        final ItemStack type = stored == null ? ItemStack.EMPTY : stored.copyOne();
        final long count = components.getOrDefault(SinguloComponents.VAULT_COUNT.get(), 0L);
        // Partial data (type without count, or the reverse) is ignored and current contents are
        // kept.
        if (!type.isEmpty() && count > 0) {
            this.type = type.copyWithCount(1);
            this.count = Math.min(CAPACITY, count);
        }
    }

    public void removeComponentsFromTag(ValueOutput output) {
        // Carried by the components instead; not kept in the saved data.
        output.discard("type");
        output.discard("count");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        this.write(tag, registries);
    }

    private void write(CompoundTag tag, HolderLookup.Provider registries) {
        if (!this.type.isEmpty() && this.count > 0) {
            tag.put("type", NbtCompat.save(this.type, registries));
            tag.putLong("count", this.count); // full-precision, unlike the stack view
        }
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        this.type = tag.contains("type")
                ? NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("type")).copyWithCount(1)
                : ItemStack.EMPTY;
        // Negative or missing counts load as zero.
        this.count = Math.max(0L, Math.min(CAPACITY, tag.getLongOr("count", 0L)));
        // Restores the rule that type and count are empty together.
        if (this.type.isEmpty() || this.count <= 0) {
            this.type = ItemStack.EMPTY;
            this.count = 0;
        }
    }

    /*
     * Client sync: the type and count reach the client through this path.
     */

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        final CompoundTag tag = new CompoundTag();
        this.write(tag, registries);
        // Always send the count, so an emptied vault syncs as zero.
        tag.putLong("count", this.count);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    /*
     * Resource-transfer behavior
     */

    private record TransferState(ItemStack type, long count) {}

    /** Transaction journal exposing the vault to resource transfers. */
    private final class TransferStorage extends SnapshotJournal<TransferState> implements ResourceHandler<ItemResource> {
        private void checkSlot(int slot) {
            // single-type storage: index 0 is the only slot
            if (slot != 0) {
                throw new IndexOutOfBoundsException(slot);
            }
        }

        @Override
        protected TransferState createSnapshot() {
            // Copied so later changes to the live stack cannot alter the snapshot.
            return new TransferState(HorizonVaultBlockEntity.this.type.copy(), HorizonVaultBlockEntity.this.count);
        }

        @Override
        protected void revertToSnapshot(TransferState snapshot) {
            // Copied again so the live state never shares the snapshot's stack.
            HorizonVaultBlockEntity.this.type = snapshot.type().copy();
            HorizonVaultBlockEntity.this.count = snapshot.count();
        }

        @Override
        protected void onRootCommit(TransferState originalState) {
            // Neighbours and clients are notified once per outer commit, not for nested or aborted
            // transactions.
            HorizonVaultBlockEntity.this.changed();
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public ItemResource getResource(int slot) {
            this.checkSlot(slot);
            return HorizonVaultBlockEntity.this.count <= 0 ? ItemResource.EMPTY : ItemResource.of(HorizonVaultBlockEntity.this.type);
        }

        @Override
        public long getAmountAsLong(int slot) {
            this.checkSlot(slot);
            return Math.max(0L, HorizonVaultBlockEntity.this.count);
        }

        @Override
        public long getCapacityAsLong(int slot, ItemResource resource) {
            this.checkSlot(slot);
            // Reports Long.MAX_VALUE regardless of the amount already stored.
            return resource.isEmpty() || HorizonVaultBlockEntity.this.accepts(resource.toStack()) ? Long.MAX_VALUE : 0;
        }

        @Override
        public boolean isValid(int slot, ItemResource resource) {
            this.checkSlot(slot);
            return !resource.isEmpty() && HorizonVaultBlockEntity.this.accepts(resource.toStack());
        }

        @Override
        public int insert(int slot, ItemResource resource, int amount, TransactionContext transaction) {
            this.checkSlot(slot);
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            if (!this.isValid(slot, resource)) {
                return 0;
            }
            // Long.MAX_VALUE - count is never negative, and the min with an int amount fits in
            // int.
            final int accepted = (int) Math.min(amount, Long.MAX_VALUE - HorizonVaultBlockEntity.this.count);
            if (accepted > 0) {
                // The snapshot must be taken before any change so an abort can restore it.
                this.updateSnapshots(transaction);
                if (HorizonVaultBlockEntity.this.type.isEmpty()) {
                    HorizonVaultBlockEntity.this.type = resource.toStack();
                }
                HorizonVaultBlockEntity.this.count += accepted;
            }
            return accepted;
        }

        @Override
        public int extract(int slot, ItemResource resource, int amount, TransactionContext transaction) {
            this.checkSlot(slot);
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            if (HorizonVaultBlockEntity.this.type.isEmpty() || !resource.matches(HorizonVaultBlockEntity.this.type)) {
                return 0;
            }
            // Same per-call stack limit as the item handler.
            final int extracted = (int) Math.min(Math.min(amount, HorizonVaultBlockEntity.this.type.getMaxStackSize()),
                    HorizonVaultBlockEntity.this.count);
            if (extracted > 0) {
                this.updateSnapshots(transaction);
                HorizonVaultBlockEntity.this.count -= extracted;
                // extracted never exceeds count, so count cannot go below zero and this check
                // suffices.
                if (HorizonVaultBlockEntity.this.count == 0) {
                    HorizonVaultBlockEntity.this.type = ItemStack.EMPTY;
                }
            }
            return extracted;
        }
    }

    private final TransferStorage transferStorage = new TransferStorage();

    /** The vault's resource-transfer view. */
    public ResourceHandler<ItemResource> transferItems() {
        return this.transferStorage;
    }
}
