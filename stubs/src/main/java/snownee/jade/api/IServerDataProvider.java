// Stand-in for Jade's IServerDataProvider; the real interface ships with Jade.
package snownee.jade.api;

import net.minecraft.nbt.CompoundTag;

/** Writes server-side data that the client tooltip reads. */
public interface IServerDataProvider<T extends Accessor> extends IJadeProvider {
    void appendServerData(CompoundTag data, T accessor);

    default boolean shouldRequestData(T accessor) {
        return true;
    }
}
