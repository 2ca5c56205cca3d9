/*
 * Tests SinguloEnergyStorage with capacity 1000 and 300 as both of its other limits. A lambda
 * counts change notifications in a one-element array, so each test can check how many changes were
 * reported as well as the stored energy.
 */
package io.github.zensavan.singulo.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/** The machines' energy buffer: saturation at capacity and change notifications. */
class SinguloEnergyStorageTest {
    /**
     * The count lives in an array because a lambda cannot reassign a captured variable. JUnit
     * creates a new instance for each test, so the count starts at 0 every time.
     */
    private final int[] changes = {0};
    private final SinguloEnergyStorage storage = new SinguloEnergyStorage(1000, 300, 300, () -> changes[0]++);

    @Test
    void generationClampsAtCapacityWithoutOverflowAndNotifiesOnlyOnChange() {
        storage.setEnergy(900);
        // 900 plus Integer.MAX_VALUE would overflow an int; the stored energy instead clamps at
        // 1000 with one notification. A second call at full capacity changes nothing and notifies
        // nothing.
        storage.generate(Integer.MAX_VALUE);
        assertEquals(1000, storage.getEnergyStored());
        assertEquals(1, changes[0]);
        storage.generate(Integer.MAX_VALUE);
        assertEquals(1, changes[0]);
    }

    @Test
    void simulatedReceiveRollsBackAndRealReceiveCommitsUpToTheInsertLimit() {
        // The simulated receive reports 300 of the 500 offered, capped by the limit, but stores
        // nothing and sends no notification.
        assertEquals(300, storage.receiveEnergy(500, true));
        assertEquals(0, storage.getEnergyStored());
        assertEquals(0, changes[0]);
        assertEquals(300, storage.receiveEnergy(500, false));
        assertEquals(300, storage.getEnergyStored());
        assertEquals(1, changes[0]);
    }

    @Test
    void fractionalGenerationCarriesTheRemainder() {
        // With 2.5 per call, the first call gives 2 and carries 0.5, and the second gives 3 from
        // 3.0, so 5 is stored in total.
        assertEquals(2, storage.generateRate(2.5));
        assertEquals(3, storage.generateRate(2.5));
        assertEquals(5, storage.getEnergyStored());
    }

    @Test
    void consumeRefusesMoreThanStored() {
        storage.setEnergy(50);
        // Asking for one more unit than is stored fails and takes nothing, while exactly 50
        // empties the storage.
        assertEquals(false, storage.consume(51));
        assertEquals(true, storage.consume(50));
        assertEquals(0, storage.getEnergyStored());
    }
}
