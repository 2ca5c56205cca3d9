// Stand-in for Minecraft's ReloadableServerRegistries; the real class ships with the game.
package net.minecraft.server;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.storage.loot.LootTable;

/** The registries a server reloads with its data packs; the stand-in loads no packs, so it holds no loot tables. */
public final class ReloadableServerRegistries {
    private ReloadableServerRegistries() {
    }

    /** What the server has loaded. */
    public static final class Holder {
        /** The loot table under this key; without data packs every table is empty. */
        public LootTable getLootTable(ResourceKey<LootTable> key) {
            return LootTable.EMPTY;
        }
    }
}
