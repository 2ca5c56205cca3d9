/*
 * Parses and validates a supporter roster from JSON. read walks a supporters array, builds one
 * Entry per element with its tier, and hands the list to Catalog, whose constructor enforces the
 * size limit and unique ids. Entry and Catalog check their rules in their compact constructors, so
 * any instance that exists already satisfies them. Paging then slices the immutable list.
 */
package io.github.zensavan.singulo.supporter;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.Reader;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

/** Pure, Minecraft-free validation for the supporter roster. */
public final class SupporterCredits {
    public static final int MAX_SUPPORTERS = 100;
    public static final int MAX_NAME_CODE_POINTS = 64;
    /**
     * Shared catalog with no entries: pageCount returns 0 for it and every page is empty.
     */
    public static final Catalog EMPTY = new Catalog(List.of());

    private SupporterCredits() {
    }

    public enum Tier {
        STANDARD("standard"), RAINBOW("rainbow");
        public final String id;
        Tier(String id) { this.id = id; }
        /**
         * Matches the id exactly and is case-sensitive; an unknown or null id throws, and read
         * rewraps that as a JsonParseException.
         */
        public static Tier byId(String id) {
            for (var tier : values()) if (tier.id.equals(id)) return tier;
            throw new IllegalArgumentException("Unknown supporter tier: " + id);
        }
    }

    public record Entry(String id, String name, Tier tier) {
        public Entry {
            Objects.requireNonNull(id);
            Objects.requireNonNull(name);
            Objects.requireNonNull(tier);
            if (!id.matches("[a-z0-9_-]{1,64}"))
                throw new IllegalArgumentException("Supporter id must contain 1–64 lowercase letters, digits, underscores or hyphens");
            // Stripping before NFC and counting code points means surrounding whitespace is
            // ignored and a composed accent or supplementary character counts once. For example, "
            // Ann  " is stored as "Ann" with length 3.
            var canonical = Normalizer.normalize(name.strip(), Normalizer.Form.NFC);
            int length = canonical.codePointCount(0, canonical.length());
            if (length == 0 || length > MAX_NAME_CODE_POINTS ||
                canonical.codePoints().anyMatch(c -> Character.isISOControl(c) || c == '§'))
                throw new IllegalArgumentException("Supporter name must contain 1–" + MAX_NAME_CODE_POINTS + " visible characters without control or formatting codes");
            // Reassigning the parameter makes the canonical form the record's stored name.
            name = canonical;
        }
    }

    public record Catalog(List<Entry> entries) {
        public Catalog {
            // List.copyOf makes an unmodifiable copy and rejects null elements, so later edits to
            // the caller's list cannot bypass these checks.
            entries = List.copyOf(entries);
            if (entries.size() > MAX_SUPPORTERS)
                throw new IllegalArgumentException("The two supporter tiers share a limit of " + MAX_SUPPORTERS + " people");
            var ids = new HashSet<String>();
            for (var entry : entries)
                if (!ids.add(entry.id())) throw new IllegalArgumentException("Duplicate supporter id: " + entry.id());
        }

        public int pageCount(int pageSize) {
            if (pageSize < 1) throw new IllegalArgumentException("Page size must be positive");
            // Ceiling division: 25 entries with pageSize 10 gives 1 + 24 / 10 = 3.
            return entries.isEmpty() ? 0 : 1 + (entries.size() - 1) / pageSize;
        }

        public List<Entry> page(int pageIndex, int pageSize) {
            if (pageIndex < 0 || pageSize < 1) throw new IllegalArgumentException("Invalid supporter page");
            // The long product avoids int overflow for huge indexes, and clamping makes a page
            // past the end empty. For example, 25 entries at index 2 with size 10 give start 20
            // and end 25.
            int start = (int) Math.min(entries.size(), (long) pageIndex * pageSize);
            int end = (int) Math.min(entries.size(), (long) start + pageSize);
            return entries.subList(start, end);
        }
    }

    public static Catalog read(Reader input) {
        try {
            var root = JsonParser.parseReader(input).getAsJsonObject();
            var array = root.get("supporters");
            if (array == null || !array.isJsonArray())
                throw new JsonParseException("Expected a supporters array");
            var entries = new ArrayList<Entry>();
            for (var element : array.getAsJsonArray()) {
                var object = element.getAsJsonObject();
                entries.add(new Entry(string(object, "id"), string(object, "name"), Tier.byId(string(object, "tier"))));
            }
            return new Catalog(entries);
        } catch (IllegalArgumentException | IllegalStateException | NullPointerException exception) {
            throw new JsonParseException("Invalid supporter credit roster", exception);
        }
    }

    private static String string(JsonObject object, String field) {
        var value = object.get(field);
        if (value == null || !value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString())
            throw new JsonParseException("Expected supporter string: " + field);
        return value.getAsString();
    }
}
