/*
 * Holds a fluid pipe's link to its FluidPipeNetwork, its cover state and the flow data that
 * clients render. Fluid enters through Inlet handlers, which accept insertions through both the
 * transaction API and the IFluidHandler fill call and forward them to the network's route;
 * extraction always yields nothing. The network code reports flow back through show(), which
 * always updates the local amount but sends a client update only when the visible picture changes.
 * Loading schedules a network build and invalidates adjacent pipes' networks, while unloading or
 * removal invalidates the network and asks FluidPipeNetwork to forget this pipe. On the client,
 * loaded pipes are tracked in a weak set that clientPipes() copies.
 */
package io.github.zensavan.singulo.pipe;

import io.github.zensavan.singulo.cable.ConduitCover;
import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtOps;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.fluids.capability.templates.EmptyFluidHandler;
import net.neoforged.neoforge.model.data.ModelData;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

public class FluidPipeBlockEntity extends LegacyBlockEntity implements ConduitCover.Holder {

    /**
     * Values for visualState; fresh() is true for any value other than IDLE.
     */
    public static final int IDLE = 0;
    public static final int FLOWING = 1;
    public static final int BLOCKED = 2;

    /**
     * Weak keys let a pipe that is garbage collected drop out even if it was never removed, and
     * clientPipes() returns a copy so callers may iterate while the set changes.
     */
    private static final Set<FluidPipeBlockEntity> CLIENT = Collections.newSetFromMap(new WeakHashMap<>());

    public static List<FluidPipeBlockEntity> clientPipes() {
        return List.copyOf(CLIENT);
    }

    private int visualState;
    private int inMask;
    private int outMask;
    private long visualAmount;
    private long lastSentAmount;
    private boolean mixed;
    private FluidStack visualFluid = FluidStack.EMPTY;

    @Nullable FluidPipeNetwork network;
    boolean injectionPoint;
    private @Nullable BlockState coverState;

