/*
 * The input tag is copied only when some key needs rewriting.
 */
package io.github.zensavan.singulo.compat;

import java.util.Map;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;

/** Wraps legacy bare-list attachment entries into compounds holding the list under its field name. */
public final class PocketAttachmentMigration {
    public static final String KEY = "singulo:dimensional_pocket";

    private PocketAttachmentMigration() {
    }

    /**
     * Maps each attachment key to the field its list moves under.
     */
    private static final Map<String, String> LEGACY_LISTS = Map.of(
            KEY, "items",
            "singulo:records", "entries",
            "singulo:prototype_memories", "entries",
            "singulo:discovered_ruins", "entries"
    );

    /**
     * For example {singulo:records: [a, b]} becomes {singulo:records: {entries: [a, b]}}; keys
     * already holding compounds are left alone, and when no key matches, the same tag instance is
     * returned.
     */
    public static CompoundTag migrate(CompoundTag tag) {
        CompoundTag migrated = tag;
        for (var entry : LEGACY_LISTS.entrySet()) {
            if (tag.get(entry.getKey()) instanceof ListTag list) {
                if (migrated == tag) {
                    migrated = tag.copy();
                }
                CompoundTag wrapper = new CompoundTag();
                wrapper.put(entry.getValue(), list.copy());
                migrated.put(entry.getKey(), wrapper);
            }
        }
        return migrated;
    }
}
