// Stand-in for Mekanism's one-chemical tank (a basic chemical tank's, as block or item); the real one ships with Mekanism.
package mekanism.standin;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import mekanism.api.Action;
import mekanism.api.MekanismAPI;
import mekanism.api.chemical.Chemical;
import mekanism.api.chemical.ChemicalStack;
import mekanism.api.chemical.IChemicalHandler;

import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** One tank holding one chemical up to {@link #CAPACITY}; inserts and extracts move it only on {@link Action#EXECUTE}. */
public abstract class ChemicalTank implements IChemicalHandler {
    /** As much as a gas-tank android carries in its two tanks. */
    public static final long CAPACITY = 64_000;

    /** A chemical and its amount, as saved and as kept on the tank item. */
    public record Stored(Chemical chemical, long amount) {
        public static final Codec<Stored> CODEC = RecordCodecBuilder.create(instance -> instance.group(
                MekanismAPI.CHEMICAL_REGISTRY.byNameCodec().fieldOf("id").forGetter(Stored::chemical),
                Codec.LONG.fieldOf("amount").forGetter(Stored::amount)).apply(instance, Stored::new));
    }

    /** What the tank holds, or null when empty. */
    protected abstract @Nullable Stored stored();

    /** Keeps what the tank now holds (null for empty). */
    protected abstract void store(@Nullable Stored stored);

    @Override
    public int getChemicalTanks() {
        return 1;
    }

    @Override
    public ChemicalStack getChemicalInTank(int tank) {
        Stored held = stored();
        return tank != 0 || held == null ? ChemicalStack.EMPTY : new ChemicalStack(held.chemical(), held.amount());
    }

    @Override
    public ChemicalStack insertChemical(ChemicalStack stack, Action action) {
        Stored held = stored();
        if (stack.isEmpty() || held != null && held.chemical() != stack.getChemical()) return stack;
        long now = held == null ? 0 : held.amount();
        long accepted = Math.min(stack.getAmount(), CAPACITY - now);
        if (accepted <= 0) return stack;
        if (action == Action.EXECUTE) store(new Stored(stack.getChemical(), now + accepted));
        return accepted == stack.getAmount() ? ChemicalStack.EMPTY
                : new ChemicalStack(stack.getChemical(), stack.getAmount() - accepted);
    }

    @Override
    public ChemicalStack extractChemical(ChemicalStack stack, Action action) {
        Stored held = stored();
        if (stack.isEmpty() || held == null || held.chemical() != stack.getChemical()) return ChemicalStack.EMPTY;
        long taken = Math.min(stack.getAmount(), held.amount());
        if (action == Action.EXECUTE) store(taken == held.amount() ? null : new Stored(held.chemical(), held.amount() - taken));
        return new ChemicalStack(held.chemical(), taken);
    }

    /** The tank of a tank item: what it holds lives in the stack's {@code mekanism:chemical} component. */
    static final class OnItem extends ChemicalTank {
        private final ItemStack stack;

        OnItem(ItemStack stack) {
            this.stack = stack;
        }

        @Override
        protected @Nullable Stored stored() {
            return stack.get(MekanismStandIn.STORED.get());
        }

        @Override
        protected void store(@Nullable Stored stored) {
            stack.set(MekanismStandIn.STORED.get(), stored);
        }
    }
}
