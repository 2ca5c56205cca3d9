// Stand-in for Minecraft's SavedDataType; the real class ships with the game.
package net.minecraft.world.level.saveddata;

import java.util.function.Function;

import com.mojang.serialization.Codec;

import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

/** Names a kind of saved data, how to make a fresh one and how to (de)serialise it. */
public record SavedDataType<T extends SavedData>(
        Identifier id,
        Function<ServerLevel, T> constructor,
        Function<ServerLevel, Codec<T>> codec) {
}
