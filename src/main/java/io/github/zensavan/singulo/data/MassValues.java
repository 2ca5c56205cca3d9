package io.github.zensavan.singulo.data;

import com.google.gson.JsonElement;

import io.github.zensavan.singulo.Singulo;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The mass of one item, loaded from the {@code mass_values} data files. Mass-input processes are
 * filled with items by their mass, and some accept metals only, so each entry also says whether
 * the item counts as metal.
 */
public final class MassValues extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final MassValues INSTANCE = new MassValues();

    private record Entry(double mass, boolean metal) {}

    private Map<Item, Entry> items = Map.of();

    private MassValues() {
        super(ExtraCodecs.JSON, FileToIdConverter.json("mass_values"));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> elements, ResourceManager manager, ProfilerFiller profiler) {
        var byItem = new HashMap<Item, Entry>();
        // Files are read in id order, so a later file overrides an earlier one for the same item.
        elements.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                try {
                    for (var value : entry.getValue().getAsJsonObject().getAsJsonArray("entries")) {
                        var json = value.getAsJsonObject();
                        var mass = new Entry(json.get("mass").getAsDouble(),
                            json.has("metal") && json.get("metal").getAsBoolean());
                        // Unknown item ids (an absent optional mod) are skipped.
                        BuiltInRegistries.ITEM.getOptional(Identifier.parse(json.get("item").getAsString()))
                            .ifPresent(item -> byItem.put(item, mass));
                    }
                } catch (RuntimeException exception) {
                    Singulo.LOGGER.error("Failed to read mass values {}", entry.getKey(), exception);
                }
            });
        // The table is replaced only after every file is read.
        items = byItem;
        Singulo.LOGGER.info("Loaded {} mass values", byItem.size());
    }

    /** The mass of one of the stack's items; 0 when the item has no mass value. */
    public double massOf(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Entry entry = items.get(stack.getItem());
        return entry == null ? 0 : entry.mass();
    }

    /** Whether the stack's item is listed as a metal. */
    public static boolean isMetal(ItemStack stack) {
        if (stack.isEmpty()) return false;
        Entry entry = INSTANCE.items.get(stack.getItem());
        return entry != null && entry.metal();
    }
}
