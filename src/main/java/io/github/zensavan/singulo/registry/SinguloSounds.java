package io.github.zensavan.singulo.registry;

import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Singulo's sound events. */
public final class SinguloSounds {
    public static final DeferredRegister<SoundEvent> REGISTER =
            DeferredRegister.create(Registries.SOUND_EVENT, "singulo");

    /** The class only holds static registration constants, so it is never instantiated. */
    private SinguloSounds() {
    }
}
