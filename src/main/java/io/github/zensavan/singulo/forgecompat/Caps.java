/*
 * Looks up block and item capabilities through Forge and attaches Provider instances that serve
 * the entries registered by SinguloCapabilities. The registration event is built lazily on the
 * first attach. attachBlockEntity and attachItem wrap the entries for a block entity type or item
 * in a Provider. Block providers are also indexed in PROVIDERS so that override can answer for
 * them directly. Providers cache one LazyOptional per entry and side, and invalidate it when the
 * handler changes or disappears, or when the owner's capabilities are invalidated.
 */
package io.github.zensavan.singulo.forgecompat;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.registry.SinguloCapabilities;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.BucketItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraftforge.common.capabilities.Capability;
import net.minecraftforge.common.capabilities.ICapabilityProvider;
import net.minecraftforge.common.util.LazyOptional;
import net.minecraftforge.event.AttachCapabilitiesEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fluids.capability.wrappers.FluidBucketWrapper;
import net.minecraftforge.fml.common.Mod;

import org.jetbrains.annotations.NotNull;

/**
 * Capability lookups and the providers attached to block entities and item stacks.
 */
@Mod.EventBusSubscriber(modid = "singulo", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class Caps {
    private Caps() {}

    private static RegisterCapabilitiesEvent registered;

    /**
     * Values are weak references because each Provider holds its block entity strongly, and a
     * strong value would keep the WeakHashMap key reachable forever.
     */
    private static final Map<BlockEntity, WeakReference<Provider<BlockEntity>>> PROVIDERS = new WeakHashMap<>();

    /**
     * Synchronized so that concurrent first attaches build and fill the registration event only
     * once.
     */
    private static synchronized RegisterCapabilitiesEvent registered() {
        if (registered == null) {
            var event = new RegisterCapabilitiesEvent();
            SinguloCapabilities.register(event);
            registered = event;
        }
        return registered;
    }

    @Nullable
    public static <T, C> T find(Level level, BlockCapability<T, C> cap, BlockPos pos, @Nullable C context) {
        var be = level.getBlockEntity(pos);
        if (be == null) return null;
        // The context is cast to Direction, the context type of every block capability in
        // Capabilities.
        return be.getCapability(cap.forge(), (Direction) context).resolve().orElse(null);
    }

    @Nullable
    public static <T, C> T find(ItemStack stack, ItemCapability<T, C> cap) {
        return stack.isEmpty() ? null : stack.getCapability(cap.forge()).resolve().orElse(null);
    }

    @Nullable
    public static <T> LazyOptional<T> override(BlockEntity be, Capability<T> cap, @Nullable Direction side) {
        Provider<BlockEntity> provider;
        synchronized (PROVIDERS) {
            var reference = PROVIDERS.get(be);
            provider = reference == null ? null : reference.get();
        }
        // Returns null rather than an empty optional when no provider is indexed for the block
        // entity, or when none of its entries covers cap.
        return provider != null && provider.handles(cap) ? provider.getCapability(cap, side) : null;
    }

    public static void invalidate(Level level, BlockPos pos) {
        var be = level.getBlockEntity(pos);
        if (be != null) {
            // invalidateCaps runs the listeners added in attach, which invalidates every issued
            // optional. reviveCaps then lets later lookups issue fresh ones.
            be.invalidateCaps();
            be.reviveCaps();
        }
    }

    @SubscribeEvent
    public static void attachBlockEntity(AttachCapabilitiesEvent<BlockEntity> event) {
        var be = event.getObject();
        var entries = registered().blocks.get(be.getType());
        if (entries != null) {
            var provider = attach(event, be, entries);
            synchronized (PROVIDERS) {
                PROVIDERS.put(be, new WeakReference<>(provider));
            }
        }
    }

    @SubscribeEvent
    public static void attachItem(AttachCapabilitiesEvent<ItemStack> event) {
        var stack = event.getObject();
        // Buckets, milk included, get a Forge fluid wrapper before any registered item entries are
        // attached.
        if (stack.getItem() instanceof BucketItem || stack.getItem() == Items.MILK_BUCKET) {
            event.addCapability(Singulo.id("bucket"), new FluidBucketWrapper(stack));
        }
        var entries = registered().items.get(stack.getItem());
        if (entries != null) {
            attach(event, stack, entries);
        }
    }

    private static <O> Provider<O> attach(AttachCapabilitiesEvent<?> event, O owner,
            List<RegisterCapabilitiesEvent.Entry<O>> entries) {
        var provider = new Provider<>(owner, entries);
        event.addCapability(Singulo.id("capabilities"), provider);
        event.addListener(provider::invalidate);
        return provider;
    }

    private static final class Provider<O> implements ICapabilityProvider {
        private final O owner;
        private final List<RegisterCapabilitiesEvent.Entry<O>> entries;
        private record Issued(Object value, LazyOptional<?> optional) {}
        /**
         * Last issued optional per slot, keyed by entry index times 7 plus the side's ordinal, or
         * 6 for no side.
         */
        private final Map<Integer, Issued> issued = new HashMap<>();

        Provider(O owner, List<RegisterCapabilitiesEvent.Entry<O>> entries) {
            this.owner = owner;
            this.entries = entries;
        }

        @Override
        @NotNull
        @SuppressWarnings("unchecked")
        public <T> LazyOptional<T> getCapability(@NotNull Capability<T> cap, @Nullable Direction side) {
            for (int i = 0; i < entries.size(); i++) {
                var entry = entries.get(i);
                if (entry.forgeCap() == cap) {
                    // Seven slots per entry keep keys distinct. Entry 2 with EAST (ordinal 5)
                    // gives 19, entry 2 with no side gives 20, and entry 3 with DOWN gives 21.
                    int key = i * 7 + (side == null ? 6 : side.ordinal());
                    var value = entry.provider().getCapability(owner, side);
                    if (value != null) {
                        synchronized (issued) {
                            var last = issued.get(key);
                            // The same handler object with a still-valid optional is handed back
                            // unchanged, so holders of that optional keep a working reference.
                            if (last != null && last.value() == value && last.optional().isPresent())
                                return (LazyOptional<T>) last.optional();
                            // A different handler takes the slot, and the old optional is
                            // invalidated so that its holders drop the stale handler.
                            if (last != null) last.optional().invalidate();
                            var result = LazyOptional.of(() -> value);
                            issued.put(key, new Issued(value, result));
                            return (LazyOptional<T>) result;
                        }
                    }

                    // A null handler clears the slot and invalidates what was issued. The loop
                    // then tries later entries for the same capability.
                    synchronized (issued) {
                        var last = issued.remove(key);
                        if (last != null) last.optional().invalidate();
                    }
                }
            }
            return LazyOptional.empty();
        }

        boolean handles(Capability<?> cap) {
            for (var entry : entries) if (entry.forgeCap() == cap) return true;
            return false;
        }

        void invalidate() {
            synchronized (issued) {
                issued.values().forEach(last -> last.optional().invalidate());
                issued.clear();
            }
        }
    }
}
