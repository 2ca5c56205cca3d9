/*
 * Adapts a NeoForge transfer energy handler to the IEnergyStorage calls, running each transfer in
 * a root transaction that is committed only when not simulating. Every change the handler reports
 * runs the owner's onChange callback. Generation adds energy directly up to capacity and carries
 * fractional rates between calls. Energy and the leftover fraction round-trip through NBT.
 */
package io.github.zensavan.singulo.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.energy.IEnergyStorage;
import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public class SinguloEnergyStorage extends SimpleEnergyHandler implements IEnergyStorage {
    private final Runnable onChange;
    private final int baseCapacity;
    private final int baseExtract;
    /**
     * Sub-unit generation carried between generateRate calls, kept in [0, 1).
     */
    private double fraction;

    public SinguloEnergyStorage(int baseCapacity, int maxInsert, int baseExtract, Runnable onChange) {
        super(baseCapacity, maxInsert, baseExtract);
        this.onChange = onChange;
        this.baseCapacity = baseCapacity;
        this.baseExtract = baseExtract;
    }

    @Override
    protected void onEnergyChanged(int difference) {
        onChange.run();
    }

    @Override
    public int getEnergyStored() {
        return getAmountAsInt();
    }

    @Override
    public int getMaxEnergyStored() {
        return getCapacityAsInt();
    }

    @Override
    public boolean canReceive() {
        return maxInsert > 0;
    }

    @Override
    public boolean canExtract() {
        return maxExtract > 0;
    }

    @Override
    public int receiveEnergy(int amount, boolean simulate) {
        if (amount <= 0) {
            return 0;
        }
        try (var tx = Transaction.openRoot()) {
            int accepted = insert(amount, tx);
            if (!simulate) {
                tx.commit();
            }
            return accepted;
        }
    }

    @Override
    public int extractEnergy(int amount, boolean simulate) {
        if (amount <= 0) {
            return 0;
        }
        try (var tx = Transaction.openRoot()) {
            int extracted = extract(amount, tx);
            if (!simulate) {
                tx.commit();
            }
            return extracted;
        }
    }

    /**
     * Fails without change on negative amounts or when too little is stored; zero succeeds without
     * calling set.
     */
    public boolean consume(int amount) {
        if (amount < 0 || energy < amount) {
            return false;
        }
        if (amount != 0) {
            set(energy - amount);
        }
        return true;
    }

    public void generate(int amount) {
        // Summed as long to avoid int overflow, capped at capacity, and never below the current
        // energy, so a negative amount is ignored. Example: energy 90, capacity 100, amount 20
        // gives 100.
        int newEnergy = (int) Math.max(energy, Math.min(capacity, (long) energy + amount));
        if (newEnergy != energy) {
            set(newEnergy);
        }
    }

    public int generateRate(double ratePerTick) {
        if (!(ratePerTick > 0) || energy >= capacity) {
            return 0;
        }

        // Sub-unit generation accumulates across calls until a whole unit is reached.
        double target = Math.min((double) Integer.MAX_VALUE, ratePerTick);
        // Example: a rate of 2.5 adds 2 and leaves fraction 0.5; the next call reaches 1.0 and
        // adds 3.
        int add = (int) target;
        fraction += target - add;
        if (fraction >= 1) {
            fraction -= 1;
            add++;
        }

        int before = energy;
        generate(add);
        // Runs the callback even when only the fraction moved, such as a rate of 0.3 adding
        // nothing.
        if (energy == before) {
            onChange.run();
        }
        return energy - before;
    }

    public void saveGeneration(CompoundTag tag) {
        tag.putInt("energy", energy);
        // Stored only when positive; loading reads a missing key as 0.
        if (fraction > 0) {
            tag.putDouble("generation_fraction", fraction);
        }
    }

    public void loadGeneration(CompoundTag tag) {
        restoreEnergy(tag.getIntOr("energy", 0));
        double savedFraction = tag.getDoubleOr("generation_fraction", 0);
        // Values outside (0, 1) are dropped, so a bad tag cannot add a whole unit.
        fraction = savedFraction > 0 && savedFraction < 1 ? savedFraction : 0;
    }

    public void setEnergy(int amount) {
        energy = Math.max(0, Math.min(capacity, amount));
    }

    /**
     * Grows capacity and export limit to at least one tick's required output, never below the base
     * values. Example: 12.3 rounds up to 13, so a base capacity of 10 becomes 13.
     */
    public double prepareGeneration(double requiredPerTick) {
        double requested = Math.clamp(requiredPerTick, 0, Integer.MAX_VALUE);
        int required = (int) Math.ceil(requested);
        capacity = Math.max(baseCapacity, required);
        maxExtract = Math.max(baseExtract, required);
        return requested;
    }

    public void setReceiveLimit(int amount) {
        maxInsert = amount;
    }

    public void pushToNeighbors(Level level, BlockPos pos, int maxAmount) {
        if (energy <= 0 || maxAmount <= 0) {
            return;
        }
        // Offers at most min(energy, maxAmount), recomputed on each query, and removes whatever is
        // sent through consume.
        var output = new NeighborEnergyOutput(level, () -> Math.min(energy, maxAmount), sent -> consume((int) sent));
        output.pushFrom(pos, neighbor -> true);
        output.sendSurplusToPumps();
    }

    public int exportLimit() {
        return maxExtract;
    }

    public void resizeCapacity(int amount) {
        capacity = Math.max(1, amount);
    }

    /**
     * Unlike setEnergy, only negatives are clamped, so a stored value above capacity is kept.
     */
    public void restoreEnergy(int amount) {
        energy = Math.max(0, amount);
    }
}
