// Stand-in for Minecraft's ServerExplosion; the real class ships with the game.
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** The server's explosion: it casts rays from its centre to find the blocks it breaks. */
public class ServerExplosion implements Explosion {
    private final @Nullable Entity source;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;

    public ServerExplosion(@Nullable Entity source, Vec3 center, float radius, BlockInteraction blockInteraction) {
        this.source = source;
        this.center = center;
        this.radius = radius;
        this.blockInteraction = blockInteraction;
    }

    @Override
    public Vec3 center() {
        return center;
    }

    @Override
    public float radius() {
        return radius;
    }

    @Override
    public BlockInteraction getBlockInteraction() {
        return blockInteraction;
    }

    @Override
    public @Nullable Entity getDirectSourceEntity() {
        return source;
    }

    @Override
    public @Nullable LivingEntity getIndirectSourceEntity() {
        return source instanceof LivingEntity living ? living : null;
    }
}
