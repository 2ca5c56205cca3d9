// Stand-in for Minecraft's ResourceManager; the real interface ships with the game.
package net.minecraft.server.packs.resources;

import java.util.List;

import net.minecraft.resources.Identifier;

/** The loaded packs' files, by path. */
public interface ResourceManager {
    /** Every pack's file at the path, lowest pack first. */
    List<Resource> getResourceStack(Identifier id);

    /** The top pack's file of every path under the directory that passes the filter, by path. */
    java.util.Map<Identifier, Resource> listResources(String path, java.util.function.Predicate<Identifier> filter);

    /** The top pack's file at the path; a missing file is an error. */
    default Resource getResourceOrThrow(Identifier id) throws java.io.FileNotFoundException {
        List<Resource> stack = getResourceStack(id);
        if (stack.isEmpty()) throw new java.io.FileNotFoundException(id.toString());
        return stack.get(stack.size() - 1);
    }

    /** The top pack's file at the path, opened as text. */
    default java.io.BufferedReader openAsReader(Identifier id) throws java.io.IOException {
        List<Resource> stack = getResourceStack(id);
        if (stack.isEmpty()) throw new java.io.FileNotFoundException(id.toString());
        return stack.get(stack.size() - 1).openAsReader();
    }
}
