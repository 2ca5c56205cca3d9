package io.github.zensavan.singulo.reactor;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

/** Which entities a black hole pulls in and swallows. */
public final class EventHorizonTargets {
    private EventHorizonTargets() {
    }

    /**
     * Everything alive and in the world, except spectators, creative players and the blocks
     * already spiralling in for show.
     */
    public static boolean affected(Entity entity) {
        return entity.isAlive() && !entity.isSpectator()
                && !(entity instanceof Player player && player.isCreative())
                && !(entity instanceof InfallingBlock);
    }
}
