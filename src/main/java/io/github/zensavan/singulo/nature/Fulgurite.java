package io.github.zensavan.singulo.nature;

import net.minecraft.core.BlockPos;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;

/**
 * Fulgurites: lightning that strikes sand fuses it into glass, down the column of sand below the
 * strike.
 */
public final class Fulgurite {
    /** The most blocks of sand one strike fuses. */
    static final int DEPTH = 3;

    private Fulgurite() {
    }

    /** Game-bus listener: a bolt that newly strikes in a server level fuses the sand it hits. */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        Level level = event.getLevel();
        // A bolt read back from a saved chunk has struck already.
        if (!(event.getEntity() instanceof LightningBolt bolt) || level.isClientSide() || event.loadedFromDisk()) {
            return;
        }
        BlockPos pos = bolt.blockPosition().below();
        for (int i = 0; i < DEPTH && level.getBlockState(pos).is(BlockTags.SAND); i++) {
            level.setBlockAndUpdate(pos, Blocks.GLASS.defaultBlockState());
            pos = pos.below();
        }
    }
}
