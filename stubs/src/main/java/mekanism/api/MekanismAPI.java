// Stand-in for Mekanism's MekanismAPI; the real class ships with Mekanism's API.
package mekanism.api;

import mekanism.api.chemical.Chemical;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

/** Mekanism's registries. */
public final class MekanismAPI {
    public static final ResourceKey<Registry<Chemical>> CHEMICAL_REGISTRY_NAME =
            ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("mekanism", "chemical"));
    /** The chemicals, by id. */
    public static final Registry<Chemical> CHEMICAL_REGISTRY = new MappedRegistry<>(CHEMICAL_REGISTRY_NAME);
    /** The id of the empty chemical, which stands for "nothing". */
    public static final ResourceKey<Chemical> EMPTY_CHEMICAL_KEY =
            ResourceKey.create(CHEMICAL_REGISTRY_NAME, Identifier.fromNamespaceAndPath("mekanism", "empty"));

    private MekanismAPI() {
    }
}
