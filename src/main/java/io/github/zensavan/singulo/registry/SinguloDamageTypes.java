package io.github.zensavan.singulo.registry;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Singulo's own damage types (data-driven, under data/singulo/damage_type), so deaths by tides and
 * jets get their own messages and tags.
 */
public final class SinguloDamageTypes {
    /** Tearing tidal force near a singularity. */
    public static final ResourceKey<DamageType> TIDAL = ResourceKey.create(Registries.DAMAGE_TYPE, Singulo.id("tidal"));
    /** The beam or jet of a jet forge. */
    public static final ResourceKey<DamageType> JET_BEAM = ResourceKey.create(Registries.DAMAGE_TYPE, Singulo.id("jet_beam"));

    private SinguloDamageTypes() {
    }

    /** Tidal damage, credited to the attacker when there is one. */
    public static DamageSource tidal(Level level, @Nullable Entity attacker) {
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(TIDAL), attacker);
    }

    /** Damage from a jet forge's beam. */
    public static DamageSource jetBeam(Level level) {
        return new DamageSource(level.registryAccess().lookupOrThrow(Registries.DAMAGE_TYPE).getOrThrow(JET_BEAM));
    }
}
