package io.github.zensavan.singulo.gravity;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.energy.LongEnergyHandler;
import io.github.zensavan.singulo.energy.NeighborEnergyOutput;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * A receiver that makes its own power from falls: each block of fall it absorbs is worth
 * {@code impactEnergyPerBlock} FE (times the generator multiplier). It runs its own panel group
 * first and keeps {@link #RESERVE_TICKS} ticks of that group's real demand in reserve; only the
 * surplus above the reserve goes out to neighbours.
 */
public class ImpactGeneratorBlockEntity extends GravityReceiverBlockEntity {
    /** Ticks of the group's demand kept back from the output. */
    static final long RESERVE_TICKS = 100L;

    private final Output output = new Output();

    public ImpactGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.IMPACT_GENERATOR.get(), pos, state);
    }

    /** Stores the energy of a fall of the given number of blocks. */
    public void absorb(int blocks) {
        if (blocks <= 0) {
            return;
        }
        double perBlock = PackBalance.value(ServerConfig.IMPACT_ENERGY_PER_BLOCK)
                * PackBalance.value(ServerConfig.GENERATOR_OUTPUT_MULTIPLIER);
        double gained = blocks * perBlock;
        stored = gained >= Long.MAX_VALUE ? Long.MAX_VALUE : ZeroGravity.saturatedAdd(stored, (long) gained);
        setChanged();
    }

    /** Energy above the panel reserve, free to leave. */
    public long surplus() {
        long reserve = demand() > Long.MAX_VALUE / RESERVE_TICKS ? Long.MAX_VALUE : demand() * RESERVE_TICKS;
        return Math.max(0L, stored - reserve);
    }

    /** The output side: extraction of the surplus only. */
    public LongEnergyHandler output() {
        return output;
    }

    /** Impacts, not cables, fill the store, so it has no fixed size. */
    @Override
    protected long capacity() {
        return Long.MAX_VALUE;
    }

    /** Runs the panel group as a receiver does, then offers the surplus to the neighbours. */
    public static void serverTick(Level level, BlockPos pos, BlockState state, ImpactGeneratorBlockEntity generator) {
        GravityReceiverBlockEntity.serverTick(level, pos, state, generator);
        NeighborEnergyOutput out = new NeighborEnergyOutput(level, generator::surplus, sent -> {
            generator.stored -= sent;
            generator.setChanged();
        });
        out.pushFrom(pos, neighbor -> true);
        out.sendSurplusToPumps();
    }

    /** Lets neighbours draw the surplus; nothing can be put in. */
    private final class Output extends SnapshotJournal<Long> implements LongEnergyHandler {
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
            return 0L;
        }

        @Override
        public long extractLong(long amount, TransactionContext transaction) {
            if (amount < 0L) {
                throw new IllegalArgumentException("Negative energy extraction");
            }
            long taken = Math.min(amount, surplus());
            if (taken > 0L) {
                updateSnapshots(transaction);
                stored -= taken;
            }
            return taken;
        }

        @Override
        public long getAmountAsLong() {
            return surplus();
        }

        @Override
        public long getCapacityAsLong() {
            return Long.MAX_VALUE;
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
