// Stand-in for NeoForge's ModelProperty; the real class ships with NeoForge.
package net.neoforged.neoforge.model.data;

/** A key into {@link ModelData}; compared by identity. */
public class ModelProperty<T> {
    public ModelProperty() {
    }
}
