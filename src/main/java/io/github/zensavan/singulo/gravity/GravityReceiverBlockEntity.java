package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.ruin.lab.RayleighPanelBlock;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Powers the panel group next to it: gravity panels, zero-gravity blocks and crafted Rayleigh
 * panels that touch it or each other. Every tick it pays each panel's cost from its buffer,
 * nearest panel first, and switches the panels it could pay for on and the rest off; a powered
 * zero-gravity block registers its weightless column with {@link ZeroGravity}. The buffer holds
 * {@link #BUFFER_TICKS} ticks of the group's demand, so the group goes dark soon after its supply
 * stops.
 */
public class GravityReceiverBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.BreakListener {
    /** How many ticks of the group's demand the buffer holds. */
    static final int BUFFER_TICKS = 20;
    /** Ticks between scans of the group when nobody asked for one. */
    private static final int SCAN_INTERVAL = 20;

    private final Energy energy = new Energy();
    protected long stored;
    private boolean scanDue = true;
    private List<BlockPos> panels = List.of();
    private int height = ZeroGravity.DEFAULT_HEIGHT;
    private long demand;
    private int activePanels;
    /** Zero-gravity blocks whose zone this receiver registered, so it can take them back. */
    private final Set<BlockPos> zones = new HashSet<>();

    public GravityReceiverBlockEntity(BlockPos pos, BlockState state) {
        this(SinguloBlockEntities.GRAVITY_RECEIVER.get(), pos, state);
    }

    protected GravityReceiverBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** The receiving side: takes power up to the buffer's size. */
    public LongEnergyHandler energy() {
        return energy;
    }

    /** Asks for the group to be scanned again on the next tick. */
    public void requestScan() {
        scanDue = true;
    }

    /** Panels in the group at the last scan. */
    public int panels() {
        return panels.size();
    }

    /** Panels that were paid for on the last tick. */
    public int activePanels() {
        return activePanels;
    }

    /** Power the whole group needs per tick, saturating at {@link Long#MAX_VALUE}. */
    public long demand() {
        return demand;
    }

    /** Energy held in the buffer. */
    public long stored() {
        return stored;
    }

    /** The buffer's size: {@link #BUFFER_TICKS} ticks of demand. */
    protected long capacity() {
        return demand > Long.MAX_VALUE / BUFFER_TICKS ? Long.MAX_VALUE : demand * BUFFER_TICKS;
    }

    /** Scans the group when asked to (and once a second), then pays for this tick. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, GravityReceiverBlockEntity receiver) {
        if (receiver.scanDue || level.getGameTime() % SCAN_INTERVAL == 0) {
            receiver.scan(level, pos);
        }
        receiver.pay(level);
    }

    private void scan(Level level, BlockPos pos) {
        scanDue = false;
        List<BlockPos> found = GravityPanelBlock.group(level, List.of(pos));
        List<ZeroGravityControllerBlockEntity> controllers = GravityPanelBlock.controllers(level, found);
        // The controllers of a group share one height, so the first one speaks for all.
        height = controllers.isEmpty() ? ZeroGravity.DEFAULT_HEIGHT : controllers.getFirst().height();
        long total = 0;
        for (BlockPos panel : found) {
            total = ZeroGravity.saturatedAdd(total, cost(level.getBlockState(panel)));
        }
        demand = total;
        // Panels that left the group since the last scan lose their zones.
        Set<BlockPos> kept = new HashSet<>(found);
        for (BlockPos old : new ArrayList<>(zones)) {
            if (!kept.contains(old)) {
                ZeroGravity.remove(level, old);
                zones.remove(old);
            }
        }
        panels = found;
        setChanged();
    }

    /** Per-tick cost of one panel of the group. */
    private long cost(BlockState state) {
        if (state.getBlock() instanceof GravityPanelBlock panel && panel.zeroGravity()) {
            return ZeroGravity.costPerBlock(height);
        }
        if (state.getBlock() instanceof GravityPanelBlock || state.getBlock() instanceof RayleighPanelBlock) {
            return PackBalance.value(ServerConfig.GRAVITY_PANEL_POWER);
        }
        return 0;
    }

    // Each panel is paid for anew every tick, so a panel that was on keeps nothing it did not pay.
    private void pay(Level level) {
        int active = 0;
        for (BlockPos panel : panels) {
            BlockState state = level.getBlockState(panel);
            if (!GravityPanelBlock.joins(state)) {
                // A panel broken since the last scan leaves no zone behind.
                if (zones.remove(panel)) {
                    ZeroGravity.remove(level, panel);
                }
                continue;
            }
            long cost = cost(state);
            boolean on = stored >= cost;
            if (on) {
                stored -= cost;
                active++;
            }
            switchPanel(level, panel, state, on);
        }
        activePanels = active;
        setChanged();
    }

    private void switchPanel(Level level, BlockPos pos, BlockState state, boolean on) {
        // Only a powered zero-gravity block holds a zone; anything else there loses it.
        if (on && state.getBlock() instanceof GravityPanelBlock panel && panel.zeroGravity()) {
            ZeroGravity.put(level, pos, height);
            zones.add(pos);
        } else if (zones.remove(pos)) {
            ZeroGravity.remove(level, pos);
        }
        if (state.getBlock() instanceof GravityPanelBlock) {
            if (state.getValue(GravityPanelBlock.POWERED) != on) {
                level.setBlock(pos, state.setValue(GravityPanelBlock.POWERED, on), Block.UPDATE_ALL);
            }
        } else if (state.getBlock() instanceof RayleighPanelBlock && state.getValue(RayleighPanelBlock.LIT) != on) {
            level.setBlock(pos, state.setValue(RayleighPanelBlock.LIT, on), Block.UPDATE_ALL);
        }
    }

    /** Switches the whole group off and takes back its zones. */
    private void darken(Level level) {
        for (BlockPos panel : panels) {
            if (level.isLoaded(panel)) {
                BlockState state = level.getBlockState(panel);
                if (GravityPanelBlock.joins(state)) {
                    switchPanel(level, panel, state, false);
                }
            }
        }
        for (BlockPos zone : zones) {
            ZeroGravity.remove(level, zone);
        }
        zones.clear();
        activePanels = 0;
    }

    /** An unloading receiver leaves no powered panel and no weightless zone behind. */
    @Override
    public void onChunkUnloaded() {
        if (level != null && !level.isClientSide()) {
            darken(level);
        }
        super.onChunkUnloaded();
    }

    /** A broken receiver stops its group. */
    @Override
    public void onBroken(Level level) {
        darken(level);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("energy", stored);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        stored = tag.getLongOr("energy", 0L);
    }

    /** The buffer; it only receives. */
    private final class Energy extends SnapshotJournal<Long> implements LongEnergyHandler {
        @Override
        protected Long createSnapshot() {
            return stored;
        }

        @Override
        protected void revertToSnapshot(Long snapshot) {
            stored = snapshot;
        }

        @Override
        protected void onRootCommit(Long originalState) {
            setChanged();
        }

        @Override
        public long insertLong(long amount, TransactionContext transaction) {
            if (amount < 0L) {
                throw new IllegalArgumentException("Negative energy insertion");
            }
            long accepted = Math.min(amount, Math.max(0L, capacity() - stored));
            if (accepted > 0L) {
                updateSnapshots(transaction);
                stored += accepted;
            }
            return accepted;
        }

        @Override
        public long extractLong(long amount, TransactionContext transaction) {
            if (amount < 0L) {
                throw new IllegalArgumentException("Negative energy extraction");
            }
            return 0L;
        }

        @Override
        public long getAmountAsLong() {
            return stored;
        }

        @Override
        public long getCapacityAsLong() {
            return capacity();
        }

        @Override
        public boolean canReceive() {
            return true;
        }

        @Override
        public boolean canExtract() {
            return false;
        }
    }
}
