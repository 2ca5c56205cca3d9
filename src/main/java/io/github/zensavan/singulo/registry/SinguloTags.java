package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;

/** Singulo's tags. */
public final class SinguloTags {
    /** Entity types that anomaly gravity fields leave alone. */
    public static final TagKey<EntityType<?>> GRAVITY_IMMUNE = TagKey.create(Registries.ENTITY_TYPE, Singulo.id("gravity_immune"));

    /** The class only holds constants, so it is never instantiated. */
    private SinguloTags() {
    }
}
