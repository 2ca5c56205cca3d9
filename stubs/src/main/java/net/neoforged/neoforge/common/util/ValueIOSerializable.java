// Stand-in for NeoForge's ValueIOSerializable; the real interface ships with NeoForge.
package net.neoforged.neoforge.common.util;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/** An object that saves itself to and loads itself from the game's value I/O. */
public interface ValueIOSerializable {
    void serialize(ValueOutput output);

    void deserialize(ValueInput input);
}
