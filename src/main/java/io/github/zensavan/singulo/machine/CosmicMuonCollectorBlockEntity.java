/*
 * Each tick counts work only while slot 0 holds a spent catalyst, the block above sees the sky and
 * slot 1 has room for one more fresh catalyst. The count is kept in progress and saved with the
 * slots. When it reaches RECHARGE_TICKS, one spent catalyst is swapped for one fresh one.
 * Automation goes through the transfer view, and a click shows an overlay rather than a menu.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.compat.ItemTransferView;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Catches cosmic-ray muons under the open sky and loads them into spent muon catalysts: one spent
 * catalyst in slot 0 becomes a fresh one in slot 1 after {@link #RECHARGE_TICKS} ticks of sky.
 */
public class CosmicMuonCollectorBlockEntity extends LegacyBlockEntity
        implements AbstractMachineBlock.MenuOpener, AbstractMachineBlock.BreakListener {
    public static final int RECHARGE_TICKS = 1_200;

    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(2) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            // The handler itself keeps fresh catalysts out of the input slot and spent ones out of
            // the output slot.
            return stack.is(slot == 0 ? MuonFusionReactorBlockEntity.spent() : MuonFusionReactorBlockEntity.catalyst());
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private int progress;

    public CosmicMuonCollectorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.COSMIC_MUON_COLLECTOR.get(), pos, state);
    }

    /** Spent catalysts in by slot 0, fresh ones out of slot 1. */
    public ResourceHandler<ItemResource> transferItems() {
        // Automation may insert only into slot 0 and extract only from slot 1, so spent catalysts
        // cannot be pulled back out and nothing can be pushed into the output.
        return new ItemTransferView(items, (slot, resource) -> slot == 0, (slot, resource) -> slot == 1);
    }

    /** Ticks until the catalyst being loaded is done; -1 while nothing is loading. */
    public int remainingTicks() {
        // Example: progress 300 gives 900 ticks left.
        return items.getStackInSlot(0).isEmpty() ? -1 : RECHARGE_TICKS - progress;
    }

    public static void serverTick(Level level, BlockPos pos, BlockState state, CosmicMuonCollectorBlockEntity collector) {
        collector.tick(level, pos, state);
    }

    private void tick(Level level, BlockPos pos, BlockState state) {
        ItemStack fresh = new ItemStack(MuonFusionReactorBlockEntity.catalyst());
        // A simulated insert of one fresh catalyst must leave nothing over, so work pauses while
        // slot 1 is full.
        boolean working = !items.getStackInSlot(0).isEmpty() && level.canSeeSky(pos.above())
                && items.insertItem(1, fresh, true).isEmpty();
        // Progress stands still while work is paused rather than resetting, so an interrupted load
        // resumes where it stopped.
        if (working && ++progress >= RECHARGE_TICKS) {
            progress = 0;
            // The insert was already simulated this tick, so the fresh catalyst fits once the
            // spent one is taken.
            items.extractItem(0, 1, false);
            items.insertItem(1, fresh, false);
        }
        if (working) {
            setChanged();
        }
        // LIT is written only when it differs from working, which avoids a block update every
        // tick.
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != working) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, working), Block.UPDATE_ALL);
        }
    }

    /** Shows the loading state as an overlay instead of a menu. */
    @Override
    public void openMenu(ServerPlayer player) {
        // Whole seconds by integer division, and the -1 for an empty input shows as 0. Example:
        // 1199 ticks shows 59.
        player.sendOverlayMessage(Component.translatable("message.singulo.muon_collector.status",
                items.getStackInSlot(0).getCount(), items.getStackInSlot(1).getCount(), Math.max(0, remainingTicks()) / 20));
    }

    @Override
    public void onBroken(Level level) {
        for (int i = 0; i < items.getSlots(); i++) {
            Block.popResource(level, worldPosition, items.getStackInSlot(i));
        }
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("items", NbtCompat.serialize(items, registries));
        tag.putInt("progress", progress);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        // A tag without progress starts the count at 0.
        progress = tag.getIntOr("progress", 0);
    }
}
