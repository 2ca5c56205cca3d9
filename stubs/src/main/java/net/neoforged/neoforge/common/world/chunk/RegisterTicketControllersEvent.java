// Stand-in for NeoForge's RegisterTicketControllersEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.common.world.chunk;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;

/** Mod-bus event: registers the ticket controllers mods force chunks with. */
public class RegisterTicketControllersEvent extends Event implements IModBusEvent {
    private final Map<Identifier, TicketController> controllers = new LinkedHashMap<>();

    public void register(TicketController controller) {
        if (controllers.putIfAbsent(controller.id(), controller) != null) {
            throw new IllegalArgumentException("Duplicate ticket controller " + controller.id());
        }
        controller.markRegistered();
    }
}
