// Stand-in for Minecraft's SoundInstance; the real interface ships with the game.
package net.minecraft.client.resources.sounds;

import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;

/** A sound to be played: which event, where, how loud. No audio is produced here. */
public interface SoundInstance {
    /** A fresh random source for sound variation. */
    static RandomSource createUnseededRandom() {
        return RandomSource.create();
    }

    boolean isStopped();

    /** The id of the sound event played. */
    Identifier getLocation();
}
