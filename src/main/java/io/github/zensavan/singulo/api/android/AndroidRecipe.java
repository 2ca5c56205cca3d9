package io.github.zensavan.singulo.api.android;

import io.github.zensavan.singulo.android.work.ChemicalSamples;

import java.util.List;
import java.util.Objects;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.ItemStack;

/**
 * Immutable view of a console recipe. Carries sample stacks; copies are
 * returned so nothing mutable leaks out.
 *
 * @param mode      the recipe mode
 * @param location  the recipe's position
 * @param outputs   products
 * @param materials required materials with their quantities
 * @param fuelFill  the recipe's fuel-fill flag
 */
public record AndroidRecipe(String mode, BlockPos location,
                            List<AndroidRecipe.Product> outputs,
                            List<AndroidRecipe.Material> materials,
                            boolean fuelFill) {
    public AndroidRecipe {
        Objects.requireNonNull(mode);
        // Stored as an immutable position, so later changes to a mutable position passed in cannot
        // alter the recipe.
        location = location.immutable();
        outputs = List.copyOf(outputs);
        materials = List.copyOf(materials);
    }

    /**
     * @param guaranteed whether this product is guaranteed; the first output
     *                   always is, further outputs only when the recipe
     *                   guarantees its extras.
     */
    public record Product(ItemStack sample, long count, boolean liquid,
                          boolean guaranteed) {
        /**
         * Products built without a guaranteed flag count as guaranteed.
         */
        public Product(ItemStack sample, long count, boolean liquid) { this(sample, count, liquid, true); }
        public Product {
            // The count lives in {@code count}, so the sample is a one-item
            // identity stack.
            sample = sample.copyWithCount(1);
        }
        /**
         * Returns a copy, so callers cannot change the stored sample.
         */
        public ItemStack sample() { return sample.copy(); }
    }

    /**
     * @param sample         representative stack
     * @param count          quantity per craft
     * @param alternatives   every stack the ingredient accepts
     * @param ingredientJson key of the alternative ingredient; empty when there is none
     * @param catalyst       whether the sample is a catalyst (see {@link UsesItem#isCatalyst})
     * @param fuel           whether this is the recipe's fuel
     * @param liquid         whether the material is a liquid
     */
    public record Material(ItemStack sample, long count,
                           List<ItemStack> alternatives, String ingredientJson,
                           boolean catalyst, boolean fuel, boolean liquid,
                           int toolUsesPerCraft, int minimumCatalystTier) {
        public Material(ItemStack sample, long count, List<ItemStack> alternatives,
                        String ingredientJson, boolean catalyst, boolean fuel,
                        boolean liquid) {
            // Non-tool materials use zero tool uses per craft and zero minimum catalyst tier.
            this(sample, count, alternatives, ingredientJson, catalyst, fuel,
                    liquid, 0, 0);
        }
        public Material {
            // Collapse to one-item identity samples (see {@code Product}).
            sample = sample.copyWithCount(1);
            // Unlike the sample, alternatives keep their stack counts. They are copied here and
            // again on every read.
            alternatives = alternatives.stream().map(ItemStack::copy).toList();
            Objects.requireNonNull(ingredientJson);
        }
        public ItemStack sample() { return sample.copy(); }
        public List<ItemStack> alternatives() {
            return alternatives.stream().map(ItemStack::copy).toList();
        }
    }

    /** Creates a sample stack for a chemical id and amount. */
    public static ItemStack chemicalSample(String id, long amount) {
        return ChemicalSamples.of(id, amount);
    }

    /** Returns the chemical id of a sample stack. */
    public static String chemicalId(ItemStack sample) {
        return ChemicalSamples.id(sample);
    }
}
