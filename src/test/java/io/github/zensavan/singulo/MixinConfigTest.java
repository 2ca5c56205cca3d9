/*
 * Checks that the mixin JSON config and the compiled mixin classes agree. The test reads the
 * config from the classpath and collects every name listed under both sides. It then scans each
 * classpath root of the plug-in's package for top-level class files whose bytes contain the @Mixin
 * descriptor, and compares the two sets. It also checks that the config points at that package and
 * plug-in, and that the mod descriptor names the config file.
 */
package io.github.zensavan.singulo;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Stream;

import io.github.zensavan.singulo.mixin.RayleighMixinPlugin;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixin;

/** Outside the mixin package, whose classes the mixin class loader, like the game's, does not load as plain classes. */
class MixinConfigTest {
    /** How a class file names the {@code @Mixin} annotation it carries. */
    private static final String MIXIN_MARK = "L" + Mixin.class.getName().replace('.', '/') + ";";

    /**
     * Loads a classpath resource whole as UTF-8 text. If the resource is absent,
     * getResourceAsStream returns null, and the test then stops with a NullPointerException rather
     * than an assertion message.
     */
    private static String read(String resource) throws IOException {
        try (InputStream in = MixinConfigTest.class.getClassLoader().getResourceAsStream(resource)) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** The config lists every compiled mixin once, each under its side, with the plug-in; mods.toml names it. */
    @Test
    void configListsEveryMixinOfThePackage() throws IOException, URISyntaxException {
        JsonObject config = JsonParser.parseString(read("singulo.mixins.json")).getAsJsonObject();
        assertEquals(RayleighMixinPlugin.class.getPackageName(), config.get("package").getAsString());
        assertEquals(RayleighMixinPlugin.class.getName(), config.get("plugin").getAsString());
        List<String> listed = new ArrayList<>();
        // Both arrays must exist in the config. Names from "mixins" and "client" go into one list,
        // so a name listed under both sides appears twice.
        for (String side : List.of("mixins", "client")) {
            for (JsonElement name : config.getAsJsonArray(side)) listed.add(name.getAsString());
        }

        Set<String> compiled = new TreeSet<>();
        String dir = RayleighMixinPlugin.class.getPackageName().replace('.', '/');
        // getResources returns every root that holds the package directory, such as separate main
        // and test output folders. Path.of(root.toURI()) expects each root to be a directory on
        // the default file system.
        for (URL root : Collections.list(getClass().getClassLoader().getResources(dir))) {
            try (Stream<Path> files = Files.list(Path.of(root.toURI()))) {
                // File names containing "$" belong to nested or anonymous classes, so only
                // top-level mixin names are compared.
                for (Path file : files.filter(f -> f.toString().endsWith(".class") && !f.getFileName().toString().contains("$")).toList()) {
                    // ISO-8859-1 maps each byte to exactly one char, so the ASCII descriptor can
                    // be found in raw class bytes without decoding errors.
                    if (new String(Files.readAllBytes(file), StandardCharsets.ISO_8859_1).contains(MIXIN_MARK)) {
                        compiled.add(file.getFileName().toString().replace(".class", ""));
                    }
                }
            }
        }
        // Set equality catches missing or stray names. The size check next catches duplicates,
        // which the TreeSet folds away: listing "A" under both sides gives a list of 2 but a set
        // of 1.
        assertEquals(compiled, new TreeSet<>(listed));
        assertEquals(listed.size(), compiled.size());
        // Only checks that the quoted file name appears anywhere in the text.
        assertTrue(read("META-INF/neoforge.mods.toml").contains("\"singulo.mixins.json\""));
    }
}
