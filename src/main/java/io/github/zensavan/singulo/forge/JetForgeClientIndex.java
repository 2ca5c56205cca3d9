package io.github.zensavan.singulo.forge;

import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The jet forges loaded on the client, so the screen effects (flash, shake) can look at the
 * nearby forges each frame without scanning block entities. A forge adds itself on load and
 * removes itself when removed.
 */
public final class JetForgeClientIndex {
    private static final List<JetForgeBlockEntity> LOADED = new CopyOnWriteArrayList<>();

    private JetForgeClientIndex() {
    }

    public static void add(JetForgeBlockEntity forge) {
        if (!LOADED.contains(forge)) LOADED.add(forge);
    }

    public static void remove(JetForgeBlockEntity forge) {
        LOADED.remove(forge);
    }

    /** The loaded forges, read-only; safe to walk while forges load and unload. */
    public static List<JetForgeBlockEntity> loaded() {
        return Collections.unmodifiableList(LOADED);
    }
}
