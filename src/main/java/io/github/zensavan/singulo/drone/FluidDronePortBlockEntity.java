package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.compat.FluidResourceView;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TankFluidAccess;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.data.ConfiguredFluidTank;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.pipe.PipeFluidFilter;
import io.github.zensavan.singulo.pipe.PipeSplitTanks;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;
import io.github.zensavan.singulo.registry.SinguloComponents;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentGetter;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.SimpleFluidContent;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;

import org.jspecify.annotations.Nullable;

/**
 * The fluid drone port: a send tank whose fluid is packed into capsules, and a receive
 * tank that arriving capsules are unpacked into.
 *
 * <p>Pipes may fill the send tank through faces open for insertion, and drain the
 * receive tank through faces open for extraction.
 */
public class FluidDronePortBlockEntity extends DronePortBlockEntity {

    /** The send tank's baseline capacity; the live one is {@link FluidCapsuleItem#capacityMb()}. */
    public static final int SEND_CAPACITY = 64_000;

    /** The receive tank's baseline capacity (inbound fetches and unpacks). */
    public static final int RECEIVE_CAPACITY = 128_000;

    /** Authored {@code auto_fluid} thresholds in mB; the last entry means one full capsule. */
    private static final int[] AUTO_FLUID = {0, 1_000, 16_000, 32_000, 64_000};

    /**
     * The send tank holds one capsule's worth, so a single packCargo can empty it.
     */
    private final TransactionalFluidTank send = new ConfiguredFluidTank(FluidCapsuleItem::capacityMb, fluid -> true) {
        @Override
        protected void onContentsChanged() {
            cargoChanged();
        }
    };
    private final TransactionalFluidTank receive = new ConfiguredFluidTank(
            FluidDronePortBlockEntity::receiveCapacity, fluid -> true) {
        @Override
        protected void onContentsChanged() {
            setChanged();
        }
    };

    public FluidDronePortBlockEntity(BlockPos pos, BlockState blockState) {
        super(SinguloBlockEntities.FLUID_DRONE_PORT.get(), pos, blockState);
    }

    /** 2 × the config capsule capacity, clamped to the {@code int} tank range. */
    public static int receiveCapacity() {
        // Long math avoids int overflow: a capacity of 1_500_000_000 doubles to 3_000_000_000,
        // which clamps to 2_147_483_647.
        return (int) Math.min(Integer.MAX_VALUE, 2L * FluidCapsuleItem.capacityMb());
    }

    /**
     * The threshold for {@code auto_fluid} mode {@code m} (mB of the send tank's fluid).
     * The last mode means one capsule's capacity; the others are clamped to it.
     */
    public static int autoThreshold(int m) {
        // floorMod wraps any mode into 0..4: m = -1 gives index 4 (one capsule) and m = 7 gives
        // index 2 (16_000). With a capacity of 8_000, index 3 clamps 32_000 to 8_000.
        int index = Math.floorMod(m, AUTO_FLUID.length);
        return index == AUTO_FLUID.length - 1 ? FluidCapsuleItem.capacityMb()
                : Math.min(AUTO_FLUID[index], FluidCapsuleItem.capacityMb());
    }

    public TransactionalFluidTank sendTank() {
        return send;
    }

    public TransactionalFluidTank receiveTank() {
        return receive;
    }

    @Override
    public boolean fluidPort() {
        return true;
    }

    /** Only unpacked fluid capsules of tier 1 or higher are accepted. */
    @Override
    protected boolean acceptsCrate(ItemStack stack) {
        // Tier 0 crates and already packed capsules are refused.
        return DroneCrateItem.isFluid(stack) && DroneCrateItem.tier(stack) > 0
                && !DroneCrateItem.packed(stack);
    }

    /** Item cargo is never accepted; this port ships fluid only. */
    @Override
    protected boolean acceptsCargo(ItemStack stack) {
        return false;
    }

    @Override
    protected boolean hasCargo() {
        return !this.send.isEmpty();
    }

