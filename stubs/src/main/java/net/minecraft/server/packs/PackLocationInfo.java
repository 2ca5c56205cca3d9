// Stand-in for Minecraft's PackLocationInfo; the real record ships with the game.
package net.minecraft.server.packs;

import java.util.Optional;

import net.minecraft.network.chat.Component;
import net.minecraft.server.packs.repository.KnownPack;
import net.minecraft.server.packs.repository.PackSource;

/** Who a pack is: its id, shown title, where it came from and, for a known pack, its identity. */
public record PackLocationInfo(String id, Component title, PackSource source, Optional<KnownPack> knownPackInfo) {
}
