// Stand-in for Minecraft's Explosion; the real interface ships with the game.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** One explosion: where it is, how big, and what it does to blocks. */
public interface Explosion {
    Vec3 center();

    float radius();

    BlockInteraction getBlockInteraction();

    @Nullable Entity getDirectSourceEntity();

    /** The entity behind the explosion (the one who lit or shot it). */
    net.minecraft.world.entity.@Nullable LivingEntity getIndirectSourceEntity();

    /** What an explosion does to the blocks it reaches. */
    enum BlockInteraction {
        KEEP,
        DESTROY,
        DESTROY_WITH_DECAY,
        TRIGGER_BLOCK
    }
}
