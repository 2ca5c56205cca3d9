package io.github.zensavan.singulo.forgecompat;

import net.minecraft.core.Holder;
import net.minecraft.world.entity.ai.attributes.Attribute;

/**
 * Handle for the mod's creative-flight attribute (see {@link FlightRegistry}).
 */
public final class Flight {

    private Flight() {}

    /**
     * Resolved when the class is first loaded, so orElseThrow fails if that happens before the
     * attribute is registered.
     */
    public static final Holder<Attribute> CREATIVE_FLIGHT =
            FlightRegistry.CREATIVE_FLIGHT.getHolder().orElseThrow();
}
