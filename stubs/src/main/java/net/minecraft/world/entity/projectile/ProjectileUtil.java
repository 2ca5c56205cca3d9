// Stand-in for Minecraft's ProjectileUtil; the real class ships with the game.
package net.minecraft.world.entity.projectile;

import java.util.function.Predicate;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/** Helpers for projectile flight. */
public final class ProjectileUtil {
    private ProjectileUtil() {
    }

    /**
     * The nearest entity in {@code box} (other than the projectile) whose box, grown by 0.3, the
     * segment {@code from}–{@code to} crosses and that the filter accepts; null when none.
     */
    public static @Nullable EntityHitResult getEntityHitResult(Level level, Entity projectile, Vec3 from, Vec3 to,
            AABB box, Predicate<Entity> filter) {
        double best = Double.MAX_VALUE;
        Entity found = null;
        Vec3 foundAt = null;
        for (Entity entity : level.getEntities(projectile, box, filter)) {
            AABB grown = entity.getBoundingBox().inflate(0.3);
            var clip = grown.clip(from, to);
            if (clip.isEmpty()) {
                if (grown.contains(from)) {
                    best = 0.0;
                    found = entity;
                    foundAt = from;
                }
                continue;
            }
            double distance = from.distanceToSqr(clip.get());
            if (distance < best) {
                best = distance;
                found = entity;
                foundAt = clip.get();
            }
        }
        return found == null ? null : new EntityHitResult(found, foundAt);
    }
}
