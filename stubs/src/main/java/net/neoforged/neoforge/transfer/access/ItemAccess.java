// Stand-in for NeoForge's ItemAccess; the real interface ships with NeoForge.
package net.neoforged.neoforge.transfer.access;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** Where an item stack lives, so that item capabilities can change it inside transactions. */
public interface ItemAccess {
    ItemResource getResource();

    int getAmount();

    int insert(ItemResource resource, int amount, TransactionContext transaction);

    int extract(ItemResource resource, int amount, TransactionContext transaction);

    /** Replaces amount of the current items by newResource; all or nothing. */
    default int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
        ItemResource current = getResource();
        if (current.isEmpty() || amount <= 0) {
            return 0;
        }
        try (Transaction nested = Transaction.open(transaction)) {
            if (extract(current, amount, nested) != amount) {
                return 0;
            }
            if (!newResource.isEmpty() && insert(newResource, amount, nested) != amount) {
                return 0;
            }
            nested.commit();
            return amount;
        }
    }

    /** Looks the capability up for the accessed item. */
    default <T> @Nullable T getCapability(ItemCapability<T, ItemAccess> capability) {
        return capability.getCapability(getResource().toStack(Math.max(1, getAmount())), this);
    }

    /** Access to a loose stack; changes are written into that stack. */
    static ItemAccess forStack(ItemStack stack) {
        return new StackItemAccess(stack);
    }

    /** Access to one index of a handler; items are only ever put back into that index. */
    static ItemAccess forHandlerIndexStrict(ResourceHandler<ItemResource> handler, int index) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return handler.getResource(index);
            }

            @Override
            public int getAmount() {
                return handler.getAmountAsInt(index);
            }

            @Override
            public int insert(ItemResource resource, int amount, TransactionContext transaction) {
                return handler.insert(index, resource, amount, transaction);
            }

            @Override
            public int extract(ItemResource resource, int amount, TransactionContext transaction) {
                return handler.extract(index, resource, amount, transaction);
            }
        };
    }
}
