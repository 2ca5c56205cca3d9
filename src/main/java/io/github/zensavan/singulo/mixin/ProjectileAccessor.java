/*
 * Exposes Projectile's non-public canHitEntity through an invoker, so other code can ask whether a
 * projectile may hit an entity.
 */
package io.github.zensavan.singulo.mixin;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.projectile.Projectile;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

@Mixin(Projectile.class)
public interface ProjectileAccessor {
    @Invoker("canHitEntity")
    boolean singulo$canHitEntity(Entity target);
}
