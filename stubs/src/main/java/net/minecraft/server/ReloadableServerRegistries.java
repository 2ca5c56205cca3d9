// Stand-in for Minecraft's ReloadableServerRegistries; the real class ships with the game.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries a server reloads with its data packs; its loot tables are read from the class path's data. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** What the server has loaded. */
    public static final class Holder {
        private final java.util.Map<ResourceKey<LootTable>, LootTable> tables = new java.util.concurrent.ConcurrentHashMap<>();

        /**
         * The loot table under this key, read from {@code data/<namespace>/loot_table/<path>.json}
         * on the class path; a key without a file gives the empty table.
         */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return tables.computeIfAbsent(key, k -> {
                String file = "data/" + k.identifier().getNamespace() + "/loot_table/" + k.identifier().getPath() + ".json";
                var stream = Thread.currentThread().getContextClassLoader().getResourceAsStream(file);
                if (stream == null) return LootTable.EMPTY;
                try (var reader = new java.io.InputStreamReader(stream, java.nio.charset.StandardCharsets.UTF_8)) {
                    return LootTable.fromJson(com.google.gson.JsonParser.parseReader(reader).getAsJsonObject());
                } catch (java.io.IOException e) {
                    throw new java.io.UncheckedIOException(e);
                }
            });
        }
    }
}
