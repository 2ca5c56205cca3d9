package io.github.zensavan.singulo.machine;

import io.github.zensavan.singulo.data.PackBalance;
import io.github.zensavan.singulo.generated.ServerConfig;
import io.github.zensavan.singulo.registry.SinguloBlockEntities;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockState;

/** The larger anchor: it loads the server's full anchor radius and shares the owner's quota. */
public class AdvancedWorldlineAnchorBlockEntity extends WorldlineAnchorBlockEntity {
    public AdvancedWorldlineAnchorBlockEntity(BlockPos pos, BlockState state) {
        super(SinguloBlockEntities.WORLDLINE_ANCHOR_ADVANCED.get(), Kind.ADVANCED_WORLDLINE_ANCHOR, pos, state);
    }

    @Override
    protected int radius() {
        return PackBalance.value(ServerConfig.MAX_ANCHOR_CHUNK_RADIUS);
    }
}
