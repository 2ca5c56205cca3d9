// Stand-in for Minecraft's PreparableReloadListener; the real interface ships with the game.
package net.minecraft.server.packs.resources;

/** Something that (re)loads from the resources when packs are reloaded. */
public interface PreparableReloadListener {
    /** Reloads from the resources (the stand-in runs it at once, on the calling thread). */
    void reload(ResourceManager resources);
}
