/*
 * Checks the supporter roster loader and its Catalog through four game tests. The bundled JSON
 * resource must parse and hold at most 100 people. Paging must return every entry exactly once and
 * in order. Unicode names and both tiers must load, and malformed or over-full rosters must be
 * refused. Bad JSON is expected to surface from SupporterCredits.read as JsonParseException, while
 * a bad entry list passed straight to the Catalog constructor must raise IllegalArgumentException.
 * Each test builds its own data, so they share no state.
 */
package io.github.zensavan.singulo.test;

import com.google.gson.JsonParseException;

import io.github.zensavan.singulo.supporter.SupporterCredits;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.neoforged.neoforge.gametest.GameTestHolder;
import net.neoforged.neoforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("singulo")
@PrefixGameTestTemplate(false)
public final class SupporterCreditsGameTests {
    private SupporterCreditsGameTests() {
    }

    @GameTest(template = "empty")
    public static void bundledRosterIsValid(GameTestHelper helper) throws Exception {
        // The resource is looked up through SupporterCredits' class, so it must sit on the mod's
        // classpath. A null stream is allowed in try-with-resources, so a missing file reaches the
        // assertion below instead of failing with a NullPointerException.
        try (InputStream stream = SupporterCredits.class.getResourceAsStream("/assets/singulo/supporters.json")) {
            helper.assertTrue(stream != null, "Bundled supporter roster is missing");
            try (InputStreamReader reader = new InputStreamReader(stream, StandardCharsets.UTF_8)) {
                SupporterCredits.Catalog roster = SupporterCredits.read(reader);
                // The cap is checked on the parsed catalog, so the file must first survive every
                // rule enforced by read.
                helper.assertTrue(roster.entries().size() <= 100,
                        "Bundled roster exceeds 100 people");
            }
        }
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void allHundredNamesSurvivePaging(GameTestHelper helper) {
        List<SupporterCredits.Entry> entries = new ArrayList<>();
        for (int i = 0; i < 100; i++) {
            // Even indices get STANDARD and odd ones RAINBOW, so both tiers are interleaved
            // through the paged list.
            entries.add(new SupporterCredits.Entry(
                    "supporter-" + i,
                    "名前 " + i,
                    i % 2 == 0 ? SupporterCredits.Tier.STANDARD : SupporterCredits.Tier.RAINBOW));
        }
        SupporterCredits.Catalog roster = new SupporterCredits.Catalog(entries);
        // Most capacities do not divide 100, so the last page is partial and catches off-by-one
        // page counts. With 9 per page, there are 11 full pages (99 entries) and a 12th holding
        // one. Capacity 1 gives 100 single-entry pages.
        for (int capacity : new int[] {1, 4, 6, 9, 12}) {
            List<SupporterCredits.Entry> displayed = new ArrayList<>();
            for (int page = 0; page < roster.pageCount(capacity); page++) {
                displayed.addAll(roster.page(page, capacity));
            }
            // List equality compares element by element in order, so one check catches omitted,
            // reordered and duplicated entries.
            helper.assertTrue(displayed.equals(entries),
                    "Names omitted, reordered or duplicated at capacity " + capacity);
            // Integer.MAX_VALUE times any capacity above 1 does not fit in an int, so a huge page
            // index must give an empty page and not wrap into real entries.
            helper.assertTrue(roster.page(Integer.MAX_VALUE, capacity).isEmpty(),
                    "Out-of-range page overflowed");
        }
        // Clearing the caller's list must leave the catalog at 100, so the Catalog constructor
        // must keep its own copy of the entries.
        entries.clear();
        helper.assertTrue(roster.entries().size() == 100,
                "Caller can mutate roster");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void unicodeNamesAndBothTiersLoad(GameTestHelper helper) {
        SupporterCredits.Catalog roster = SupporterCredits.read(new StringReader("""
                {"supporters":[
                  {"id":"one","name":"  日本語 e\\u0301  ","tier":"standard"},
                  {"id":"two","name":"%s","tier":"rainbow"}
                ]}
                """.formatted("🌈".repeat(64))));
        // The expected value has the outer spaces trimmed, and the e plus combining accent is
        // compared against the string written here.
        helper.assertTrue(roster.entries().getFirst().name().equals("日本語 é"),
                "Name normalization failed");
        // Each repeated emoji is a supplementary character taking two UTF-16 units, so length() is
        // 128 while the code-point count must stay 64.
        helper.assertTrue(roster.entries().get(1).name().codePointCount(
                        0, roster.entries().get(1).name().length()) == 64,
                "Unicode code points were counted as UTF-16 units");
        helper.assertTrue(roster.entries().get(1).tier() == SupporterCredits.Tier.RAINBOW,
                "Rainbow tier was lost");
        helper.succeed();
    }

    @GameTest(template = "empty")
    public static void invalidRostersAreRejected(GameTestHelper helper) {
        // Covers a missing supporters key, a JSON null, a top-level array, a null entry, a numeric
        // id, an unknown tier and a name containing a section-sign sequence.
        for (String invalid : List.of(
                "{}",
                "null",
                "[]",
                "{\"supporters\":[null]}",
                "{\"supporters\":[{\"id\":1,\"name\":\"name\",\"tier\":\"standard\"}]}",
                "{\"supporters\":[{\"id\":\"one\",\"name\":\"name\",\"tier\":\"gold\"}]}",
                "{\"supporters\":[{\"id\":\"one\",\"name\":\"§kname\",\"tier\":\"standard\"}]}")) {
            // Only JsonParseException counts as a rejection; any other exception escapes and fails
            // the test.
            boolean rejected = false;
            try {
                SupporterCredits.read(new StringReader(invalid));
            } catch (JsonParseException expected) {
                rejected = true;
            }
            helper.assertTrue(rejected, "Invalid roster accepted: " + invalid);
        }

        // The two entries share only their id, so uniqueness is enforced on the id alone.
        List<SupporterCredits.Entry> duplicate = List.of(
                new SupporterCredits.Entry("same", "One", SupporterCredits.Tier.STANDARD),
                new SupporterCredits.Entry("same", "Two", SupporterCredits.Tier.RAINBOW));
        rejectsCatalog(helper, duplicate);
        List<SupporterCredits.Entry> tooMany = new ArrayList<>();
        // 101 entries is one over the cap the bundled-roster test also checks.
        for (int i = 0; i < 101; i++) {
            tooMany.add(new SupporterCredits.Entry(
                    "person-" + i, "Name", SupporterCredits.Tier.STANDARD));
        }
        rejectsCatalog(helper, tooMany);
        // With no entries, pageCount must be 0 and page 0 empty, not a single blank page.
        helper.assertTrue(SupporterCredits.EMPTY.pageCount(4) == 0
                        && SupporterCredits.EMPTY.page(0, 4).isEmpty(),
                "Empty roster created a phantom supporter");
        helper.succeed();
    }

    /**
     * Expects IllegalArgumentException from the Catalog constructor; any other exception
     * propagates, and a normal return fails the assertion.
     */
    private static void rejectsCatalog(GameTestHelper helper, List<SupporterCredits.Entry> entries) {
        boolean rejected = false;
        try {
            new SupporterCredits.Catalog(entries);
        } catch (IllegalArgumentException expected) {
            rejected = true;
        }
        helper.assertTrue(rejected, "Duplicate id or over-capacity roster was accepted");
    }
}
