// Stand-in for Minecraft's RecipeMap; the real class ships with the game.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import org.jspecify.annotations.Nullable;

/** Recipes by id and grouped by type, in load order. */
public class RecipeMap {
    public static final RecipeMap EMPTY = new RecipeMap(List.of());

    private final Map<ResourceKey<Recipe<?>>, RecipeHolder<?>> byKey = new LinkedHashMap<>();
    private final Map<RecipeType<?>, List<RecipeHolder<?>>> byType = new LinkedHashMap<>();

    private RecipeMap(Iterable<RecipeHolder<?>> recipes) {
        for (RecipeHolder<?> holder : recipes) {
            byKey.put(holder.id(), holder);
            byType.computeIfAbsent(holder.value().getType(), type -> new ArrayList<>()).add(holder);
        }
    }

    public static RecipeMap create(Iterable<RecipeHolder<?>> recipes) {
        return new RecipeMap(recipes);
    }

    /** The recipes of the type, in load order (a list). */
    @SuppressWarnings("unchecked")
    public <I extends RecipeInput, T extends Recipe<I>> Collection<RecipeHolder<T>> byType(RecipeType<T> type) {
        List<RecipeHolder<?>> list = byType.get(type);
        return list == null ? List.of() : (List<RecipeHolder<T>>) (List<?>) List.copyOf(list);
    }

    public @Nullable RecipeHolder<?> byKey(ResourceKey<Recipe<?>> key) {
        return byKey.get(key);
    }

    public Collection<RecipeHolder<?>> values() {
        return byKey.values();
    }

    /** The recipes of the type that match the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Stream<RecipeHolder<T>> getRecipesFor(RecipeType<T> type, I input,
            Level level) {
        return input.isEmpty() ? Stream.empty()
                : byType(type).stream().filter(holder -> holder.value().matches(input, level));
    }
}