    public FluidPipeBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.FLUID_PIPE.get(), pos, state);
    }

    public Inlet inlet(@Nullable Direction face) {
        return new Inlet(face);
    }

    /**
     * Presents one always-empty slot. Its reported capacity is Integer.MAX_VALUE; the amount
     * actually accepted is decided by the network in route.
     */
    public final class Inlet extends EmptyFluidHandler implements ResourceHandler<FluidResource> {
        private final @Nullable Direction face;

        Inlet(@Nullable Direction face) {
            this.face = face;
        }

        @Override
        public int size() {
            return 1;
        }

        @Override
        public FluidResource getResource(int index) {
            return FluidResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            return 0;
        }

        @Override
        public long getCapacityAsLong(int index, FluidResource resource) {
            return index == 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isValid(int index, FluidResource resource) {
            return index == 0 && !resource.isEmpty();
        }

        @Override
        public int extract(int index, FluidResource resource, int amount, TransactionContext context) {
            return 0;
        }

        @Override
        public int insert(int index, FluidResource resource, int amount, TransactionContext context) {
            return index == 0 ? insert(resource, amount, context) : 0;
        }

        @Override
        public int insert(FluidResource resource, int amount, TransactionContext context) {
            TransferPreconditions.checkNonEmptyNonNegative(resource, amount);
            return route(resource, amount, context, null);
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? Integer.MAX_VALUE : 0;
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            return tank == 0 && !stack.isEmpty();
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            if (resource.isEmpty()) {
                return 0;
            }
            // Without execute the root transaction closes uncommitted and is rolled back, yet the
            // routed amount is still returned; a simulated fill of 1000 that the network would
            // accept 600 of returns 600 and moves nothing.
            try (Transaction transaction = Transaction.openRoot()) {
                int filled = insert(FluidResource.of(resource), resource.getAmount(), transaction);
                if (action.execute()) {
                    transaction.commit();
                }
                return filled;
            }
        }

        /**
         * Returns 0 on the client, for empty or non-positive requests, when the pipe is removed or
         * unloaded, or when another block entity now sits at this position. exclude is passed to
         * the network unchanged.
         */
        int route(FluidResource resource, int amount, TransactionContext context,
                  @Nullable FluidPumpBlockEntity.Outlet exclude) {
            if (level == null || level.isClientSide() || isRemoved() || resource.isEmpty() || amount <= 0
                    || !level.isLoaded(worldPosition) || level.getBlockEntity(worldPosition) != FluidPipeBlockEntity.this) {
                return 0;
            }
            // The first insertion marks this pipe as an injection point; a network built without
            // this position as a node is invalidated.
            if (!injectionPoint) {
                injectionPoint = true;
                if (network != null && !network.hasNode(worldPosition)) {
                    invalidateNetwork();
                }
            }
            // The network is built lazily on first use; if it is still null afterwards, nothing is
            // routed.
            if (network == null) {
                FluidPipeNetwork.build(level, FluidPipeBlockEntity.this);
            }
            return network == null
                    ? 0
                    : network.route(worldPosition, face, resource, amount, context, exclude);
        }
    }

    public int visualState() {
        return visualState;
    }

    public int inMask() {
        return inMask;
    }

    public int outMask() {
        return outMask;
    }

    /**
     * Clamped for int-based callers; flowRate() returns the full long.
     */
    public int visualAmount() {
        return (int) Math.min(Integer.MAX_VALUE, visualAmount);
    }

    public long flowRate() {
        return visualAmount;
    }

    public boolean mixed() {
        return mixed;
    }

    public FluidStack visualFluid() {
        return visualFluid;
    }

    public boolean fresh() {
        return visualState != IDLE;
    }

    /**
     * One mask bit per side, indexed by get3DDataValue, so the side with value 2 is bit 4. Masks
     * only count while FLOWING.
     */
    public boolean flowsIn(Direction side) {
        return visualState == FLOWING && (inMask & 1 << side.get3DDataValue()) != 0;
    }

    public boolean flowsOut(Direction side) {
        return visualState == FLOWING && (outMask & 1 << side.get3DDataValue()) != 0;
    }

    /**
     * Gives floor(log2(amount)), or -1 when amount is 0 or less; 1000 falls in bucket 9 (512 to
     * 1023) and 1024 in bucket 10.
     */
    private static int bucket(long amount) {
        return amount <= 0 ? -1 : 63 - Long.numberOfLeadingZeros(amount);
    }

    /**
     * The amount is stored on every call, but a client update is sent only when state, masks,
     * mixing or fluid identity change or the amount crosses a power-of-two bucket; 600 to 900
     * stays in bucket 9 and sends nothing, while 900 to 1100 moves to 10 and syncs. The fluid is
     * kept as a single-unit copy for identity only.
     */
    void show(int state, int in, int out, long amount, FluidStack fluid, boolean mixture) {
        boolean sync = visualState != state || inMask != in || outMask != out || mixed != mixture
                || bucket(visualAmount) != bucket(amount) || !FluidStack.isSameFluidSameComponents(visualFluid, fluid);
        visualAmount = amount;
        if (!sync) {
            return;
        }
        visualState = state;
        inMask = in;
        outMask = out;
        visualFluid = fluid.isEmpty() ? FluidStack.EMPTY : fluid.copyWithAmount(1);
        mixed = mixture;
        syncVisual();
    }

    /**
     * Sends the exact amount when it differs from what was last sent, covering changes that show()
     * held back within one bucket.
     */
    void syncSurveyRate() {
        if (lastSentAmount != visualAmount) {
            syncVisual();
        }
    }

    private void syncVisual() {
        // Recorded before sending so syncSurveyRate can detect later drift.
        lastSentAmount = visualAmount;
        if (level != null && !level.isClientSide()) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        CompoundTag tag = new CompoundTag();
        tag.putInt("state", visualState);
        tag.putInt("in", inMask);
        tag.putInt("out", outMask);
        tag.putLong("amount", visualAmount);
        tag.putBoolean("mixed", mixed);
        if (!visualFluid.isEmpty()) {
            tag.put("fluid", NbtCompat.save(visualFluid, registries));
        }
        ConduitCover.save(tag, coverState);
        return tag;
    }

    @Override
    public Packet<ClientGamePacketListener> getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // Missing keys fall back to idle, empty masks, zero and unmixed; a fluid entry that fails
        // to parse becomes EMPTY.
        visualState = tag.getIntOr("state", 0);
        inMask = tag.getIntOr("in", 0);
        outMask = tag.getIntOr("out", 0);
        visualAmount = tag.getLongOr("amount", 0);
        mixed = tag.getBooleanOr("mixed", false);
        visualFluid = tag.contains("fluid")
                ? FluidStack.CODEC.parse(registries.createSerializationContext(NbtOps.INSTANCE), tag.getCompoundOrEmpty("fluid"))
                .result().orElse(FluidStack.EMPTY)
                : FluidStack.EMPTY;
        loadCover(tag, registries);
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
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        // Only the cover is written here; the visual flow fields and the network link are not
        // stored with the block entity.
        super.saveAdditional(tag, registries);
        ConduitCover.save(tag, coverState);
    }

    private void loadCover(CompoundTag tag, HolderLookup.Provider registries) {
        BlockState before = coverState;
        coverState = ConduitCover.load(tag, registries);
        // On the client a changed cover refreshes lighting, model data and the rendered block.
        if (before != coverState && level != null && level.isClientSide()) {
            ConduitCover.updateLight(level, worldPosition, coverState);
            requestModelDataUpdate();
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    @Override
    public ModelData getModelData() {
        return coverState == null ? ModelData.EMPTY : ModelData.builder().with(ConduitCover.MODEL_STATE, coverState).build();
    }

    /**
     * A neighboring pipe is stale when its network differs from ours. Any other block is stale
     * when whether it may be an endpoint disagrees with this network's endpoint record; a tank
     * placed beside the pipe is a possible endpoint but not yet recorded, so the network is
     * invalidated.
     */
    void neighborChanged(BlockPos neighbor) {
        if (level == null || network == null || !level.isLoaded(neighbor)) {
            return;
        }
        boolean stale;
        if (level.getBlockEntity(neighbor) instanceof FluidPipeBlockEntity other) {
            stale = FluidPipeNetwork.of(other) != network;
        } else {
            stale = FluidPipeNetwork.mayBeEndpoint(level, neighbor, FluidPipeNetwork.direction(neighbor, worldPosition)) != network.hasEndpoint(neighbor);
        }
        if (stale) {
            network.invalidate();
        }
    }

    /**
     * Server only: invalidates the network, then has FluidPipeNetwork drop this pipe.
     */
    private void leaveNetwork() {
        if (level != null && !level.isClientSide()) {
            invalidateNetwork();
            FluidPipeNetwork.forget(this);
        }
    }

    void invalidateNetwork() {
        if (network != null) {
            network.invalidate();
        }
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (coverState != null) {
            ConduitCover.updateLight(level, worldPosition, coverState);
        }
        if (level != null && level.isClientSide()) {
            CLIENT.add(this);
        }
        // The build is scheduled, and adjacent pipes' networks are invalidated so they can take
        // this pipe in.
        if (level != null && !level.isClientSide()) {
            FluidPipeNetwork.schedule(this);
            for (Direction direction : Direction.values()) {
                BlockPos neighbor = worldPosition.relative(direction);
                if (level.isLoaded(neighbor) && level.getBlockEntity(neighbor) instanceof FluidPipeBlockEntity pipe) {
                    pipe.invalidateNetwork();
                }
            }
        }
    }

    @Override
    public void onChunkUnloaded() {
        if (level != null && level.isClientSide()) {
            CLIENT.remove(this);
        }
        leaveNetwork();
        super.onChunkUnloaded();
    }

    /**
     * Removal follows the same path as chunk unload: client tracking ends and the pipe leaves its
     * network before the super call.
     */
    @Override
    public void setRemoved() {
        if (level != null && level.isClientSide()) {
            CLIENT.remove(this);
        }
        leaveNetwork();
        super.setRemoved();
    }
}
