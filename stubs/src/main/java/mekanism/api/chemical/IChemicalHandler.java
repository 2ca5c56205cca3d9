// Stand-in for Mekanism's IChemicalHandler; the real interface ships with Mekanism's API.
package mekanism.api.chemical;

import mekanism.api.Action;

/** Chemical tanks of a block or item, as Mekanism exposes them through a capability. */
public interface IChemicalHandler {
    int getChemicalTanks();

    ChemicalStack getChemicalInTank(int tank);

    /** Returns what was not inserted. */
    ChemicalStack insertChemical(ChemicalStack stack, Action action);

    /** Returns what was extracted, at most the stack asked for. */
    ChemicalStack extractChemical(ChemicalStack stack, Action action);
}
