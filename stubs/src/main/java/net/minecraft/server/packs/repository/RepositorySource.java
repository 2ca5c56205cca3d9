// Stand-in for Minecraft's RepositorySource; the real interface ships with the game.
package net.minecraft.server.packs.repository;

import java.util.function.Consumer;

/** Finds packs and hands each to the consumer. */
@FunctionalInterface
public interface RepositorySource {
    void loadPacks(Consumer<Pack> consumer);
}
