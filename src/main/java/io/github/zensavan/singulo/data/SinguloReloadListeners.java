/*
 * Registers three server reload listeners (mass values, thermal data and mass synthesis), each
 * under its own id from Singulo.id.
 */
package io.github.zensavan.singulo.data;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.genesis.MassSynthesis;

import net.neoforged.neoforge.event.AddServerReloadListenersEvent;

public final class SinguloReloadListeners {
    private SinguloReloadListeners() {}

    /**
     * Called with the server's reload-listener event.
     */
    public static void register(AddServerReloadListenersEvent event) {
        event.addListener(Singulo.id("mass_values"), MassValues.INSTANCE);
        event.addListener(Singulo.id("thermal"), ThermalData.INSTANCE);
        event.addListener(Singulo.id("mass_synthesis"), MassSynthesis.INSTANCE);
    }
}
