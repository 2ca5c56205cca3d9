package io.github.zensavan.singulo.ruin;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.jspecify.annotations.Nullable;

/**
 * Tells the ruin's own side (bosses, their security drones and the ruin's own androids) apart,
 * so that area attacks of one ruin mob spare the others and their stray hits do not count as damage.
 */
public final class RuinGuards {
    private RuinGuards() {
    }

    /** Whether the entity fights on the ruin's side. */
    public static boolean isGuard(@Nullable Entity entity) {
        return entity instanceof RuinBoss || entity instanceof SecurityDrone
                || entity instanceof io.github.zensavan.singulo.android.RuinAndroid android && !android.isGuard();
    }

    /** Whether the damage comes from the ruin's side, directly or through its projectile's owner. */
    public static boolean friendlyFire(DamageSource source) {
        if (isGuard(source.getEntity())) return true;
        return source.getDirectEntity() instanceof Projectile projectile && isGuard(projectile.getOwner());
    }
}