    @Override
    protected ItemStack packCargo(ItemStack crate) {
        // Draining at most capacityMb keeps the capsule within its cap, so the clamp in pack drops
        // nothing.
        return FluidCapsuleItem.pack(crate, this.send.drain(FluidCapsuleItem.capacityMb(),
                IFluidHandler.FluidAction.EXECUTE));
    }

    @Override
    protected boolean restoreCargo(ItemStack crate, boolean simulate) {
        FluidStack held = FluidCapsuleItem.fluid(crate);
        if (held.isEmpty()) {
            // An empty capsule has nothing to return, so it always succeeds.
            return true;
        }
        // This is all or nothing: if only part fits, nothing is filled, so a capsule's fluid is
        // never split back into the send tank.
        if (this.send.fill(held, IFluidHandler.FluidAction.SIMULATE) < held.getAmount()) {
            return false;
        }
        if (!simulate) {
            this.send.fill(held, IFluidHandler.FluidAction.EXECUTE);
        }
        return true;
    }

    /** Unpack one capsule: the receive tank absorbs what fits, and the capsule in the
     *  slot keeps the remainder. */
    @Override
    protected void unpackOne(int slot, ItemStack stack) {
        FluidStack held = FluidCapsuleItem.fluid(stack);
        // The fill may take only part, or nothing if the fluid differs. With 8_000 free and a
        // 64_000 capsule, 8_000 goes in and the capsule keeps 56_000. If nothing moved, the slot
        // is left as is.
        int given = this.receive.fill(held, IFluidHandler.FluidAction.EXECUTE);
        if (given > 0) {
            ItemStack empty = stack.copy();
            FluidCapsuleItem.setFluid(empty, held.copyWithAmount(held.getAmount() - given));
            items().setStackInSlot(slot, empty);
        }
    }

    @Override
    protected boolean autoReady(int m) {
        // A threshold of 0 is never ready.
        int threshold = autoThreshold(m);
        // Mode 0 maps to threshold 0, which disables auto sending.
        return threshold > 0 && this.send.getFluidAmount() >= threshold;
    }

    @Override
    protected int fluidData(int i) {
        // Synced tank contents: fluid id and amount of the send and receive tanks.
        return switch (i) {
            // Slots 8–11 carry the tank ids and amounts; any other index reads 0.
            case D_SEND_FLUID -> id(this.send.getFluid());
            case D_SEND_AMOUNT -> this.send.getFluidAmount();
            case D_RECV_FLUID -> id(this.receive.getFluid());
            case D_RECV_AMOUNT -> this.receive.getFluidAmount();
            default -> 0;
        };
    }

    private static int id(FluidStack stack) {
        // The id is shifted by one so that 0 always means an empty tank, even for the fluid with
        // registry id 0.
        return stack.isEmpty() ? 0 : BuiltInRegistries.FLUID.getId(stack.getFluid()) + 1;
    }

    @Override
    protected boolean hasFluidToEject() {
        return !this.receive.isEmpty();
    }

    /** Push the receive tank's fluid into the neighbour on the given face, if it accepts it. */
    @Override
    protected void ejectExtra(ServerLevel level, Direction facing) {
        if (this.receive.isEmpty()) {
            return;
        }
        BlockPos adjacent = this.getBlockPos().relative(facing);
        var neighbor = FluidResourceView.find(level, adjacent, facing.getOpposite());
        // The neighbour's filter is checked before anything is offered.
        if (neighbor == null || !PipeFluidFilter.accepts(neighbor, this.receive.getFluid())) {
            return;
        }
        // A copy is offered, and only the amount actually accepted is drained from the receive
        // tank.
        int given = neighbor.fill(this.receive.getFluid().copy(),
                IFluidHandler.FluidAction.EXECUTE);
        if (given > 0) {
            this.receive.drain(given, IFluidHandler.FluidAction.EXECUTE);
        }
    }

    // ---- pipe exposure ----

    /** Fluid access for a side: insertion fills the send tank, extraction drains the
     *  receive tank, each as allowed by the side config. A null side allows both. */
    public TankFluidAccess sidedFluids(@Nullable Direction side) {
        // The face is resolved relative to the block's facing. A null side means both directions
        // are allowed.
        SideConfig.Face face = side == null ? null : SideConfig.faceOf(facing(), side);
        return new SidedTanks(
                face == null || sides().canInsert(face), face == null || sides().canExtract(face));
    }

