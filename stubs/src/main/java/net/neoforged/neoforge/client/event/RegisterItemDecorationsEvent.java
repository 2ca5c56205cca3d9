// Stand-in for NeoForge's RegisterItemDecorationsEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.world.item.Item;
import net.minecraft.world.level.ItemLike;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.IItemDecorator;

/** Registers decorators drawn over items of a kind in GUI slots. */
public class RegisterItemDecorationsEvent extends Event implements IModBusEvent {
    private final Map<Item, List<IItemDecorator>> decorators = new HashMap<>();
    /** The decorators the client registered, as NeoForge keeps them for every GUI item draw. */
    private static Map<Item, List<IItemDecorator>> registered = Map.of();

    public RegisterItemDecorationsEvent() {
        registered = decorators;
    }

    /** The decorators registered for an item, in registration order. */
    public static List<IItemDecorator> registered(Item item) {
        return registered.getOrDefault(item, List.of());
    }

    public void register(ItemLike item, IItemDecorator decorator) {
        decorators.computeIfAbsent(item.asItem(), key -> new ArrayList<>()).add(decorator);
    }

    /** The decorators of an item, in registration order. */
    public List<IItemDecorator> decorators(Item item) {
        return decorators.getOrDefault(item, List.of());
    }
}
