// Stand-in for NeoForge's NetworkRegistry; the real class ships with NeoForge.
package net.neoforged.neoforge.network.registration;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.function.Supplier;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.Unpooled;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jspecify.annotations.Nullable;

/**
 * The registered payloads and their delivery. The stand-in has one JVM and no socket: a payload
 * sent is written through its codec, read back, and handed to the handler registered for its
 * type on the other side. Server-bound payloads always reach their handler; client-bound ones
 * reach theirs only once that player's client is attached ({@link #attachClient}); until then they
 * are kept in {@link #sentToClients()}. A handler that throws (or whose enqueued work throws) is
 * kept in {@link #takeFailures()}, as the game logs it.
 */
public final class NetworkRegistry {
    /** Which way a payload travels. */
    public enum Direction {
        TO_CLIENT, TO_SERVER
    }

    /** One registration. */
    public record Entry<T extends CustomPacketPayload>(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, String version,
            boolean optional) {
    }

    /** A client-bound payload sent while no client was attached. */
    public record Sent(ServerPlayer player, CustomPacketPayload payload) {
    }

    /** A payload whose handler, or the work it enqueued, threw on the receiving side. */
    public record Failure(Direction direction, Identifier payload, Throwable error) {
    }

    private static final Map<Direction, Map<Identifier, Entry<?>>> ENTRIES = new EnumMap<>(Direction.class);
    private static final List<Sent> SENT_TO_CLIENTS = new ArrayList<>();
    /** Client-bound payloads sent after a menu opening the client has not taken yet: they follow it. */
    private static final List<Sent> AFTER_OPEN_SCREEN = new ArrayList<>();
    private static final List<Failure> FAILURES = new ArrayList<>();
    private static @Nullable Supplier<? extends Player> clientPlayer;

    static {
        for (Direction direction : Direction.values()) {
            ENTRIES.put(direction, new HashMap<>());
        }
    }

    private NetworkRegistry() {
    }

    static synchronized <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type,
            StreamCodec<? super RegistryFriendlyByteBuf, T> codec, IPayloadHandler<T> handler, Direction direction,
            String version, boolean optional) {
        Entry<T> entry = new Entry<>(type, codec, handler, version, optional);
        if (ENTRIES.get(direction).putIfAbsent(type.id(), entry) != null) {
            throw new IllegalStateException("Payload " + type.id() + " registered twice " + direction);
        }
    }

    /** Whether the payload type is registered in either direction (the stand-in's client has every channel). */
    public static synchronized boolean hasChannel(CustomPacketPayload.Type<?> type) {
        return ENTRIES.values().stream().anyMatch(map -> map.containsKey(type.id()));
    }

    public static synchronized @Nullable Entry<?> entry(Direction direction, Identifier id) {
        return ENTRIES.get(direction).get(id);
    }

    /**
     * Attaches the local client: payloads bound to the player with its id are handled from now on,
     * as this player; those its connection already carried (sent before it was attached) arrive
     * first, in order.
     */
    public static void attachClient(Supplier<? extends Player> player) {
        List<Sent> waiting = new ArrayList<>();
        synchronized (NetworkRegistry.class) {
            clientPlayer = player;
            for (Sent sent : SENT_TO_CLIENTS) {
                if (sent.player().getUUID().equals(player.get().getUUID())) waiting.add(sent);
            }
            SENT_TO_CLIENTS.removeAll(waiting);
        }
        for (Sent sent : waiting) {
            handle(Direction.TO_CLIENT, sent.payload(),
                    new Context(player.get(), sent.player(), Direction.TO_CLIENT, sent.payload()));
        }
    }

    /** The handler failures since the last call, oldest first; the list is emptied. */
    public static synchronized List<Failure> takeFailures() {
        List<Failure> failures = List.copyOf(FAILURES);
        FAILURES.clear();
        return failures;
    }

    /** Client-bound payloads sent while no client was attached, oldest first. */
    public static synchronized List<Sent> sentToClients() {
        return List.copyOf(SENT_TO_CLIENTS);
    }

    /** The client took the player's menu opening: the payloads sent after it arrive now, in order. */
    public static void openScreenTaken(ServerPlayer player) {
        List<Sent> waiting = new ArrayList<>();
        Supplier<? extends Player> client;
        synchronized (NetworkRegistry.class) {
            client = clientPlayer;
            for (Sent sent : AFTER_OPEN_SCREEN) {
                if (sent.player() == player) waiting.add(sent);
            }
            AFTER_OPEN_SCREEN.removeAll(waiting);
        }
        for (Sent sent : waiting) {
            handle(Direction.TO_CLIENT, sent.payload(), new Context(client.get(), player, Direction.TO_CLIENT, sent.payload()));
        }
    }

    /** Sends a payload from the server to a player's client. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        CustomPacketPayload received = roundTrip(Direction.TO_CLIENT, player, payload);
        Supplier<? extends Player> client;
        synchronized (NetworkRegistry.class) {
            client = clientPlayer;
            // A client in no world (its player gone) takes nothing until it is attached again.
            if (client == null || client.get() == null || !client.get().getUUID().equals(player.getUUID())) {
                SENT_TO_CLIENTS.add(new Sent(player, received));
                return;
            }
            if (player.screenWaiting()) {
                AFTER_OPEN_SCREEN.add(new Sent(player, received));
                return;
            }
        }
        handle(Direction.TO_CLIENT, received, new Context(client.get(), player, Direction.TO_CLIENT, received));
    }

    /** Sends a payload from a client to the server; {@code sender} is that client's player on the server. */
    public static void sendToServer(ServerPlayer sender, CustomPacketPayload payload) {
        CustomPacketPayload received = roundTrip(Direction.TO_SERVER, sender, payload);
        handle(Direction.TO_SERVER, received, new Context(sender, sender, Direction.TO_SERVER, received));
    }

    /** Writes the payload through its registered codec and reads it back, as a connection would. */
    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Direction direction, ServerPlayer player, CustomPacketPayload payload) {
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entry(direction, payload.type().id());
        if (entry == null) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered " + direction);
        }
        ByteBuf bytes = Unpooled.buffer();
        try {
            StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) entry.codec();
            codec.encode(new RegistryFriendlyByteBuf(bytes, player.level().registryAccess()), payload);
            CustomPacketPayload read = codec.decode(new RegistryFriendlyByteBuf(bytes, player.level().registryAccess()));
            if (bytes.isReadable()) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left "
                        + bytes.readableBytes() + " bytes unread");
            }
            return read;
        } finally {
            bytes.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static void handle(Direction direction, CustomPacketPayload payload, IPayloadContext context) {
        Entry<CustomPacketPayload> entry = (Entry<CustomPacketPayload>) entry(direction, payload.type().id());
        try {
            entry.handler().handle(payload, context);
        } catch (RuntimeException e) {
            fail(direction, payload, e);
        }
    }

    private static synchronized void fail(Direction direction, CustomPacketPayload payload, Throwable error) {
        FAILURES.add(new Failure(direction, payload.type().id(), error));
    }

    /**
     * The context of one received payload; work runs at once, on the calling (main) thread, and
     * work that throws is kept as the payload's failure.
     */
    private record Context(Player player, ServerPlayer serverPlayer, Direction direction, CustomPacketPayload payload)
            implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                fail(direction, payload, e);
                return CompletableFuture.failedFuture(e);
            }
        }

        @Override
        public void reply(CustomPacketPayload payload) {
            if (direction == Direction.TO_SERVER) {
                sendToClient(serverPlayer, payload);
            } else {
                sendToServer(serverPlayer, payload);
            }
        }
    }
}