    private final class SidedTanks implements TankFluidAccess, PipeSplitTanks {
        private final boolean in;
        private final boolean out;

        /** Only the receive tank can be extracted from. */
        @Override public boolean allowsExtract(int tank) { return out && tank == 1; }
        @Override public TransactionalFluidTank tankAt(int i) {
            // Every index other than 0 maps to the receive tank.
            return i == 0 ? send : receive;
        }

        SidedTanks(boolean in, boolean out) {
            this.in = in;
            this.out = out;
        }

        @Override
        public int getTanks() {
            return 2;
        }

        @Override
        public FluidStack getFluidInTank(int tank) {
            return tank == 0 ? send.getFluid() : receive.getFluid();
        }

        @Override
        public int getTankCapacity(int tank) {
            return tank == 0 ? send.getCapacity() : receive.getCapacity();
        }

        @Override
        public boolean isFluidValid(int tank, FluidStack stack) {
            // Only the send tank reports itself valid, and only when insertion is open on this
            // side.
            return tank == 0 && in;
        }

        @Override
        public int fill(FluidStack resource, IFluidHandler.FluidAction action) {
            // Fills always go to the send tank, whichever tank a caller had in mind.
            return in ? send.fill(resource, action) : 0;
        }

        @Override
        public FluidStack drain(FluidStack resource, IFluidHandler.FluidAction action) {
            return out ? receive.drain(resource, action) : FluidStack.EMPTY;
        }

        @Override
        public FluidStack drain(int maxDrain, IFluidHandler.FluidAction action) {
            // Drains only ever come from the receive tank.
            return out ? receive.drain(maxDrain, action) : FluidStack.EMPTY;
        }
    }

    private Direction facing() {
        BlockState state = this.getBlockState();
        // A state without FACING falls back to NORTH.
        return state.hasProperty(AbstractMachineBlock.FACING)
                ? state.getValue(AbstractMachineBlock.FACING) : Direction.NORTH;
    }

    // ---- component plumbing ----

    @Override
    protected void collectImplicitComponents(DataComponentMap.Builder components) {
        super.collectImplicitComponents(components);
        // An EMPTY tank writes no component.
        if (!this.send.isEmpty()) {
            components.set(SinguloComponents.PORT_SEND_FLUID.get(),
                    SimpleFluidContent.copyOf(this.send.getFluid()));
        }
        if (!this.receive.isEmpty()) {
            components.set(SinguloComponents.PORT_RECEIVE_FLUID.get(),
                    SimpleFluidContent.copyOf(this.receive.getFluid()));
        }
    }

    @Override
    protected void applyImplicitComponents(DataComponentGetter components) {
        super.applyImplicitComponents(components);
        // Both tanks are set unconditionally; a missing component empties the tank.
        FluidStack sent = components
                .getOrDefault(SinguloComponents.PORT_SEND_FLUID.get(),
                        SimpleFluidContent.EMPTY).copy();
        FluidStack received = components
                .getOrDefault(SinguloComponents.PORT_RECEIVE_FLUID.get(),
                        SimpleFluidContent.EMPTY).copy();
        this.send.setFluid(sent);
        this.receive.setFluid(received);
    }

    /**
     * These keys are dropped from the saved tag because the tank contents travel as components.
     */
    public void removeComponentsFromTag(ValueOutput output) {
        output.discard("send_tank");
        output.discard("receive_tank");
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.put("send_tank", NbtCompat.writeTank(this.send, registries, new CompoundTag()));
        tag.put("receive_tank", NbtCompat.writeTank(this.receive, registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        // A missing key leaves the tank's current contents untouched.
        if (tag.contains("send_tank")) {
            NbtCompat.readTank(this.send, registries, tag.getCompoundOrEmpty("send_tank"));
        }
        if (tag.contains("receive_tank")) {
            NbtCompat.readTank(this.receive, registries, tag.getCompoundOrEmpty("receive_tank"));
        }
    }
}
