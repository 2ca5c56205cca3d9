package io.github.zensavan.singulo.cable;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * A cable's link to its {@link EnergyNetwork}, its per-side energy ports, its cover and the flow
 * display the network publishes. The network is built lazily on the first insertion and dropped
 * when the topology around a member changes.
 */
public class CableBlockEntity extends LegacyBlockEntity implements ConduitCover.Holder {
    /** Null until a network including this cable is built, and again once it is invalidated. */
    @Nullable EnergyNetwork network;
    private long flow;
    /** One bit per side, indexed by get3DDataValue. */
    private int inMask;
    private int outMask;
    private int distance;
    private @Nullable BlockState coverState;

    public CableBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.CABLE.get(), pos, state);
    }

    /** Average FE per tick shown through this cable; 0 when dark. */
    public long flow() {
        return flow;
    }

    public boolean flowsIn(Direction side) {
        return flow > 0 && (inMask & 1 << side.get3DDataValue()) != 0;
    }

    public boolean flowsOut(Direction side) {
        return flow > 0 && (outMask & 1 << side.get3DDataValue()) != 0;
    }

    /** Blocks from the start of the lit path, so the renderer's bands travel along it. */
    public int distance() {
        return distance;
    }

    /** The energy port facing {@code side}; insertions enter the network here. */
    public Port energyFor(@Nullable Direction side) {
        return new Port(side);
    }

    /**
     * Insert-only port. It holds nothing; what it accepts is what the network routes onward.
     * A port kept after its cable was removed refuses everything.
     */
    public final class Port implements LongEnergyHandler {
        private final @Nullable Direction side;

        Port(@Nullable Direction side) {
            this.side = side;
        }

        private boolean live() {
            return level != null && !isRemoved() && level.isLoaded(worldPosition)
                    && level.getBlockEntity(worldPosition) == CableBlockEntity.this;
        }

        @Override
        public long getAmountAsLong() {
            return 0;
        }

        @Override
        public long getCapacityAsLong() {
            return live() && getBlockState().getBlock() instanceof CableBlock cable ? cable.capacity() : 0;
        }

        @Override
        public long insertLong(long amount, TransactionContext transaction) {
            if (amount <= 0 || !live() || level.isClientSide()) return 0;
            EnergyNetwork joined = joinNetwork();
            if (joined == null) return 0;
            joined.ensureEntry(worldPosition);
            return joined.distribute(worldPosition, side == null ? null : worldPosition.relative(side), amount, transaction);
        }

        @Override
        public long extractLong(long amount, TransactionContext transaction) {
            return 0;
        }

        @Override
        public boolean canExtract() {
            return false;
        }

        @Override
        public boolean canReceive() {
            return live() && receiveEnergy(1, true) > 0;
        }
    }

    /**
     * The current network, building one when there is none or it went stale. Lights left by the
     * network this cable belonged to are taken over by the new one; the rest are darkened.
     */
    @Nullable EnergyNetwork joinNetwork() {
        if (network != null && network.isValid()) return network;
        if (network != null) network.invalidate();
        EnergyNetwork previous = EnergyNetwork.handoverOwner(level, worldPosition);
        EnergyNetwork.build(level, worldPosition);
        if (previous != null) previous.cancelHandover();
        return network;
    }

    /**
     * Drops the network when the block at {@code neighbor} no longer matches what it recorded. A
     * new cable or device keeps the lights for the successor; a vanished device darkens them.
     */
    void neighborChanged(BlockPos neighbor) {
        if (level == null || level.isClientSide() || network == null || !network.isValid()) return;
        if (!network.topologyChanged(neighbor)) return;
        if (network.isNewDevice(neighbor)) {
            network.invalidateKeepingLight();
        } else {
            network.invalidate();
        }
    }

    /** Server only: the network is invalidated, and its lights cleared, as this cable leaves it. */
    void leaveNetwork() {
        if (level != null && !level.isClientSide() && network != null) {
            network.invalidate();
        }
    }

    /**
     * Called with the network's sampled flow, or null to go dark. Clients are updated only when
     * the shown values change.
     */
    void showFlow(EnergyNetwork.@Nullable Flow shown) {
        long amount = shown == null ? 0 : shown.amount;
        int in = shown == null ? 0 : shown.in;
        int out = shown == null ? 0 : shown.out;
        int dist = shown == null || shown.dist == Integer.MAX_VALUE ? 0 : shown.dist;
        if (amount == flow && in == inMask && out == outMask && dist == distance) return;
        flow = amount;
        inMask = in;
        outMask = out;
        distance = dist;
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    /**
     * Darkens the cable at {@code pos} and every cable connected to it at once, as a break there
     * does, without waiting for the network's next publish or a packet. On the server the
     * networks met are invalidated too.
     */
    public static void clearConnectedDisplay(Level level, BlockPos pos) {
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        Set<BlockPos> seen = new HashSet<>();
        queue.add(pos);
        seen.add(pos);
        while (!queue.isEmpty()) {
            BlockPos at = queue.remove();
            if (!level.isLoaded(at) || !(level.getBlockEntity(at) instanceof CableBlockEntity cable)) continue;
            if (!level.isClientSide() && cable.network != null) cable.network.invalidate();
            cable.showFlow(null);
            for (Direction direction : Direction.values()) {
                BlockPos next = at.relative(direction);
                if (seen.add(next)) queue.add(next);
            }
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (coverState != null) {
            ConduitCover.updateLight(level, worldPosition, coverState);
        }
        // Neighbouring networks take the new cable in on their next insertion.
        if (level != null && !level.isClientSide()) {
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = worldPosition.relative(direction);
                if (level.isLoaded(neighbor) && level.getBlockEntity(neighbor) instanceof CableBlockEntity cable) {
                    cable.neighborChanged(worldPosition);
                }
            }
        }
    }

    @Override
    public void onChunkUnloaded() {
        leaveNetwork();
        super.onChunkUnloaded();
    }

    @Override
    public void setRemoved() {
        leaveNetwork();
        super.setRemoved();
    }

    @Override
    public @Nullable BlockState coverState() {
        return coverState;
    }

    @Override
    public void setCoverState(@Nullable BlockState coverState) {
        this.coverState = coverState;
        setChanged();
        ConduitCover.updateLight(level, worldPosition, coverState);
    }

    @Override
    public ModelData getModelData() {
        return coverState == null ? ModelData.EMPTY : ModelData.builder().with(ConduitCover.MODEL_STATE, coverState).build();
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putLong("flow", flow);
        tag.putInt("in", inMask);
        tag.putInt("out", outMask);
        tag.putInt("dist", distance);
        ConduitCover.save(tag, coverState);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        ConduitCover.save(tag, coverState);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Flow keys come only with update tags; saved data has none, so a loaded cable is dark.
        flow = tag.getLongOr("flow", 0);
        inMask = tag.getIntOr("in", 0);
        outMask = tag.getIntOr("out", 0);
        distance = tag.getIntOr("dist", 0);
        BlockState before = coverState;
        coverState = ConduitCover.load(tag, registries);
        if (before != coverState && level != null && level.isClientSide()) {
            ConduitCover.updateLight(level, worldPosition, coverState);
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }
}
