package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.generated.ServerConfig;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * Capacity upgrade tiers 1 to 3 and the energy buffer each grants, scaled by
 * the configured buffer multiplier.
 */
public final class CapacityUpgrades {
    /**
     * Indexed by tier; entry 0 fills the no-tier slot so CAPACITIES[tier] lines up.
     */
    private static final int[] CAPACITIES = {
        0, 1_000_000, 4_000_000, 40_000_000
    };

    private static Item[] items;

    private CapacityUpgrades() {}

    /**
     * Built once on first use and cached for later calls.
     */
    private static Item[] items() {
        // Lazy: item lookups must wait for registration
        Item[] items = CapacityUpgrades.items;
        if (items == null) {
            items = new Item[CAPACITIES.length];
            for (int tier = 1; tier <= 3; tier++) {
                // Index 0 stays null; only tiers 1 to 3 have items.
                items[tier] = BuiltInRegistries.ITEM.getValue(Singulo.id("capacity_upgrade_" + tier));
            }
            CapacityUpgrades.items = items;
        }
        return items;
    }

    /** The upgrade tier a stack carries, 0 when it isn't one. */
    public static int tier(ItemStack stack) {
        if (stack.isEmpty()) return 0;
        Item[] items = items();
        for (int tier = 1; tier <= 3; tier++) {
            if (stack.is(items[tier])) return tier;
        }
        return 0;
    }

    public static ItemStack item(int tier) {
        // Expects tier 1 to 3, since index 0 holds no item.
        return new ItemStack(items()[tier]);
    }

    public static int capacity(int tier) {
        return scaledCapacity(CAPACITIES[tier]);
    }

    /** A capacity under the buffer multiplier. */
    static int scaledCapacity(int base) {
        // A factor of 1.0 applies before the config loads. The cast truncates, and products above
        // Integer.MAX_VALUE cast to Integer.MAX_VALUE. Example: 4_000_000 at 1.5 gives 6_000_000.
        return (int) (base
                * (ServerConfig.SPEC.isLoaded()
                        ? ServerConfig.MACHINE_BUFFER_MULTIPLIER.get()
                        : 1.0));
    }

    /** Smallest tier whose capacity covers {@code amount}; 0 means no tier suffices. */
    public static int requiredTier(int amount) {
        // Tiers are tried in ascending order, so the first match is the smallest; an amount of 0
        // or less gives tier 1.
        for (int tier = 1; tier <= 3; tier++) if (capacity(tier) >= amount) return tier;
        return 0;
    }
}
