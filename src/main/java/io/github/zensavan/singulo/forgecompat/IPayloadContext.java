package io.github.zensavan.singulo.forgecompat;

import net.minecraft.world.entity.player.Player;

/**
 * Context passed to payload handlers: the player involved and a way to run
 * work on the main thread.
 */
public interface IPayloadContext {
    Player player();

    /**
     * Work that touches the world should go through here.
     */
    void enqueueWork(Runnable task);
}
