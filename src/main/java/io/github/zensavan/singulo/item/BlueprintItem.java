package io.github.zensavan.singulo.item;

import net.minecraft.core.component.DataComponentPatch;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;

import org.jspecify.annotations.Nullable;

/**
 * A blueprint: a recipe that names it only unlocks the craft, so the blueprint comes back out of
 * the crafting grid instead of being used up.
 */
public class BlueprintItem extends SinguloItem {
    public BlueprintItem(Properties properties, int stage) {
        super(properties.stacksTo(1), stage, false);
    }

    /** The blueprint itself stays in the grid. */
    @Override
    public @Nullable ItemStackTemplate getCraftingRemainder(ItemStack stack) {
        return new ItemStackTemplate(builtInRegistryHolder(), 1, DataComponentPatch.EMPTY);
    }
}
