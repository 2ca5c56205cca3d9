/*
 * Hands out real server players that have no client behind them, cached first by level and then by
 * profile, so repeated calls with the same pair return the same object. get is synchronized.
 * Before each lookup it drops every cached level whose server has stopped, or which its server no
 * longer returns for that level's dimension. Each player gets a packet listener whose send
 * overloads do nothing, so code that sends packets to it finds a connection but nothing is
 * transmitted.
 */
package io.github.zensavan.singulo.forgecompat;

import com.mojang.authlib.GameProfile;

import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.network.Connection;
import net.minecraft.network.PacketSendListener;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.player.Player;

/**
 * Minimal fake player: a real {@link ServerPlayer} that never ticks and
 * ignores all damage. One instance is cached per level and profile.
 */
public final class FakePlayerFactory {

    private FakePlayerFactory() {}

    private static final Map<ServerLevel, Map<GameProfile, FakePlayer>> PLAYERS = new WeakHashMap<>();

    public static synchronized ServerPlayer get(ServerLevel level, GameProfile profile) {
        // A level is kept only while its server runs and still maps its dimension to this exact
        // instance; for example, a level that was replaced fails the identity check, and its whole
        // profile map is discarded.
        PLAYERS.keySet().removeIf(l -> !l.getServer().isRunning() || l.getServer().getLevel(l.dimension()) != l);
        // Both map levels are created on demand, so the first call for a level and profile builds
        // the player and later calls reuse it.
        return PLAYERS.computeIfAbsent(level, l -> new HashMap<>())
                .computeIfAbsent(profile, p -> new FakePlayer(level, p));
    }

    public static final class FakePlayer extends ServerPlayer {

        FakePlayer(ServerLevel level, GameProfile profile) {
            super(level.getServer(), level, profile, ClientInformation.createDefault());
            // The connection is replaced right after the superclass constructor, so packets aimed
            // at this player reach NetHandler.
            this.connection = new NetHandler(this);
        }

        @Override public void tick() { }
        public boolean isInvulnerableTo(DamageSource source) { return true; }
        public boolean canHarmPlayer(Player other) { return false; }
        @Override public void die(DamageSource cause) { }
    }

    /** Swallows outbound packets so the fake player has a live connection. */
    private static final class NetHandler extends ServerGamePacketListenerImpl {

        NetHandler(ServerPlayer player) {
            super(player.getServer(), new Connection(PacketFlow.CLIENTBOUND), player,
                    CommonListenerCookie.createInitial(player.getGameProfile(), false));
        }

        /**
         * Both send overloads have empty bodies, so no packet is written to the underlying
         * Connection.
         */
        @Override public void send(Packet<?> packet) { }

        public void send(Packet<?> packet,
                         PacketSendListener listener) { }
    }
}
