/*
 * Defines one chunk ticket type for drone traffic through wormholes and registers it as
 * singulo:wormhole_drone, so DroneWormhole.wake can place it on mouth chunks.
 */
package io.github.zensavan.singulo.drone;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.TicketType;
import net.neoforged.bus.api.SubscribeEvent;
import net.neoforged.fml.common.EventBusSubscriber;
import net.neoforged.neoforge.registries.RegisterEvent;

/**
 * ワームホール経由のドローン用チケット種別をレジストリに登録する。
 */
@EventBusSubscriber(modid = "singulo")
public final class DroneTickets {
    private DroneTickets() {}

    public static final TicketType WORMHOLE_DRONE = new TicketType(300L, 14);

    @SubscribeEvent
    public static void register(RegisterEvent event) {
        // RegisterEvent fires once per registry, and event.register runs the lambda only for the
        // ticket type registry.
        event.register(Registries.TICKET_TYPE, helper ->
                helper.register(Identifier.fromNamespaceAndPath("singulo", "wormhole_drone"), WORMHOLE_DRONE));
    }
}
