/*
 * Checks how the tank with a capacity of 1000 behaves under transfer transactions. Inserts in a
 * transaction that is closed without commit are rolled back, inserts that are committed stay,
 * onContentsChanged runs once for a committed transaction whatever its number of inserts, and the
 * plain fill call throws while a transaction is open.
 */
package io.github.zensavan.singulo.compat;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.fluids.FluidStack;
import net.neoforged.neoforge.fluids.capability.IFluidHandler;
import net.neoforged.neoforge.transfer.fluid.FluidResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** The machines' fluid tank under transfer transactions. */
class TransactionalFluidTankTest {
    /**
     * A one-element array is the counter, so the anonymous tank subclass below can increment it.
     */
    private final int[] changes = {0};
    private final TransactionalFluidTank tank = new TransactionalFluidTank(1000) {
        @Override
        protected void onContentsChanged() {
            changes[0]++;
        }
    };
    /**
     * The FluidResource is built from a one-millibucket water stack; the amount of each insert is
     * given separately at each call.
     */
    private final FluidResource water = FluidResource.of(new FluidStack(Fluids.WATER, 1));

    @Test
    void abortedTransactionRollsBackAndCommittedOneNotifiesOnce() {
        // This transaction is closed without commit, so the 600 inserted inside it must be rolled
        // back.
        try (var tx = Transaction.openRoot()) {
            assertEquals(600, tank.insert(0, water, 600, tx));
        }
        assertEquals(0, tank.getFluidAmount());
        // An aborted transaction leaves onContentsChanged uncalled.
        assertEquals(0, changes[0]);
        try (var tx = Transaction.openRoot()) {
            tank.insert(0, water, 600, tx);
            // After 600 of the 1000 have gone in, only 400 fit, so the second insert of 600
            // returns 400.
            assertEquals(400, tank.insert(0, water, 600, tx));
            tx.commit();
        }
        assertEquals(1000, tank.getFluidAmount());
        // Two inserts in one committed transaction call onContentsChanged only once.
        assertEquals(1, changes[0]);
    }

    @Test
    void legacyMutationInsideATransactionIsRefused() {
        try (var tx = Transaction.openRoot()) {
            tank.insert(0, water, 100, tx);
            // EXECUTE asks fill to change the tank for real, which throws while the transaction
            // holding the earlier insert is still open.
            assertThrows(IllegalStateException.class,
                    () -> tank.fill(new FluidStack(Fluids.WATER, 100), IFluidHandler.FluidAction.EXECUTE));
        }
    }
}
