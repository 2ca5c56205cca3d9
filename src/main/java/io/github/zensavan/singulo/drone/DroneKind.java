/*
 * Defines three drone variants, each tied to a memory item path, a speed multiplier and a sound
 * key. It maps between variants and item stacks, saved ordinals and random loot rolls.
 */
package io.github.zensavan.singulo.drone;

import io.github.zensavan.singulo.Singulo;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public enum DroneKind {
    ROTOR("drone_memory", 1.0, "drone.rotor"),
    JET("drone_memory_jet", 1.6, "drone.jet"),
    GRAVITY("drone_memory_gravity", 1.25, "drone.hover");

    public final String memoryId;
    public final double speed;
    public final String sound;

    DroneKind(String memoryId, double speed, String sound) {
        this.memoryId = memoryId;
        this.speed = speed;
        this.sound = sound;
    }

    public static DroneKind byId(int id) {
        var v = values();
        // floorMod wraps any saved number into range, so 4 gives JET and -1 gives GRAVITY instead
        // of throwing.
        return v[Math.floorMod(id, v.length)];
    }

    /** The kind behind a memory item, or null for anything else. */
    public static @Nullable DroneKind ofMemory(ItemStack stack) {
        if (stack.isEmpty()) return null;
        Identifier item = BuiltInRegistries.ITEM.getKey(stack.getItem());
        for (var k : values()) if (item.equals(Singulo.id(k.memoryId))) return k;
        return null;
    }

    // Chance of a drone memory roll at the given tier.
    public static float memoryChance(int tier) {
        return tier >= 3 ? 0.25f : tier == 2 ? 0.35f : 0.4f;
    }

    public static DroneKind rollMemory(int tier, RandomSource random) {
        var r = random.nextFloat();
        // At tier 3 or above, r below 0.2 gives GRAVITY, 0.2 up to 0.6 gives JET, and the rest
        // gives ROTOR, for odds of 20/40/40.
        if (tier >= 3) return r < 0.2f ? GRAVITY : r < 0.6f ? JET : ROTOR;
        // Tier 2 yields JET 35% of the time, and tiers below 2 always yield ROTOR.
        if (tier == 2 && r < 0.35f) return JET;
        return ROTOR;
    }
}
