// Stand-in for NeoForge's IEnergyStorage; the real interface ships with NeoForge.
package net.neoforged.neoforge.energy;

/** The older int energy interface with a simulate flag. */
public interface IEnergyStorage {
    int receiveEnergy(int toReceive, boolean simulate);

    int extractEnergy(int toExtract, boolean simulate);

    int getEnergyStored();

    int getMaxEnergyStored();

    boolean canExtract();

    boolean canReceive();
}
