package io.github.zensavan.singulo.forgecompat;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.event.entity.EntityAttributeModificationEvent;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.registries.RegistryObject;

/**
 * Grants creative flight driven by an attribute.
 * <p>
 * A player tick handler on the Forge bus grants {@code mayfly} while the
 * attribute is above zero, and revokes it only when it was granted here and the
 * player is neither creative nor spectator, so it never interferes with a real
 * creative player.
 */
public final class FlightRegistry {

    private FlightRegistry() {}

    private static final net.minecraftforge.registries.DeferredRegister<Attribute> REGISTER =
            net.minecraftforge.registries.DeferredRegister.create(Registries.ATTRIBUTE, "singulo");

    /**
     * Ranges from 0 to 1 with a default of 0, so a player cannot fly until a modifier raises the
     * value. It is syncable so clients also see it.
     */
    static final RegistryObject<Attribute> CREATIVE_FLIGHT = REGISTER.register("creative_flight",
            () -> new RangedAttribute("attribute.name.singulo.creative_flight", 0.0D, 0.0D, 1.0D)
                    .setSyncable(true));

    /**
     * Persistent-data marker for flight this handler granted. Revocation only acts on players that
     * carry it.
     */
    private static final String GRANTED = "singulo_granted_flight";

    /** Registers the attribute on the mod bus and the tick handler on the Forge bus. */
    public static void register(IEventBus modBus) {
        REGISTER.register(modBus);
        modBus.addListener((EntityAttributeModificationEvent e) ->
                e.add(EntityType.PLAYER, (Holder) CREATIVE_FLIGHT.getHolder().orElseThrow()));
        // Player ticks fire on the Forge bus, not the mod bus.
        MinecraftForge.EVENT_BUS.addListener(FlightRegistry::onPlayerTick);
    }

    private static void onPlayerTick(TickEvent.PlayerTickEvent.Post event) {
        Player player = event.player;
        // Runs on the server only; onUpdateAbilities sends the change to the client.
        if (player.level().isClientSide) return;

        // Any positive value counts, for example 0.5.
        boolean wanted = player.getAttributeValue(Flight.CREATIVE_FLIGHT) > 0D;
        boolean granted = player.getPersistentData().getBoolean(GRANTED);
        Abilities abilities = player.getAbilities();

        // A player who can already fly, such as one in creative, gets no marker, so this handler
        // never revokes their flight later.
        if (wanted && !abilities.mayfly) {
            abilities.mayfly = true;
            player.getPersistentData().putBoolean(GRANTED, true);
            player.onUpdateAbilities();
        } else if (!wanted && granted) {
            // only revoke flight we granted, and only if not a real creative player
            player.getPersistentData().remove(GRANTED);
            // The marker has already been removed, so creative and spectator players keep flight
            // and are not checked again.
            if (!player.isCreative() && !player.isSpectator()) {
                abilities.mayfly = false;
                // Also ends current flight, so the player falls instead of hovering.
                abilities.flying = false;
                player.onUpdateAbilities();
            }
        }
    }
}
