// Stand-in for NeoForge's ICapabilityProvider; the real interface ships with NeoForge.
package net.neoforged.neoforge.capabilities;

import org.jspecify.annotations.Nullable;

/** Gives a capability of an object (block entity, item stack) for a context, or null. */
@FunctionalInterface
public interface ICapabilityProvider<O, C, T> {
    @Nullable T getCapability(O object, C context);
}
