// Stand-in for Mekanism's ChemicalStack; the real class ships with Mekanism's API.
package mekanism.api.chemical;

import org.jspecify.annotations.Nullable;

/** An amount (mB) of one chemical; an empty stack holds none. */
public final class ChemicalStack {
    public static final ChemicalStack EMPTY = new ChemicalStack(null, 0);

    private final @Nullable Chemical chemical;
    private final long amount;

    public ChemicalStack(@Nullable Chemical chemical, long amount) {
        this.chemical = chemical;
        this.amount = amount;
    }

    public boolean isEmpty() {
        return chemical == null || amount <= 0;
    }

    public @Nullable Chemical getChemical() {
        return chemical;
    }

    public long getAmount() {
        return isEmpty() ? 0 : amount;
    }
}
