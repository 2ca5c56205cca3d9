/*
 * Loads per-item and per-tag mass and tier values from JSON files under the mass_synthesis data
 * directory on each data pack reload, and prices an item stack from them. apply parses every file
 * into fresh collections and swaps them in at the end. entry looks a stack up, exact items before
 * tags. cost turns an entry into mass × base cost × 10^tier.
 */
package io.github.zensavan.singulo.genesis;

import com.google.gson.JsonElement;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.FileToIdConverter;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.ExtraCodecs;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Mass and tier of items and item tags, loaded from data packs. */
public final class MassSynthesis extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final MassSynthesis INSTANCE = new MassSynthesis();
    public static final int MAX_TIER = 4;

    /**
     * Mass scales the cost linearly; tier is clamped to 0..MAX_TIER when loaded and multiplies the
     * cost by a power of ten.
     */
    public record Entry(double mass, int tier) {}
    private record TagEntry(TagKey<Item> tag, Entry entry) {}

    private Map<Item, Entry> items = Map.of();
    private List<TagEntry> tags = List.of();

    private MassSynthesis() {
        super(ExtraCodecs.JSON, FileToIdConverter.json("mass_synthesis"));
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> elements,
                         ResourceManager manager, ProfilerFiller profiler) {
        var byItem = new HashMap<Item, Entry>();
        var byTag = new ArrayList<TagEntry>();
        // Files are processed in identifier order so the result does not depend on map iteration:
        // for the same item a later file's entry replaces an earlier one, and later tag entries
        // are appended and so are checked first by entry.
        elements.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                try {
                    for (var value : entry.getValue().getAsJsonObject()
                                            .getAsJsonArray("entries")) {
                        var json = value.getAsJsonObject();
                        var synthesis = new Entry(json.get("mass").getAsDouble(),
                            Math.max(0, Math.min(MAX_TIER, json.get("tier").getAsInt())));
                        if (json.has("item")) {
                            var id = Identifier.parse(json.get("item").getAsString());
                            // Unknown item ids are skipped without any log, unlike malformed JSON.
                            BuiltInRegistries.ITEM.getOptional(id)
                                .ifPresent(item -> byItem.put(item, synthesis));
                        } else if (json.has("tag")) {
                            byTag.add(new TagEntry(TagKey.create(Registries.ITEM,
                                Identifier.parse(json.get("tag").getAsString())), synthesis));
                        }
                    }
                } catch (RuntimeException exception) {
                    Singulo.LOGGER.error("Failed to read mass synthesis table {}",
                        entry.getKey(), exception);
                }
            });
        // Both fields are replaced only after all files are read, so lookups never see a
        // half-built table.
        items = byItem;
        tags = byTag;
        Singulo.LOGGER.info("Loaded {} item and {} tag mass synthesis entries",
            byItem.size(), byTag.size());
    }

    public @Nullable Entry entry(ItemStack stack) {
        if (stack.isEmpty()) return null;
        // An exact item entry wins over any tag entry, whatever the file order.
        var exact = items.get(stack.getItem());
        if (exact != null) return exact;
        // Later tag entries take precedence.
        for (int i = tags.size() - 1; i >= 0; i--)
            if (stack.is(tags.get(i).tag())) return tags.get(i).entry();
        return null;
    }

    public static double baseCost() {
        // Falls back to the default before the config is loaded.
        return ServerConfig.SPEC.isLoaded()
            ? ServerConfig.GENESIS_BASE_COST.get()
            : 1_000_000_000d;
    }

    public static double cost(Entry entry) {
        // Example: mass 2 at tier 3 with the default base cost gives 2 × 1e9 × 1000 = 2e12; tier 0
        // leaves mass × base cost.
        return entry.mass() * baseCost() * Math.pow(10, entry.tier());
    }
}
