// Stand-in for Minecraft's ShapedRecipe; the real class ships with the game.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.RecipeDisplay;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.Level;

/**
 * A crafting recipe with a pattern: the grid's trimmed contents must match the pattern cell by
 * cell, as written or mirrored left to right. Data form: {@code key} (symbol to ingredient),
 * {@code pattern} (rows of symbols, space for empty), {@code result}, {@code group},
 * {@code category}, {@code show_notification}.
 */
public class ShapedRecipe extends NormalCraftingRecipe {
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(ShapedRecipe::group),
            CraftingBookCategory.CODEC.optionalFieldOf("category", CraftingBookCategory.MISC).forGetter(ShapedRecipe::category),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
            Codec.STRING.listOf().fieldOf("pattern").forGetter(r -> r.pattern),
            ItemStack.CODEC.fieldOf("result").forGetter(r -> r.result),
            Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(ShapedRecipe::showNotification))
            .apply(instance, ShapedRecipe::new));
    public static final StreamCodec<RegistryFriendlyByteBuf, ShapedRecipe> STREAM_CODEC = new StreamCodec<>() {
        @Override
        public ShapedRecipe decode(RegistryFriendlyByteBuf buf) {
            String group = buf.readUtf();
            CraftingBookCategory category = buf.readEnum(CraftingBookCategory.class);
            int keys = buf.readVarInt();
            Map<String, Ingredient> key = new HashMap<>();
            for (int i = 0; i < keys; i++) key.put(buf.readUtf(), Ingredient.CONTENTS_STREAM_CODEC.decode(buf));
            int rows = buf.readVarInt();
            List<String> pattern = new ArrayList<>();
            for (int i = 0; i < rows; i++) pattern.add(buf.readUtf());
            ItemStack result = ItemStack.OPTIONAL_STREAM_CODEC.decode(buf);
            return new ShapedRecipe(group, category, key, pattern, result, buf.readBoolean());
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, ShapedRecipe recipe) {
            buf.writeUtf(recipe.group());
            buf.writeEnum(recipe.category());
            buf.writeVarInt(recipe.key.size());
            recipe.key.forEach((symbol, ingredient) -> {
                buf.writeUtf(symbol);
                Ingredient.CONTENTS_STREAM_CODEC.encode(buf, ingredient);
            });
            buf.writeVarInt(recipe.pattern.size());
            recipe.pattern.forEach(buf::writeUtf);
            ItemStack.OPTIONAL_STREAM_CODEC.encode(buf, recipe.result);
            buf.writeBoolean(recipe.showNotification());
        }
    };

    private final Map<String, Ingredient> key;
    private final List<String> pattern;
    private final ItemStack result;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;

    public ShapedRecipe(String group, CraftingBookCategory category, Map<String, Ingredient> key, List<String> pattern,
            ItemStack result, boolean showNotification) {
        super(new Recipe.CommonInfo(showNotification), new CraftingRecipe.CraftingBookInfo(category, group));
        this.key = Map.copyOf(key);
        this.pattern = List.copyOf(pattern);
        this.result = result;
        this.height = pattern.size();
        this.width = pattern.isEmpty() ? 0 : pattern.get(0).length();
        List<Optional<Ingredient>> cells = new ArrayList<>();
        for (String row : pattern) {
            for (int x = 0; x < width; x++) {
                char symbol = x < row.length() ? row.charAt(x) : ' ';
                // An undefined symbol becomes an empty cell, and each row is padded or cut to the
                // first row's width; the game instead rejects a pattern with undefined or unused
                // symbols, rows of uneven width, or more than three rows or columns.
                cells.add(symbol == ' ' ? Optional.empty() : Optional.ofNullable(key.get(String.valueOf(symbol))));
            }
        }
        this.ingredients = List.copyOf(cells);
    }

    /** The pattern's cells, row by row; empty where the cell must stay empty. */
    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public boolean matches(CraftingInput input, Level level) {
        if (input.width() != width || input.height() != height) return false;
        return matches(input, false) || matches(input, true);
    }

    private boolean matches(CraftingInput input, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get((mirrored ? width - 1 - x : x) + y * width);
                if (!Ingredient.testOptionalIngredient(cell, input.getItem(x, y))) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.copy();
    }

    @Override
    public List<RecipeDisplay> display() {
        List<SlotDisplay> slots = new ArrayList<>();
        for (Optional<Ingredient> cell : ingredients) slots.add(cell.map(Ingredient::display).orElse(new SlotDisplay.Empty()));
        return List.of(new RecipeDisplay.Crafting(width, height, slots, new SlotDisplay.ItemStackSlotDisplay(result)));
    }

    @Override
    protected PlacementInfo createPlacementInfo() {
        // Empty cells are dropped, so each ingredient's grid position is lost; the game's
        // placement info keeps a slot for every cell and marks the empty ones.
        return PlacementInfo.create(ingredients.stream().flatMap(java.util.Optional::stream).toList());
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }
}
