/*
 * Moves energy between two transactional handlers in one all-or-nothing step. There is an int
 * version and a long version that goes through LongEnergyHandler's helpers.
 */
package io.github.zensavan.singulo.energy;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

public final class EnergyTransfers {
    private EnergyTransfers() {
    }

    public static int move(EnergyHandler from, EnergyHandler to, int amount) {
        if (amount <= 0) return 0;
        try (var transaction = Transaction.openRoot()) {
            int moved;
            // The nested transaction closes uncommitted, so this only measures what the source can
            // give and the target will take. For example, if the source holds 500 and the target
            // takes 300, moved is 300 and the source keeps the other 200.
            try (var nested = Transaction.open(transaction)) {
                moved = to.insert(from.extract(amount, nested), nested);
            }
            if (moved <= 0) return 0;
            // Any shortfall on the replay returns 0, and the uncommitted root rolls back both
            // sides.
            if (from.extract(moved, transaction) != moved) return 0;
            if (to.insert(moved, transaction) != moved) return 0;
            transaction.commit();
            return moved;
        }
    }

    public static long moveLong(EnergyHandler from, EnergyHandler to, long amount) {
        if (amount <= 0L) return 0L;
        try (var transaction = Transaction.openRoot()) {
            long moved;
            try (var nested = Transaction.open(transaction)) {
                moved = LongEnergyHandler.insert(to, LongEnergyHandler.extract(from, amount, nested), nested);
            }
            if (moved <= 0L) return 0L;
            if (LongEnergyHandler.extract(from, moved, transaction) != moved) return 0L;
            if (LongEnergyHandler.insert(to, moved, transaction) != moved) return 0L;
            transaction.commit();
            return moved;
        }
    }
}
