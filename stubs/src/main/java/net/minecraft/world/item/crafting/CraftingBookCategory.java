// Stand-in for Minecraft's CraftingBookCategory; the real enum ships with the game.
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;

/** The recipe-book tab of a crafting recipe. */
public enum CraftingBookCategory {
    BUILDING("building"),
    REDSTONE("redstone"),
    EQUIPMENT("equipment"),
    MISC("misc");

    public static final Codec<CraftingBookCategory> CODEC = Codec.STRING.xmap(CraftingBookCategory::byName, c -> c.name);

    private final String name;

    CraftingBookCategory(String name) {
        this.name = name;
    }

    public static CraftingBookCategory byName(String name) {
        for (CraftingBookCategory category : values()) if (category.name.equals(name)) return category;
        return MISC;
    }

    public String getSerializedName() {
        return name;
    }
}
