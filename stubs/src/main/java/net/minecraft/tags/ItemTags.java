// Stand-in for Minecraft's ItemTags (item tags); the real class ships with the game.
package net.minecraft.tags;

import net.minecraft.world.item.Item;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;

public final class ItemTags {
    public static final TagKey<Item> CAULDRON_CAN_REMOVE_DYE = create("cauldron_can_remove_dye");
    public static final TagKey<Item> PLANKS = create("planks");
    public static final TagKey<Item> DYEABLE = create("dyeable");

    private ItemTags() {
    }

    private static TagKey<Item> create(String name) {
        return TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }
}
