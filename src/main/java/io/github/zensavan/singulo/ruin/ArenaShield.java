package io.github.zensavan.singulo.ruin;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.event.entity.EntityTeleportEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Active arena spheres, keyed by caster. While a sphere is up:
 * <ul>
 *   <li>its floor plate cannot be broken by non-creative players;</li>
 *   <li>explosions leave its floor plate intact;</li>
 *   <li>teleports that would cross its shell are cancelled, except
 *       teleport and spreadplayers commands.</li>
 * </ul>
 */
public final class ArenaShield {

    /**
     * The floor plate is a disc of floorRadius at floorY. It is independent of the sphere radius.
     */
    public record Sphere(ResourceKey<Level> dimension, Vec3 center, double radius,
            int floorY, double floorRadius) {
        public boolean inside(Vec3 point) {
            // Strict: a point exactly on the shell counts as outside.
            return point.distanceToSqr(center) < radius * radius;
        }

        /** On the shielded floor plate (inside its radius, at its level). */
        public boolean floor(BlockPos pos) {
            // Measured from the block centre, horizontally only.
            double dx = pos.getX() + 0.5D - center.x;
            double dz = pos.getZ() + 0.5D - center.z;
            return pos.getY() == floorY && dx * dx + dz * dz <= floorRadius * floorRadius;
        }
    }

    /**
     * At most one sphere per caster.
     */
    private static final java.util.Map<UUID, Sphere> ACTIVE = new ConcurrentHashMap<>();

    private ArenaShield() {
    }

    /** Drops the spheres in the given level's dimension. */
    public static void forgetLevel(Level level) {
        // ResourceKey instances are interned, so == matches equal dimensions.
        ACTIVE.values().removeIf(s -> s.dimension() == level.dimension());
    }

    public static void raise(UUID caster, Level level, Vec3 center, double radius,
            int floorY, double floorRadius) {
        // Raising again replaces the caster's previous sphere.
        ACTIVE.put(caster, new Sphere(level.dimension(), center, radius, floorY, floorRadius));
    }

    public static void lower(UUID caster) {
        ACTIVE.remove(caster);
    }

    public static boolean active(UUID caster) {
        return ACTIVE.containsKey(caster);
    }

    /** Non-players and creative/spectator players are not restricted. */
    public static boolean exempt(Entity entity) {
        // Only used for teleports. Floor protection applies to non-players too.
        return !(entity instanceof Player player) || player.isCreative() || player.isSpectator();
    }

    /** Whether moving on this segment would cross any shell. */
    public static boolean crosses(Level level, Vec3 from, Vec3 to) {
        for (Sphere s : ACTIVE.values()) {
            // Only the endpoints are tested: a jump from outside to outside, or from inside to
            // inside, always passes.
            if (s.dimension() == level.dimension() && s.inside(from) != s.inside(to)) {
                return true;
            }
        }
        return false;
    }

    /** Whether this block is on a shielded floor plate. */
    public static boolean protectedFloor(Level level, BlockPos pos) {
        for (Sphere s : ACTIVE.values()) {
            if (s.dimension() == level.dimension() && s.floor(pos)) {
                return true;
            }
        }
        return false;
    }

    public static void onBreak(net.neoforged.neoforge.event.level.block.BreakBlockEvent event) {
        // A level accessor that is not a Level is skipped.
        if (ACTIVE.isEmpty() || !(event.getLevel() instanceof Level level)) {
            return;
        }
        // Breaks without a player are cancelled as well. Only creative players get through.
        if (protectedFloor(level, event.getPos())
                && (event.getPlayer() == null || !event.getPlayer().isCreative())) {
            event.setCanceled(true);
        }
    }

    /**
     * Removes every shielded floor block from an explosion's affected blocks.
     */
    public static void onExplosion(net.neoforged.neoforge.event.level.ExplosionEvent.Detonate event) {
        if (ACTIVE.isEmpty()) {
            return;
        }
        // The level's dimension is checked per sphere, so spheres elsewhere do not matter.
        event.getAffectedBlocks().removeIf(pos -> protectedFloor(event.getLevel(), pos));
    }

    /**
     * Cancels teleports crossing a shell. Teleport and spreadplayers commands
     * are let through.
     */
    public static void onTeleport(net.neoforged.neoforge.event.entity.EntityTeleportEvent event) {
        // Checked before exemption, so command teleports pass for every entity.
        if (event instanceof net.neoforged.neoforge.event.entity.EntityTeleportEvent.TeleportCommand
                || event instanceof net.neoforged.neoforge.event.entity.EntityTeleportEvent.SpreadPlayersCommand) {
            return;
        }
        Entity entity = event.getEntity();
        if (exempt(entity) || ACTIVE.isEmpty()) {
            return;
        }
        // Compare at half the entity's height.
        Vec3 from = entity.position().add(0, entity.getBbHeight() / 2, 0);
        // Both ends are taken at the hitbox midpoint, e.g. 0.9 above the feet for a 1.8-tall
        // player.
        Vec3 to = event.getTarget().add(0, entity.getBbHeight() / 2, 0);
        if (crosses(entity.level(), from, to)) {
            event.setCanceled(true);
        }
    }
}
