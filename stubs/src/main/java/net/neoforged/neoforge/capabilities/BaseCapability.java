// Stand-in for NeoForge's BaseCapability; the real class ships with NeoForge.
package net.neoforged.neoforge.capabilities;

import net.minecraft.resources.Identifier;

/** A named capability: the type it gives and the type of context it takes. */
public abstract class BaseCapability<T, C> {
    private final Identifier name;
    private final Class<T> typeClass;
    private final Class<C> contextClass;

    protected BaseCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        this.name = name;
        this.typeClass = typeClass;
        this.contextClass = contextClass;
    }

    public final Identifier name() {
        return name;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[" + name + "]";
    }
}
