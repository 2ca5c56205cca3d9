// Stand-in for Minecraft's Ingredient; the real class ships with the game.
package net.minecraft.world.item.crafting;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.function.Predicate;
import java.util.stream.Stream;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.display.SlotDisplay;
import net.minecraft.world.level.ItemLike;
import org.jspecify.annotations.Nullable;

/**
 * What a recipe slot accepts: the items of a tag, or a list of items. In data it is written
 * {@code "#namespace:tag"}, {@code "namespace:item"} or a list of item ids.
 */
public final class Ingredient implements Predicate<ItemStack> {
    /**
     * This stub accepts any registered item id, air included, while the game's ingredient codec
     * rejects air.
     */
    private static final Codec<Ingredient> SINGLE = Codec.STRING.comapFlatMap(Ingredient::read, Ingredient::write);
    private static final Codec<Ingredient> LIST = Identifier.CODEC.listOf().comapFlatMap(ids -> {
        List<Holder<Item>> items = new ArrayList<>();
        for (Identifier id : ids) {
            Optional<Holder.Reference<Item>> item = BuiltInRegistries.ITEM.get(id);
            if (item.isEmpty()) return DataResult.error(() -> "Unknown item: " + id);
            items.add(item.get());
        }
        return items.isEmpty() ? DataResult.error(() -> "Empty ingredient") : DataResult.success(new Ingredient(null, List.copyOf(items)));
    }, ingredient -> ingredient.items().map(h -> BuiltInRegistries.ITEM.getKey(h.value())).toList());
    public static final Codec<Ingredient> CODEC = Codec.withAlternative(SINGLE, LIST);
    /**
     * This stub sends an ingredient as one text string, so encoding an ingredient of several
     * listed items throws, and decoding fails on anything but a single item or tag; the game's
     * stream codec writes the item set itself.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, Ingredient> CONTENTS_STREAM_CODEC = new StreamCodec<>() {
        @Override
        public Ingredient decode(RegistryFriendlyByteBuf buf) {
            return read(buf.readUtf()).getOrThrow();
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buf, Ingredient ingredient) {
            buf.writeUtf(ingredient.write());
        }
    };

    private final @Nullable TagKey<Item> tag;
    private final List<Holder<Item>> items;

    private Ingredient(@Nullable TagKey<Item> tag, List<Holder<Item>> items) {
        this.tag = tag;
        this.items = items;
    }

    public static Ingredient of(ItemLike item) {
        return of(new ItemLike[] {item});
    }

    public static Ingredient of(ItemLike... items) {
        List<Holder<Item>> holders = new ArrayList<>();
        for (ItemLike item : items) holders.add(item.asItem().builtInRegistryHolder());
        return new Ingredient(null, List.copyOf(holders));
    }

    public static Ingredient of(TagKey<Item> tag) {
        return new Ingredient(tag, List.of());
    }

    /** Whether the optional ingredient accepts the stack; an absent one accepts only empty stacks. */
    public static boolean testOptionalIngredient(Optional<Ingredient> ingredient, ItemStack stack) {
        return ingredient.map(i -> i.test(stack)).orElseGet(stack::isEmpty);
    }

    @Override
    public boolean test(@Nullable ItemStack stack) {
        if (stack == null || stack.isEmpty()) return false;
        if (tag != null) return stack.is(tag);
        for (Holder<Item> item : items) if (stack.is(item.value())) return true;
        return false;
    }

    /** The accepted items; for a tag, its current members. */
    public Stream<Holder<Item>> items() {
        if (tag == null) return items.stream();
        List<Holder<Item>> members = new ArrayList<>();
        BuiltInRegistries.ITEM.getTagOrEmpty(tag).forEach(members::add);
        return members.stream();
    }

    public boolean isEmpty() {
        return items().findAny().isEmpty();
    }

    /** How the slot is shown: every accepted item in turn. */
    public SlotDisplay display() {
        // A tag is expanded here into its current member items, while the game shows a tag
        // ingredient as a tag slot display.
        return new SlotDisplay.Composite(items().map(h -> (SlotDisplay) new SlotDisplay.ItemSlotDisplay(h)).toList());
    }

    private static DataResult<Ingredient> read(String text) {
        if (text.startsWith("#")) {
            Identifier id = Identifier.tryParse(text.substring(1));
            return id == null ? DataResult.error(() -> "Bad tag: " + text)
                    : DataResult.success(new Ingredient(TagKey.create(Registries.ITEM, id), List.of()));
        }
        Identifier id = Identifier.tryParse(text);
        Optional<Holder.Reference<Item>> item = id == null ? Optional.empty() : BuiltInRegistries.ITEM.get(id);
        return item.<DataResult<Ingredient>>map(h -> DataResult.success(new Ingredient(null, List.of(h))))
                .orElseGet(() -> DataResult.error(() -> "Unknown item: " + text));
    }

    private String write() {
        if (tag != null) return "#" + tag.location();
        if (items.size() == 1) return BuiltInRegistries.ITEM.getKey(items.get(0).value()).toString();
        throw new IllegalStateException("A list ingredient is written as a list");
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Ingredient that && java.util.Objects.equals(tag, that.tag) && items.equals(that.items);
    }

    @Override
    public int hashCode() {
        return java.util.Objects.hash(tag, items);
    }

    @Override
    public String toString() {
        return tag != null ? "Ingredient[#" + tag.location() + "]" : "Ingredient" + items().map(h -> BuiltInRegistries.ITEM.getKey(h.value())).toList();
    }
}
