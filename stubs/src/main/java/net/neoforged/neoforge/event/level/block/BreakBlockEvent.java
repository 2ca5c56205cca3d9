// Stand-in for NeoForge's BreakBlockEvent; the real class ships with NeoForge.
package net.neoforged.neoforge.event.level.block;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.LevelAccessor;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.bus.api.ICancellableEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import org.jspecify.annotations.Nullable;

/** Fired before a block is broken; cancelling keeps the block. */
public class BreakBlockEvent extends BlockEvent implements ICancellableEvent {
    private final @Nullable Player player;

    public BreakBlockEvent(LevelAccessor level, BlockPos pos, BlockState state, @Nullable Player player) {
        super(level, pos, state);
        this.player = player;
    }

    /** The breaker, or null for a break with no player. */
    public @Nullable Player getPlayer() {
        return player;
    }
}
