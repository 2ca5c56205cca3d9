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
import net.minecraft.world.level.block.Block;

import org.jspecify.annotations.Nullable;

/**
 * Block temperatures in kelvin, loaded from the {@code thermal} data files, so data packs can
 * give blocks a temperature the way fluid types carry one.
 */
public final class ThermalData extends SimpleJsonResourceReloadListener<JsonElement> {
    public static final ThermalData INSTANCE = new ThermalData();

    private Map<Block, Integer> blocks = Map.of();

    private ThermalData() {
        super(ExtraCodecs.JSON, FileToIdConverter.json("thermal"));
    }

    /** The block's temperature in kelvin, or null when no thermal file names it. */
    public @Nullable Integer temperature(Block block) {
        return blocks.get(block);
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> elements, ResourceManager manager, ProfilerFiller profiler) {
        var byBlock = new HashMap<Block, Integer>();
        // Files are read in id order, so a later file overrides an earlier one for the same block.
        elements.entrySet().stream()
            .sorted(Map.Entry.comparingByKey())
            .forEach(entry -> {
                try {
                    for (var value : entry.getValue().getAsJsonObject().getAsJsonArray("entries")) {
                        var json = value.getAsJsonObject();
                        int kelvin = json.get("temperature").getAsInt();
                        // Unknown block ids (an absent optional mod) are skipped.
                        BuiltInRegistries.BLOCK.getOptional(Identifier.parse(json.get("block").getAsString()))
                            .ifPresent(block -> byBlock.put(block, kelvin));
                    }
                } catch (RuntimeException exception) {
                    Singulo.LOGGER.error("Failed to read thermal data {}", entry.getKey(), exception);
                }
            });
        // The table is replaced only after every file is read.
        blocks = byBlock;
        Singulo.LOGGER.info("Loaded {} block temperatures", byBlock.size());
    }
}
