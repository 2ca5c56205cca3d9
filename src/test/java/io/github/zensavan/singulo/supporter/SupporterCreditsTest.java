/*
 * Feeds SupporterCredits.read JSON from a StringReader and checks the catalog it builds. Names
 * come back trimmed, tiers map to the Tier enum, and entries are paged by a given size. The read
 * throws JsonParseException when the supporters array is missing, a tier is unknown, or an id is
 * repeated.
 */
package io.github.zensavan.singulo.supporter;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import com.google.gson.JsonParseException;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

/** The supporter roster read from its JSON file. */
class SupporterCreditsTest {
    @Test
    void readsTheRosterWithCanonicalNamesAndPages() {
        SupporterCredits.Catalog catalog = SupporterCredits.read(new StringReader("""
                {"supporters": [
                  {"id": "alice", "name": "  Alice  ", "tier": "rainbow"},
                  {"id": "bob", "name": "Bob", "tier": "standard"},
                  {"id": "carol", "name": "Carol", "tier": "standard"}
                ]}"""));
        assertEquals("Alice", catalog.entries().get(0).name());
        assertEquals(SupporterCredits.Tier.RAINBOW, catalog.entries().get(0).tier());
        // Three entries at 2 per page make 2 pages. Page 1 starts with the third entry, carol, so
        // page numbers count from 0.
        assertEquals(2, catalog.pageCount(2));
        assertEquals("carol", catalog.page(1, 2).get(0).id());
    }

    @Test
    void rejectsBadRosters() {
        assertThrows(JsonParseException.class, () -> SupporterCredits.read(new StringReader("{}")));
        assertThrows(JsonParseException.class, () -> SupporterCredits.read(new StringReader(
                "{\"supporters\": [{\"id\": \"a\", \"name\": \"A\", \"tier\": \"gold\"}]}")));
        assertThrows(JsonParseException.class, () -> SupporterCredits.read(new StringReader(
                "{\"supporters\": [{\"id\": \"a\", \"name\": \"A\", \"tier\": \"standard\"},"
                        + " {\"id\": \"a\", \"name\": \"B\", \"tier\": \"standard\"}]}")));
    }
}
