// Stand-in for NeoForge's StandaloneModelKey; the real class ships with NeoForge.
package net.neoforged.neoforge.client.model.standalone;

import java.util.function.Supplier;

/** Names a model baked on its own (not for a block or item); compared by identity. */
public final class StandaloneModelKey<T> {
    private final Supplier<String> name;

    public StandaloneModelKey(Supplier<String> name) {
        this.name = name;
    }

    public String getName() {
        return name.get();
    }

    @Override
    public String toString() {
        return "StandaloneModelKey[" + name.get() + "]";
    }
}
