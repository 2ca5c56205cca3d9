// Stand-in for NeoForge's ItemCapability; the real class ships with NeoForge.
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** A capability of item stacks, with the providers registered for each item. */
public final class ItemCapability<T, C> extends BaseCapability<T, C> {
    private static final Map<Identifier, ItemCapability<?, ?>> BY_NAME = new ConcurrentHashMap<>();

    private final Map<Item, List<ICapabilityProvider<ItemStack, C, T>>> providers = new IdentityHashMap<>();

    private ItemCapability(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        super(name, typeClass, contextClass);
    }

    @SuppressWarnings("unchecked")
    public static <T, C> ItemCapability<T, C> create(Identifier name, Class<T> typeClass, Class<C> contextClass) {
        // A name created before gives back its existing capability here without checking the type
        // and context classes, unlike NeoForge, which throws when they differ from the first
        // creation.
        return (ItemCapability<T, C>) BY_NAME.computeIfAbsent(name, n -> new ItemCapability<>(n, typeClass, contextClass));
    }

    public static <T> ItemCapability<T, @Nullable Void> createVoid(Identifier name, Class<T> typeClass) {
        return create(name, typeClass, Void.class);
    }

    synchronized void addProvider(ICapabilityProvider<ItemStack, C, T> provider, Item item) {
        providers.computeIfAbsent(item, i -> new ArrayList<>()).add(provider);
    }

    /** Asks the providers registered for the stack's item. */
    public @Nullable T getCapability(ItemStack stack, C context) {
        if (stack.isEmpty()) {
            return null;
        }
        List<ICapabilityProvider<ItemStack, C, T>> list;
        synchronized (this) {
            list = List.copyOf(providers.getOrDefault(stack.getItem(), List.of()));
        }
        for (ICapabilityProvider<ItemStack, C, T> provider : list) {
            T found = provider.getCapability(stack, context);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
