// Stand-in for NeoForge's CommonHooks; the real class ships with NeoForge.
package net.neoforged.neoforge.common;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/** NeoForge's hooks into the game: they post the game-bus events and return what listeners decided. */
public final class CommonHooks {
    private CommonHooks() {
    }

    /**
     * Posts the break event for a player about to break a block. A spectator may break nothing,
     * so the event arrives already cancelled for one.
     */
    public static BreakBlockEvent fireBlockBreak(Level level, GameType gameType, ServerPlayer player, BlockPos pos,
            BlockState state) {
        BreakBlockEvent event = new BreakBlockEvent(level, pos, state, player);
        if (gameType == GameType.SPECTATOR) {
            event.setCanceled(true);
        }
        return NeoForge.EVENT_BUS.post(event);
    }
}
