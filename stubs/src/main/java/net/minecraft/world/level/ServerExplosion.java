// Stand-in for Minecraft's ServerExplosion; the real class ships with the game.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ExplosionEvent;

import org.jspecify.annotations.Nullable;

/**
 * The server's explosion: it casts rays from its centre to find the blocks it breaks and takes
 * the entities within twice its radius; NeoForge's {@code ExplosionEvent.Detonate} may shrink
 * both lists before the blocks break and the entities are hurt and pushed.
 */
public class ServerExplosion implements Explosion {
    /** Rays per cube edge: the rays start from the surface points of a 16-cube. */
    private static final int RAYS = 16;
    private static final float STEP = 0.3F;

    private final @Nullable ServerLevel level;
    private final @Nullable Entity source;
    private final Vec3 center;
    private final float radius;
    private final BlockInteraction blockInteraction;
    private final ExplosionDamageCalculator damageCalculator = new ExplosionDamageCalculator();

    public ServerExplosion(@Nullable Entity source, Vec3 center, float radius, BlockInteraction blockInteraction) {
        this(null, source, center, radius, blockInteraction);
    }

    public ServerExplosion(@Nullable ServerLevel level, @Nullable Entity source, Vec3 center, float radius,
            BlockInteraction blockInteraction) {
        this.level = level;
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

    /**
     * Finds the blocks and entities hit, lets {@code ExplosionEvent.Detonate} listeners take some
     * out, then hurts and pushes the entities and breaks the blocks (unless the explosion keeps
     * blocks). Returns the number of blocks it reached.
     */
    public int explode() {
        if (level == null) throw new IllegalStateException("an explosion without a level cannot go off");
        List<BlockPos> blocks = blockInteraction == BlockInteraction.KEEP ? new ArrayList<>() : calculateExplodedPositions();
        List<Entity> entities = new ArrayList<>(level.getEntities(source, new AABB(center, center).inflate(radius * 2.0F),
                entity -> !entity.isSpectator()));
        NeoForge.EVENT_BUS.post(new ExplosionEvent.Detonate(level, this, blocks, entities));
        hurtEntities(entities);
        if (blockInteraction != BlockInteraction.KEEP) interactWithBlocks(blocks);
        return blocks.size();
    }

    /** Casts the rays: each loses power with distance and with the resistance of the blocks it passes. */
    private List<BlockPos> calculateExplodedPositions() {
        Set<BlockPos> hit = new LinkedHashSet<>();
        for (int i = 0; i < RAYS; i++) {
            for (int j = 0; j < RAYS; j++) {
                for (int k = 0; k < RAYS; k++) {
                    if (i != 0 && i != RAYS - 1 && j != 0 && j != RAYS - 1 && k != 0 && k != RAYS - 1) continue;
                    double dx = i / (RAYS - 1.0) * 2.0 - 1.0;
                    double dy = j / (RAYS - 1.0) * 2.0 - 1.0;
                    double dz = k / (RAYS - 1.0) * 2.0 - 1.0;
                    double length = Math.sqrt(dx * dx + dy * dy + dz * dz);
                    dx = dx / length * STEP;
                    dy = dy / length * STEP;
                    dz = dz / length * STEP;
                    float power = radius * (0.7F + level.getRandom().nextFloat() * 0.6F);
                    double x = center.x;
                    double y = center.y;
                    double z = center.z;
                    for (; power > 0.0F; power -= STEP * 0.75F) {
                        BlockPos pos = BlockPos.containing(x, y, z);
                        if (level.isOutsideBuildHeight(pos)) break;
                        BlockState state = level.getBlockState(pos);
                        if (!state.isAir()) {
                            power -= (state.getExplosionResistance(level, pos, this) + STEP) * STEP;
                        }
                        if (power > 0.0F && !state.isAir() && damageCalculator.shouldBlockExplode(this, level, pos, state, power)) {
                            hit.add(pos);
                        }
                        x += dx;
                        y += dy;
                        z += dz;
                    }
                }
            }
        }
        return new ArrayList<>(hit);
    }

    /** Hurts each entity by how close it stands and pushes it away from the centre. */
    private void hurtEntities(List<Entity> entities) {
        float diameter = radius * 2.0F;
        for (Entity entity : entities) {
            double distance = Math.sqrt(entity.distanceToSqr(center)) / diameter;
            if (distance > 1.0) continue;
            Vec3 away = entity.position().add(0, entity.getEyeHeight(), 0).subtract(center);
            double length = away.length();
            double impact = 1.0 - distance;
            float damage = (float) ((impact * impact + impact) / 2.0 * 7.0 * diameter + 1.0);
            entity.hurtServer(level, level.damageSources().explosion(source, getIndirectSourceEntity()), damage);
            if (length > 1.0E-4) entity.push(away.scale(impact / length));
        }
    }

    /** Each block reached takes the hit its block decides; what breaks drops where it stood. */
    private void interactWithBlocks(List<BlockPos> blocks) {
        List<ItemStack> dropped = new ArrayList<>();
        List<BlockPos> at = new ArrayList<>();
        for (BlockPos pos : blocks) {
            BlockState state = level.getBlockState(pos);
            if (state.isAir()) continue;
            state.onExplosionHit(level, pos, this, (stack, where) -> {
                dropped.add(stack);
                at.add(where);
            });
        }
        for (int i = 0; i < dropped.size(); i++) Block.popResource(level, at.get(i), dropped.get(i));
    }
}
