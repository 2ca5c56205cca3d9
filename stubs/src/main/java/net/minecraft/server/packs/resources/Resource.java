// Stand-in for Minecraft's Resource; the real class ships with the game.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;

/** One pack's file: where it came from and how to open it. */
public class Resource {
    private final String sourcePackId;
    private final IoSupplier opener;

    public Resource(String sourcePackId, IoSupplier opener) {
        this.sourcePackId = sourcePackId;
        this.opener = opener;
    }

    public String sourcePackId() {
        return sourcePackId;
    }

    public InputStream open() throws IOException {
        return opener.get();
    }

    public BufferedReader openAsReader() throws IOException {
        return new BufferedReader(new InputStreamReader(open(), StandardCharsets.UTF_8));
    }

    /** Opens the file's bytes. */
    @FunctionalInterface
    public interface IoSupplier {
        InputStream get() throws IOException;
    }
}
