package io.github.zensavan.singulo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's entity types. */
public final class SinguloEntities {
    public static final DeferredRegister<EntityType<?>> REGISTER =
            DeferredRegister.create(Registries.ENTITY_TYPE, "singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloEntities() {
    }
}
