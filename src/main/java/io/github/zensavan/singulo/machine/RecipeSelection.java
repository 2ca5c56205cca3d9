/*
 * Static helpers used by machine recipe selectors. They list a machine type's selectable recipes,
 * map between a recipe id and its position in that list, and check that a plan accounts for every
 * filled input slot. They also decide whether a recipe's inputs are covered by another recipe,
 * caching that answer per level until the index's snapshot object changes.
 */
package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.recipe.MachineRecipe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Shared candidate set, invalidation and input-ownership rules for every recipe selector. */
public final class RecipeSelection {
    public static final int SETTLE_TICKS = 60;

    private RecipeSelection() {
    }

    public static List<RecipeHolder<MachineRecipe>> selectable(Level level, MachineType type) {
        return MachineRecipeIndex.selectable(level, type);
    }

    /**
     * A linear scan by identifier; -1 covers a null id and a recipe that is absent. The position
     * stays valid only while the selectable list is unchanged.
     */
    public static int indexOf(Level level, MachineType type, @Nullable Identifier id) {
        if (id == null) {
            return -1;
        }
        List<RecipeHolder<MachineRecipe>> list = selectable(level, type);
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).id().identifier().equals(id)) {
                return i;
            }
        }
        return -1;
    }

    public static @Nullable RecipeHolder<MachineRecipe> byIndex(Level level, MachineType type, int index) {
        List<RecipeHolder<MachineRecipe>> list = selectable(level, type);
        // Any out-of-range index, including a negative one, gives null instead of throwing.
        return index >= 0 && index < list.size() ? list.get(index) : null;
    }

    public static boolean usesEveryInput(MachineType type, List<ItemStack> inputs, MachineRecipe.Plan plan) {
        // Only slots within both inputSlots and the list size are checked. Empty slots are
        // ignored, and a filled slot counts as used if the plan consumes it, uses it or restores
        // it.
        for (int slot = 0; slot < type.inputSlots() && slot < inputs.size(); slot++) {
            if (!inputs.get(slot).isEmpty()
                    && plan.consume()[slot] == 0
                    && plan.uses()[slot] == 0
                    && plan.restoreSlot() != slot) {
                return false;
            }
        }
        return true;
    }

    /**
     * Ties the cached answers to one snapshot object, compared by identity.
     */
    private record AmbiguityCache(Object recipes, Map<Identifier, Boolean> values) {
    }

    /**
     * Weak keys let unloaded levels be collected; the map is not synchronized itself, so every
     * access locks it.
     */
    private static final Map<Level, AmbiguityCache> AMBIGUOUS = new WeakHashMap<>();

    public static synchronized void clear() {
        synchronized (AMBIGUOUS) {
            AMBIGUOUS.clear();
        }
    }

    /**
     * A recipe is ambiguous when another selectable recipe's input kinds include all of its own,
     * so that other recipe could also claim the same items. Results are cached per recipe snapshot.
     */
    public static boolean ambiguous(Level level, MachineType type, RecipeHolder<MachineRecipe> selected) {
        Map<Identifier, Boolean> cache;
        synchronized (AMBIGUOUS) {
            Object snapshot = MachineRecipeIndex.snapshot(level);
            AmbiguityCache entry = AMBIGUOUS.get(level);
            // Any new snapshot object discards all cached answers for that level.
            if (entry == null || entry.recipes() != snapshot) {
                entry = new AmbiguityCache(snapshot, new HashMap<>());
                AMBIGUOUS.put(level, entry);
            }
            cache = entry.values();
        }
        // The per-snapshot map has its own lock, so the scan below does not hold the global map
        // lock. Answers are keyed by recipe identifier alone.
        synchronized (cache) {
            Boolean known = cache.get(selected.id().identifier());
            if (known != null) {
                return known;
            }
            boolean result = false;
            Set<String> own = kinds(selected.value());
            for (RecipeHolder<MachineRecipe> candidate : selectable(level, type)) {
                // Example: selected kinds {A, B} against a candidate with {A, B, C} is ambiguous,
                // while a candidate with only {A} is not.
                if (!candidate.id().equals(selected.id()) && kinds(candidate.value()).containsAll(own)) {
                    result = true;
                    break;
                }
            }
            cache.put(selected.id().identifier(), result);
            return result;
        }
    }

    /**
     * One string per item ingredient, one for the optional restore ingredient, and one per fluid
     * with a "fluid:" prefix. Repeated inputs collapse into one entry.
     */
    private static Set<String> kinds(MachineRecipe recipe) {
        Set<String> result = new HashSet<>();
        for (MachineRecipe.ItemInput input : recipe.ingredients()) {
            result.add(key(input.ingredient()));
        }
        recipe.restore().ifPresent(restore -> result.add(key(restore)));
        for (MachineRecipe.FluidInput fluid : recipe.fluidIngredients()) {
            result.add("fluid:" + BuiltInRegistries.FLUID.getKey(fluid.fluid()));
        }
        return result;
    }

    /**
     * Item ids are sorted and joined with "|", so an ingredient matching b and a becomes "a|b".
     * Two ingredients share a key only when they accept exactly the same items.
     */
    private static String key(Ingredient ingredient) {
        List<String> ids = new ArrayList<>();
        for (ItemStack stack : ingredient.items().map(ItemStack::new).toList()) {
            ids.add(BuiltInRegistries.ITEM.getKey(stack.getItem()).toString());
        }
        ids.sort(null);
        return String.join("|", ids);
    }
}
