// Stand-in for Sodium's LightMode; the real enum ships with Sodium.
package net.caffeinemc.mods.sodium.client.model.light;

public enum LightMode {
    SMOOTH, FLAT
}
