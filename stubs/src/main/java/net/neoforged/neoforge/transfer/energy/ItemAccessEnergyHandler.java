// Stand-in for NeoForge's ItemAccessEnergyHandler; the real class ships with NeoForge.
package net.neoforged.neoforge.transfer.energy;

import net.minecraft.core.component.DataComponentType;
import net.neoforged.neoforge.transfer.TransferPreconditions;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Energy kept in an int data component of the accessed item; each item of the stack holds its own. */
public class ItemAccessEnergyHandler implements EnergyHandler {
    protected final ItemAccess itemAccess;
    protected final DataComponentType<Integer> energyComponent;
    protected final int capacity;
    protected final int maxInsert;
    protected final int maxExtract;

    public ItemAccessEnergyHandler(ItemAccess itemAccess, DataComponentType<Integer> energyComponent, int capacity) {
        this(itemAccess, energyComponent, capacity, capacity, capacity);
    }

    public ItemAccessEnergyHandler(ItemAccess itemAccess, DataComponentType<Integer> energyComponent,
            int capacity, int maxInsert, int maxExtract) {
        this.itemAccess = itemAccess;
        this.energyComponent = energyComponent;
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    private int stored() {
        ItemResource resource = itemAccess.getResource();
        return resource.isEmpty() ? 0 : Math.max(0, resource.getOrDefault(energyComponent, 0));
    }

    @Override
    public long getAmountAsLong() {
        return (long) stored() * itemAccess.getAmount();
    }

    @Override
    public long getCapacityAsLong() {
        return (long) capacity * itemAccess.getAmount();
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        int count = itemAccess.getAmount();
        if (count <= 0 || itemAccess.getResource().isEmpty()) {
            return 0;
        }
        int current = stored();
        int each = Math.max(0, Math.min(amount / count, Math.min(maxInsert, capacity - current)));
        if (each == 0) {
            return 0;
        }
        return change(current + each, count, transaction) ? each * count : 0;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        TransferPreconditions.checkNonNegative(amount);
        int count = itemAccess.getAmount();
        if (count <= 0 || itemAccess.getResource().isEmpty()) {
            return 0;
        }
        int current = stored();
        int each = Math.max(0, Math.min(amount / count, Math.min(maxExtract, current)));
        if (each == 0) {
            return 0;
        }
        return change(current - each, count, transaction) ? each * count : 0;
    }

    private boolean change(int newAmount, int count, TransactionContext transaction) {
        ItemResource updated = itemAccess.getResource().with(energyComponent, newAmount);
        return itemAccess.exchange(updated, count, transaction) == count;
    }
}
