// Stand-in for Minecraft's ClientboundSetEntityMotionPacket; the real class ships with the game.
package net.minecraft.network.protocol.game;

import net.minecraft.network.protocol.Packet;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/** An entity's motion, so the client moves it at once. */
public final class ClientboundSetEntityMotionPacket implements Packet<ClientGamePacketListener> {
    private final Vec3 movement;

    public ClientboundSetEntityMotionPacket(final Entity entity) {
        this.movement = entity.getDeltaMovement();
    }

    @Override
    public String toString() {
        return "ClientboundSetEntityMotionPacket[" + movement + "]";
    }
}
