// Stand-in for Minecraft's ResourceManager; the real interface ships with the game.
package net.minecraft.server.packs.resources;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The loaded packs' files, by path. */
public interface ResourceManager {
    /** Every pack's file at the path, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);
}
