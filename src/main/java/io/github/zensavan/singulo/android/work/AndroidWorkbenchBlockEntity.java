package io.github.zensavan.singulo.android.work;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.items.ItemStackHandler;

/**
 * An android's workbench: holds a buffer of items, shows the first stored item to clients,
 * and hands the whole buffer to a player who uses it.
 */
public class AndroidWorkbenchBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener,
                AndroidEyes.Holder {
    protected final AndroidEyes eyes = new AndroidEyes();
    /**
     * Matches craftTicks for the base tier.
     */
    public static final int CRAFT_TICKS = 10;
    /**
     * Matches bufferSlots for the base tier.
     */
    public static final int BUFFER_SLOTS = 27;

    @Override public AndroidEyes eyes() { return eyes; }

    /** Tier of a workbench block: 2, 3 or 4, and 0 for any other block. */
    public static int tier(Block block) {
        // Tiers start at 2 for the base workbench; bufferSlots subtracts one to count rows.
        if (block == SinguloBlocks.QUANTUM_ANDROID_WORKBENCH.get()) return 4;
        if (block == SinguloBlocks.ADVANCED_ANDROID_WORKBENCH.get()) return 3;
        return block == SinguloBlocks.ANDROID_WORKBENCH.get() ? 2 : 0;
    }

    /** Ticks per craft for the block's tier; -1 for any other block. */
    public static int craftTicks(Block block) {
        return switch (tier(block)) {
            case 2 -> CRAFT_TICKS;
            case 3 -> 5;
            case 4 -> 2;
            default -> -1;
        };
    }

    /** Ticks per work beat for the block's tier; -1 for any other block. */
    public static int beatTicks(Block block) {
        return switch (tier(block)) {
            case 2 -> 10;
            case 3 -> 8;
            case 4 -> 6;
            default -> -1;
        };
    }

    /** Cost of one craft for the block's tier; -1 for any other block. */
    public static int craftCost(Block block) {
        return switch (tier(block)) {
            case 2 -> 10;
            case 3 -> 6;
            case 4 -> 3;
            default -> -1;
        };
    }

    /** Buffer size: 27 slots for the base tier, one more row of 27 per tier above it. */
    public static int bufferSlots(Block block) {
        // Tier 2 gives 27, tier 3 gives 54, tier 4 gives 81; any other block gets 27 through the
        // max.
        return BUFFER_SLOTS * Math.max(1, tier(block) - 1);
    }

    /** One copy of the first stored item, as last sent to clients; its count is never sent. */
    private ItemStack shown = ItemStack.EMPTY;

    public ItemStack shown() { return shown; }

    /**
     * Returns the live stack, not a copy; callers copy it before keeping it.
     */
    private ItemStack firstStored() {
        for (int slot = 0; slot < buffer.getSlots(); slot++)
            if (!buffer.getStackInSlot(slot).isEmpty()) return buffer.getStackInSlot(slot);
        return ItemStack.EMPTY;
    }

    @Override
    // Sends the shown item with the update tag so a client displays it at once.
    public CompoundTag getUpdateTag(HolderLookup.Provider provider) {
        CompoundTag tag = super.getUpdateTag(provider);
        tag.putBoolean("sync", true);
        // Only one copy of the first stored item is sent; the count is not.
        if (!firstStored().isEmpty())
            tag.put("shown", NbtCompat.save(firstStored().copyWithCount(1), provider));
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        // The packet carries the update tag, including the shown item.
        return ClientboundBlockEntityDataPacket.create(this);
    }

    public AndroidWorkbenchBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.ANDROID_WORKBENCH.get(), pos, state);
        // The buffer size is fixed from the block state at construction.
        buffer = new ItemStackHandler(bufferSlots(state.getBlock())) {
            @Override protected void onContentsChanged(int slot) {
                setChanged();
                // Clients are told only when the shown item changes.
                var changed = firstStored();
                // Server only. Item and components are compared, not counts, so pure count changes
                // send nothing.
                if (level != null && !level.isClientSide()
                        && !ItemStack.isSameItemSameComponents(changed, shown)) {
                    shown = changed.copyWithCount(1);
                    // UPDATE_CLIENTS sends the change to clients without neighbor updates.
                    level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
                }
            }
        };
    }

    /** The workbench's item buffer, sized by bufferSlots. */
    private final ItemStackHandler buffer;

    public ItemStackHandler buffer() { return buffer; }

    public boolean bufferEmpty() {
        for (int slot = 0; slot < buffer.getSlots(); slot++)
            if (!buffer.getStackInSlot(slot).isEmpty()) return false;
        return true;
    }

    // Instead of a menu, hands the whole buffer to the player, dropping what does not fit.
    @Override public void openMenu(ServerPlayer player) {
        if (bufferEmpty()) {
            player.sendOverlayMessage(Component
                    .translatable("message.singulo.android_workbench.hint"));
            return;
        }
        for (int slot = 0; slot < buffer.getSlots(); slot++) {
            ItemStack out = buffer.extractItem(slot, Integer.MAX_VALUE, false);
            // Inventory.add shrinks the stack by what fit, so only the remainder is dropped.
            if (!out.isEmpty() && !player.getInventory().add(out))
                player.drop(out, false);
        }
        player.sendOverlayMessage(Component
                .translatable("message.singulo.android_workbench.buffer_taken"));
    }

    @Override public void onBroken(Level level) {
        // Drops every stack at the block's position.
        for (int slot = 0; slot < buffer.getSlots(); slot++)
            Block.popResource(level, worldPosition, buffer.getStackInSlot(slot));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("buffer", NbtCompat.serialize(buffer, registries));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // An absent buffer tag leaves the buffer as constructed.
        if (tag.contains("buffer"))
            NbtCompat.deserialize(buffer, registries, tag.getCompoundOrEmpty("buffer"));
        // A synced tag supplies the shown item; otherwise it is taken from the loaded buffer.
        shown = tag.contains("shown")
                ? NbtCompat.parseOptional(registries, tag.getCompoundOrEmpty("shown"))
                : firstStored().copyWithCount(1);
    }
}
