// Stand-in for NeoForge's Tags; the real class ships with NeoForge.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;

/** The shared "c" tags that mods agree on. */
public final class Tags {
    private Tags() {
    }

    /** Block tags. */
    public static final class Blocks {
        /**
         * This stub defines only a few of the c tags (one block tag and five dye item tags);
         * NeoForge's Tags declares many more.
         */
        public static final TagKey<Block> GLASS_BLOCKS = tag("glass_blocks");

        private Blocks() {
        }

        private static TagKey<Block> tag(String path) {
            return TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", path));
        }
    }

    /** Item tags. */
    public static final class Items {
        public static final TagKey<Item> DYES_RED = tag("dyes/red");
        public static final TagKey<Item> DYES_GREEN = tag("dyes/green");
        public static final TagKey<Item> DYES_BLUE = tag("dyes/blue");
        public static final TagKey<Item> DYES_WHITE = tag("dyes/white");
        public static final TagKey<Item> DYES_BLACK = tag("dyes/black");

        private Items() {
        }

        private static TagKey<Item> tag(String path) {
            return TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", path));
        }
    }
}
