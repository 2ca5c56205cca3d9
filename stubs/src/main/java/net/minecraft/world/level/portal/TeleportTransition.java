// Stand-in for Minecraft's TeleportTransition; the real class ships with the game.
package net.minecraft.world.level.portal;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** Where, how fast and facing which way an entity arrives when teleported, and what runs after. */
public record TeleportTransition(ServerLevel newLevel, Vec3 position, Vec3 deltaMovement, float yRot, float xRot,
        PostTeleportTransition postTeleportTransition) {
    /** Keeps the arrival chunk loaded for a while; chunks of the stand-in level are always loaded. */
    public static final PostTeleportTransition PLACE_PORTAL_TICKET = entity -> {
    };

    /** Runs once the entity has arrived. */
    @FunctionalInterface
    public interface PostTeleportTransition {
        void onTransition(Entity entity);
    }
}
