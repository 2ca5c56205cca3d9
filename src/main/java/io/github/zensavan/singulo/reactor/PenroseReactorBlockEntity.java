package io.github.zensavan.singulo.reactor;

import io.github.zensavan.singulo.compat.LegacyBlockEntity;
import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.compat.TransactionalFluidTank;
import io.github.zensavan.singulo.compat.TransactionalItemStackHandler;
import io.github.zensavan.singulo.data.MassValues;
import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.energy.NeighborEnergyOutput;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.machine.AbstractMachineBlock;
import io.github.zensavan.singulo.machine.SyncedInts;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * The Penrose reactor: a spinning black hole fed with matter. Each fed item gives its mass-energy
 * (a pellet of 16 mass is {@code penroseEnergyPerPellet} FE) times the accretion efficiency of
 * the hole's spin, and dark matter poured in spins the hole up. The energy leaves through the
 * neighbours at up to {@code penroseMaxOutput} FE a tick.
 */
public class PenroseReactorBlockEntity extends LegacyBlockEntity implements AbstractMachineBlock.MenuOpener {
    /** Feed slots. */
    public static final int SLOTS = 9;
    /** Mass of one pellet, the unit {@code penroseEnergyPerPellet} is given for. */
    public static final double PELLET_MASS = 16.0;
    /** The highest spin a fed hole reaches (Thorne's limit). */
    public static final double MAX_SPIN = 0.998;
    /** Spin one bucket of dark matter adds. */
    public static final double SPIN_PER_BUCKET = 0.01;
    /** mB of dark matter the hole takes in a tick. */
    public static final int DARK_MATTER_PER_TICK = 100;
    /** How near the reactor's centre (blocks) a fed block spiralling in is gone: inside the reactor's block. */
    static final double INFALL_HORIZON = 0.5;
    /** Ticks of maximum output the buffer holds. */
    static final int BUFFER_TICKS = 100;

    /** The reactors per level, so a closing level is let go of. */
    private static final Map<Level, Map<BlockPos, PenroseReactorBlockEntity>> LOADED = new HashMap<>();

    private final TransactionalItemStackHandler items = new TransactionalItemStackHandler(SLOTS) {
        @Override
        public boolean isItemValid(int slot, ItemStack stack) {
            return MassValues.INSTANCE.massOf(stack) > 0;
        }

        @Override
        protected void onContentsChanged(int slot) {
            setChanged();
        }
    };
    private final TransactionalFluidTank darkMatter = new TransactionalFluidTank(16_000);
    private final Energy energy = new Energy();
    private long stored;
    private double spin;
    private double massEaten;

