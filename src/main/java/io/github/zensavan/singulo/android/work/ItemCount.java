package io.github.zensavan.singulo.android.work;

import com.google.common.math.LongMath;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.JsonPrimitive;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

import io.github.zensavan.singulo.compat.NbtCompat;
import io.github.zensavan.singulo.item.UsesHelper;
import io.github.zensavan.singulo.item.UsesItem;

import java.util.List;

import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.Ingredient;

import org.jspecify.annotations.Nullable;

/** An item with a count, plus helpers for lists of them. */
public final class ItemCount {
	public final ItemStack item;
	public long count;
	/** When present, the entry matches any stack this ingredient accepts instead of
	 *  the exact item. */
	public final @Nullable Ingredient alt;
	/** The highest priority recorded for this entry by {@link #addRanked}. */
	public int takePriority;

	public ItemCount(ItemStack item, long count) {
		this(item, count, null);
	}

	public ItemCount(ItemStack item, long count, @Nullable Ingredient alt) {
		// Stored as a single item; the quantity lives in count.
		this.item = item.copyWithCount(1);
		this.count = count;
		this.alt = alt;
	}

	public boolean matches(ItemStack stack) {
		return alt != null
			? !stack.isEmpty() && alt.test(stack)
			: ItemStack.isSameItemSameComponents(item, stack);
	}

	/** Merges by exact item and components, so differing components never coalesce. */
	public static void add(List<ItemCount> list, ItemStack item, long count) {
		// Zero counts are skipped, but negative counts are not and are merged like positive ones.
		if (item.isEmpty() || count == 0) return;
		// Only entries without an alt are merged; alt entries match by ingredient and
		// would otherwise absorb unrelated items.
		for (ItemCount entry : list)
			if (entry.alt == null && entry.matches(item)) {
				// Saturates at Long.MAX_VALUE or Long.MIN_VALUE instead of wrapping.
				entry.count = LongMath.saturatedAdd(entry.count, count);
				return;
			}
		list.add(new ItemCount(item, count));
	}

	public static void addAlt(List<ItemCount> list, ItemStack item, long count, Ingredient alt) {
		if (item.isEmpty() || count == 0) return;
		String key = key(alt);
		// Alt entries merge only when both the encoded ingredient text and the exact item with
		// components match.
		for (ItemCount entry : list)
			if (entry.alt != null && key.equals(key(entry.alt))
				&& ItemStack.isSameItemSameComponents(entry.item, item)) {
				entry.count = LongMath.saturatedAdd(entry.count, count);
				return;
			}
		list.add(new ItemCount(item, count, alt));
	}

	public static void addRanked(List<ItemCount> list, ItemStack item, long count, int priority) {
		if (item.isEmpty() || count == 0) return;
		// add always leaves a plain entry for the item, so the loop below finds it.
		add(list, item, count);
		for (ItemCount entry : list)
			if (entry.alt == null && entry.matches(item)) {
				// Priority is only ever raised; a lower priority leaves the recorded value in
				// place.
				entry.takePriority = Math.max(entry.takePriority, priority);
				return;
			}
	}

	public static int lifeOrder(ItemStack item) {
		// A catalyst sorts by its remaining uses; every other item gets 0.
		return UsesItem.isCatalyst(item) ? UsesHelper.remaining(item) : 0;
	}

	/** The ingredient encoded as JSON text, or an empty string if it cannot be encoded. */
	public static String key(Ingredient alt) {
		return Ingredient.CODEC.encodeStart(ingredientOps(), alt)
			.result().map(Object::toString).orElse("");
	}

	/** JSON ops with registry access, for encoding and decoding ingredients. */
	private static DynamicOps<JsonElement> ingredientOps() {
		// Built only from the built-in registries, not from a running world's registries.
		return RegistryAccess
			.fromRegistryOfRegistries(BuiltInRegistries.REGISTRY)
			.createSerializationContext(JsonOps.INSTANCE);
	}

	/**
	 * Rewrites older ingredient JSON to the current form: a single-key item or tag
	 * object becomes its shorthand string, and a {@code neoforge:components} "type"
	 * key becomes {@code neoforge:ingredient_type}. Arrays are rewritten element by
	 * element; anything else is returned unchanged.
	 */
	private static JsonElement legacyIngredient(JsonElement value) {
		if (value.isJsonArray()) {
			JsonArray raw = value.getAsJsonArray();
			JsonArray result = new JsonArray();
			raw.forEach(child -> result.add(legacyIngredient(child)));
			return result;
		}
		if (!value.isJsonObject()) return value;
		JsonObject object = value.getAsJsonObject();
		// For example, {"item":"minecraft:stone"} becomes "minecraft:stone" and {"tag":"c:ingots"}
		// becomes "#c:ingots". Objects with any other key are kept as they are.
		if (object.size() == 1 && object.has("item"))
			return object.get("item");
		if (object.size() == 1 && object.has("tag"))
			return new JsonPrimitive("#" + object.get("tag").getAsString());
		if (object.has("type")
			&& object.get("type").getAsString().equals("neoforge:components")) {
			JsonObject result = object.deepCopy();
			result.add("neoforge:ingredient_type", result.remove("type"));
			return result;
		}
		return value;
	}

	public static long get(List<ItemCount> list, ItemStack item) {
		// Alt entries are never counted here; an item with no plain entry gives 0.
		for (ItemCount entry : list)
			if (entry.alt == null && entry.matches(item))
				return entry.count;
		return 0;
	}

	public CompoundTag save(HolderLookup.Provider provider) {
		CompoundTag tag = new CompoundTag();
		tag.put("item", NbtCompat.save(item, provider));
		tag.putLong("count", count);
		if (alt != null) tag.putString("alt", key(alt));
		return tag;
	}

	public static ItemCount load(CompoundTag tag, HolderLookup.Provider provider) {
		// A saved alt that no longer parses loads as null, so the entry falls back to exact-item
		// matching.
		Ingredient alt = tag.contains("alt") ? parse(tag.getStringOr("alt", "")) : null;
		return new ItemCount(NbtCompat.parseOptional(provider, tag.getCompoundOrEmpty("item")),
			tag.getLongOr("count", 0), alt);
	}

	/** Null for empty or invalid ingredient JSON. */
	public static @Nullable Ingredient parse(String json) {
		if (json.isEmpty()) return null;
		try {
			// JsonParser and getAsString throw on malformed text, so any runtime failure here is
			// turned into null.
			return Ingredient.CODEC.parse(ingredientOps(), legacyIngredient(JsonParser.parseString(json)))
				.result().orElse(null);
		} catch (RuntimeException malformed) {
			return null;
		}
	}
}
