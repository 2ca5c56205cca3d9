// Stand-in for NeoForge's FluidInstance; the real type ships with NeoForge.
package net.neoforged.neoforge.fluids;

import com.mojang.serialization.Codec;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.material.Fluid;

/** Shared codecs for fluids. */
public final class FluidInstance {
    /** A fluid holder by its registry id. */
    public static final Codec<Holder<Fluid>> FLUID_HOLDER_CODEC = BuiltInRegistries.FLUID.holderByNameCodec();

    private FluidInstance() {
    }
}
