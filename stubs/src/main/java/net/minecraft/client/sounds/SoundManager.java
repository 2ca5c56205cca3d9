// Stand-in for Minecraft's SoundManager; the real class ships with the game.
package net.minecraft.client.sounds;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.resources.sounds.AbstractTickableSoundInstance;
import net.minecraft.client.resources.sounds.SoundInstance;

/**
 * Keeps the sounds started, and ticks the tickable ones until they stop. No audio is produced:
 * each sound started prints {@code client sound: <id>}, the only way to hear it here.
 */
public class SoundManager {
    private final List<SoundInstance> playing = new ArrayList<>();

    public void play(SoundInstance sound) {
        System.out.println("client sound: " + sound.getLocation());
        playing.add(sound);
    }

    public boolean isActive(SoundInstance sound) {
        return playing.contains(sound) && !sound.isStopped();
    }

    /** Ticks the tickable sounds and drops the stopped ones (and the one-shots after a tick). */
    public void tick() {
        for (SoundInstance sound : List.copyOf(playing)) {
            if (sound instanceof AbstractTickableSoundInstance tickable && !tickable.isStopped()) {
                tickable.tick();
            } else {
                playing.remove(sound);
            }
        }
        playing.removeIf(SoundInstance::isStopped);
    }
}
