package io.github.zensavan.singulo.food;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloComponents;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Food paste, the unit the 3D Food Printer works in: three kinds, each kept in its own cartridge and
 * filled from tagged ingredients.
 */
public final class FoodPaste {
	private FoodPaste() {}

	/** The paste kinds, used as cartridge, slot and cost indices. */
	public static final int PROTEIN = 0;
	public static final int CARB = 1;
	public static final int SWEET = 2;
	/**
	 * KINDS must match the lengths of NAMES, COLORS and TAGS and the three cartridge slots of the
	 * printer.
	 */
	public static final int KINDS = 3;

	/** Paste units a cartridge holds. */
	public static final int CAPACITY = 64;

	/** Short names for lang keys and tooltips. */
	public static final String[] NAMES = {"protein", "carb", "sweet"};

	/** Per-kind tint for fill bars. */
	public static final int[] COLORS = {0xD66060, 0xE8C878, 0xEC78C8};

	/** Item tags that decide which ingredients make each kind. */
	public static final TagKey<Item>[] TAGS = new TagKey[KINDS];

	/** The translatable name of each kind. */
	public static Component name(int kind) {
		return Component.translatable("food_paste.singulo." + NAMES[kind]);
	}

	/** The paste kind an item makes, or -1: only tagged items paste, and never printed foods, items
	 * with a crafting remainder or items with a use remainder. */
	public static int kindOf(ItemStack stack) {
		// Printed foods never go back into paste.
		if (stack.isEmpty() || stack.getItem() instanceof PrintedFoodItem || stack.getItem().getCraftingRemainder(stack) != null) {
			return -1;
		}

		if (stack.has(DataComponents.USE_REMAINDER)) {
			return -1;
		}
		// The first matching tag wins, so an item in several tags always makes the lowest-index
		// kind.
		for (int i = 0; i < KINDS; i++) {
			if (stack.is(TAGS[i])) {
				return i;
			}
		}
		return -1;
	}

	/** Paste units for ingredients without food properties. */
	static final Map<Item, Integer> NON_FOOD = Map.of(Items.WHEAT, 2, Items.EGG, 2, Items.HONEYCOMB, 3);

	/**
	 * An ingredient's value in paste units: its nutrition (at least one) if it is a food, else its
	 * entry in the non-food table, else one.
	 */
	public static int unitsOf(ItemStack stack) {
		var food = stack.get(DataComponents.FOOD);
		// For example, a food with nutrition 0 still gives 1 unit, wheat gives 2, and an untabled
		// non-food gives 1.
		return food != null ? Math.max(1, food.nutrition()) : NON_FOOD.getOrDefault(stack.getItem(), 1);
	}

	/** The paste kind a stack holds, or -1 when it holds none. */
	public static int kind(ItemStack stack) {
		var content = stack.get(SinguloComponents.FOOD_PASTE.get());
		// A stored amount of zero or less counts as empty even when a kind is set.
		return content == null || content.amount() <= 0 ? -1 : content.kind();
	}

	public static int amount(ItemStack stack) {
		var content = stack.get(SinguloComponents.FOOD_PASTE.get());
		return content == null ? 0 : Math.max(0, content.amount());
	}

	/** Fill state; out-of-range input clears the component. */
	public static void set(ItemStack stack, int kind, int amount) {
		// Amount 0 clears the paste, which is how spending a cartridge's last units empties it. An
		// amount above CAPACITY also clears rather than caps, so callers check space first.
		if (kind < 0 || kind >= KINDS || amount <= 0 || amount > CAPACITY) {
			stack.remove(SinguloComponents.FOOD_PASTE.get());
		} else {
			stack.set(SinguloComponents.FOOD_PASTE.get(), new Content(kind, amount));
		}
	}

	/** Whether the stack is a cartridge that is empty or already holds {@code kind}. */
	public static boolean fitsSlot(ItemStack stack, int kind) {
		// An empty cartridge fits any kind. A non-cartridge item, including an empty stack, never
		// fits.
		return stack.getItem() instanceof FoodCartridgeItem && (kind(stack) < 0 || kind(stack) == kind);
	}

	/** Cartridge content; out-of-range values normalise to empty (kind -1, amount 0). */
	public record Content(int kind, int amount) {
		/**
		 * This also runs for values decoded by both codecs, so out-of-range saved or synced data
		 * loads as empty.
		 */
		public Content {
			if (kind < 0 || kind >= KINDS || amount <= 0 || amount > CAPACITY) {
				kind = -1;
				amount = 0;
			}
		}

		public static final Codec<Content> CODEC = RecordCodecBuilder.create(instance -> instance.group(
				Codec.INT.fieldOf("kind").forGetter(Content::kind),
				Codec.INT.fieldOf("amount").forGetter(Content::amount)).apply(instance, Content::new));

		public static final StreamCodec<RegistryFriendlyByteBuf, Content> STREAM_CODEC = StreamCodec.composite(
				ByteBufCodecs.VAR_INT, Content::kind,
				ByteBufCodecs.VAR_INT, Content::amount,
				Content::new);
	}

	static {
		// TAGS is declared above, so the array already exists when this block runs.
		TAGS[PROTEIN] = TagKey.create(Registries.ITEM, Singulo.id("food_paste/protein"));
		TAGS[CARB] = TagKey.create(Registries.ITEM, Singulo.id("food_paste/carb"));
		TAGS[SWEET] = TagKey.create(Registries.ITEM, Singulo.id("food_paste/sweet"));
	}
}
