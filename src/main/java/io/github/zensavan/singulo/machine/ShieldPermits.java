package io.github.zensavan.singulo.machine;

import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.player.PlayerInteractEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Holds players without a permit off the blocks inside a running shield: breaking and using them
 * is refused unless the shield's owner or permit lets the player through.
 */
public final class ShieldPermits {
    private ShieldPermits() {
    }

    /** Adds the break and use listeners to the game bus. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(ShieldPermits::onBreak);
        NeoForge.EVENT_BUS.addListener(ShieldPermits::onUse);
    }

    private static void onBreak(BreakBlockEvent event) {
        if (event.getLevel() instanceof Level level && ShieldTowerBlockEntity.locked(level, event.getPos(), event.getPlayer())) {
            event.setCanceled(true);
        }
    }

    private static void onUse(PlayerInteractEvent.RightClickBlock event) {
        if (ShieldTowerBlockEntity.locked(event.getLevel(), event.getPos(), event.getEntity())) {
            event.setCanceled(true);
        }
    }
}
