// Stand-in for NeoForge's Dist; the real enum ships with NeoForge's loader.
package net.neoforged.api.distmarker;

/** The physical side: a game client or a dedicated server. */
public enum Dist {
    CLIENT, DEDICATED_SERVER;
}
