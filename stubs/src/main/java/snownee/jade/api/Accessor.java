// Stand-in for Jade's Accessor; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.world.level.Level;

/** What is being looked at, with the data the server sent for it. */
public interface Accessor {
    Level getLevel();

    CompoundTag getServerData();
}
