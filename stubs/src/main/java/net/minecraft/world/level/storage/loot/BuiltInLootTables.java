// Stand-in for Minecraft's BuiltInLootTables; the real class ships with the game.
package net.minecraft.world.level.storage.loot;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** The keys of vanilla loot tables the project names. */
public final class BuiltInLootTables {
    public static final ResourceKey<LootTable> FISHING =
            ResourceKey.create(Registries.LOOT_TABLE, Identifier.withDefaultNamespace("gameplay/fishing"));

    private BuiltInLootTables() {
    }
}
