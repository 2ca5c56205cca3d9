// Stand-in for Minecraft's ClientboundSetEntityMotionPacket; the real class ships with the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's motion, so the client moves it at once. */
public record ClientboundSetEntityMotionPacket(int id, Vec3 movement) implements Packet<ClientGamePacketListener> {
    public ClientboundSetEntityMotionPacket(final Entity entity) {
        this(entity.getId(), entity.getDeltaMovement());
    }
}