    public PenroseReactorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.PENROSE_REACTOR.get(), pos, state);
    }

    /**
     * The share of a mass's energy an accreting black hole of spin {@code a} (0 to 1) releases:
     * {@code 1 - sqrt(1 - 2 / (3 r))} at the innermost stable prograde orbit {@code r}, about 5.7%
     * for a still hole and 42.3% for a maximally spinning one.
     */
    public static double efficiency(double a) {
        double spin = Math.clamp(a, 0.0, 1.0);
        double z1 = 1 + Math.cbrt(1 - spin * spin) * (Math.cbrt(1 + spin) + Math.cbrt(1 - spin));
        double z2 = Math.sqrt(3 * spin * spin + z1 * z1);
        double r = 3 + z2 - Math.sqrt((3 - z1) * (3 + z1 + 2 * z2));
        return 1 - Math.sqrt(1 - 2 / (3 * r));
    }

    /**
     * The velocity after one tick of a hole's pull: strong inside the ring of radius {@code inner}
     * (growing towards the centre), weak and falling with the square of the distance outside it,
     * both scaled by {@code scale}. Null when there is no pull (at the centre, or with the pull
     * switched off).
     */
    public static @Nullable Vec3 pulledVelocity(Vec3 velocity, Vec3 position, Vec3 center, double inner, double scale) {
        Vec3 toCenter = center.subtract(position);
        double distance = toCenter.length();
        if (distance < 1.0E-6) {
            return null;
        }
        double strength = distance <= inner
                ? PackBalance.value(ServerConfig.BLACK_HOLE_INNER_PULL_STRENGTH) * (2 - distance / inner)
                : PackBalance.value(ServerConfig.BLACK_HOLE_PULL_STRENGTH) * (inner * inner) / (distance * distance);
        double accel = strength * scale;
        if (accel <= 0) {
            return null;
        }
        return velocity.add(toCenter.scale(accel / distance));
    }

    /** Lets go of every reactor of a level that is closing. */
    public static void forgetLevel(Level level) {
        LOADED.remove(level);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level != null && !level.isClientSide()) {
            LOADED.computeIfAbsent(level, key -> new HashMap<>()).put(worldPosition, this);
        }
    }

    @Override
    public void setRemoved() {
        if (level != null && LOADED.get(level) != null) {
            LOADED.get(level).remove(worldPosition, this);
        }
        super.setRemoved();
    }

    /** The tank dark matter is poured into. */
    public ResourceHandler<FluidResource> darkMatterInput() {
        return darkMatter;
    }

    /** The reactor's output buffer; it only gives energy. */
    public LongEnergyHandler energy() {
        return energy;
    }

    /** The feed slots, for automation. */
    public ResourceHandler<ItemResource> transferItems() {
        return items;
    }

    private static long maxOutput() {
        return PackBalance.value(ServerConfig.PENROSE_MAX_OUTPUT);
    }

    private static long capacity() {
        long max = maxOutput();
        return max > Long.MAX_VALUE / BUFFER_TICKS ? Long.MAX_VALUE : max * BUFFER_TICKS;
    }

    /**
     * Each tick: pour in dark matter, drop one fed item into the hole (a block is seen falling in as an
     * {@link InfallingBlock}), push energy to the neighbours.
     */
    public static void serverTick(Level level, BlockPos pos, BlockState state, PenroseReactorBlockEntity reactor) {
        boolean working = false;
        // Dark matter spins the hole up.
        int poured = reactor.darkMatter.drain(DARK_MATTER_PER_TICK, IFluidHandler.FluidAction.EXECUTE).getAmount();
        if (poured > 0) {
            reactor.spin = Math.min(MAX_SPIN, reactor.spin + SPIN_PER_BUCKET * poured / 1000.0);
            working = true;
        }
        // One item a tick falls in, while the buffer has room for what it gives.
        double perMass = PackBalance.value(ServerConfig.PENROSE_ENERGY_PER_PELLET) / PELLET_MASS * efficiency(reactor.spin);
        for (int slot = 0; slot < SLOTS; slot++) {
            ItemStack stack = reactor.items.getStackInSlot(slot);
            if (stack.isEmpty()) {
                continue;
            }
            double mass = MassValues.INSTANCE.massOf(stack);
            long gain = (long) Math.min((double) Long.MAX_VALUE, mass * perMass);
            if (gain > 0 && capacity() - reactor.stored >= gain) {
                ItemStack fed = reactor.items.extractItem(slot, 1, false);
                reactor.stored += gain;
                reactor.massEaten += mass;
                working = true;
                // A fed block is seen spiralling in from above into the hole at the reactor's centre.
                if (fed.getItem() instanceof BlockItem block) {
                    level.addFreshEntity(new InfallingBlock(level, Vec3.atCenterOf(pos.above()),
                            block.getBlock().defaultBlockState(), Vec3.atCenterOf(pos), INFALL_HORIZON));
                }
            }
            break;
        }
        if (reactor.stored > 0) {
            long budget = Math.min(reactor.stored, maxOutput());
            long[] left = {budget};
            NeighborEnergyOutput output = new NeighborEnergyOutput(level, () -> left[0], sent -> {
                left[0] -= sent;
                reactor.stored -= sent;
            });
            output.pushFrom(pos, neighbor -> true);
            output.sendSurplusToPumps();
        }
        if (working) {
            reactor.setChanged();
        }
        if (state.hasProperty(AbstractMachineBlock.LIT) && state.getValue(AbstractMachineBlock.LIT) != working) {
            level.setBlock(pos, state.setValue(AbstractMachineBlock.LIT, working), Block.UPDATE_CLIENTS);
        }
    }

    /** The fifteen values the screen shows (doubles and longs as two words each). */
    private int value(int index) {
        return switch (index) {
            case 0, 1 -> SyncedInts.doubleWord(spin, index);
            case 2, 3 -> SyncedInts.doubleWord(efficiency(spin), index - 2);
            case 4, 5 -> SyncedInts.doubleWord(stored, index - 4);
            case 6, 7 -> SyncedInts.doubleWord(capacity(), index - 6);
            case 8, 9 -> SyncedInts.doubleWord(massEaten, index - 8);
            case 10, 11 -> SyncedInts.doubleWord(maxOutput(), index - 10);
            case 12 -> darkMatter.getFluidAmount();
            case 13 -> darkMatter.getCapacity();
            case 14 -> (int) Math.round(MAX_SPIN * 1000);
            default -> 0;
        };
    }

    @Override
    public void openMenu(ServerPlayer player) {
        player.openMenu(new SimpleMenuProvider((id, inventory, p) -> new PenroseReactorMenu(id, inventory,
                worldPosition, items, SyncedInts.server(PenroseReactorMenu.DATA, this::value), null),
                getBlockState().getBlock().getName()), buf -> buf.writeBlockPos(worldPosition));
    }

    @Override
    protected void saveAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.saveAdditional(tag, registries);
        tag.putLong("stored", stored);
        tag.putDouble("spin", spin);
        tag.putDouble("mass_eaten", massEaten);
        tag.put("items", NbtCompat.serialize(items, registries));
        tag.put("dark_matter", NbtCompat.writeTank(darkMatter, registries, new CompoundTag()));
    }

    @Override
    protected void loadAdditional(CompoundTag tag, HolderLookup.Provider registries) {
        super.loadAdditional(tag, registries);
        stored = tag.getLongOr("stored", 0L);
        spin = tag.getDoubleOr("spin", 0);
        massEaten = tag.getDoubleOr("mass_eaten", 0);
        NbtCompat.deserialize(items, registries, tag.getCompoundOrEmpty("items"));
        NbtCompat.readTank(darkMatter, registries, tag.getCompoundOrEmpty("dark_matter"));
    }

    /** The output buffer as a handler that only gives energy, inside transactions. */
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
        protected void onRootCommit(Long snapshot) {
            setChanged();
        }

        @Override
        public long insertLong(long amount, TransactionContext transaction) {
            return 0;
        }

        @Override
        public long extractLong(long amount, TransactionContext transaction) {
            long taken = Math.min(amount, stored);
            if (taken > 0) {
                updateSnapshots(transaction);
                stored -= taken;
            }
            return taken;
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
            return false;
        }

        @Override
        public boolean canExtract() {
            return true;
        }
    }
}
