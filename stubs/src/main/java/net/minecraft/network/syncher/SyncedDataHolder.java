// Stand-in for Minecraft's SyncedDataHolder (an owner of synced entity data, i.e. an entity); the real class ships with the game.
package net.minecraft.network.syncher;

import java.util.List;

public interface SyncedDataHolder {
    void onSyncedDataUpdated(EntityDataAccessor<?> accessor);

    void onSyncedDataUpdated(List<SynchedEntityData.DataValue<?>> values);
}
