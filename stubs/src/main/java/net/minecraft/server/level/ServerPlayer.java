// Stand-in for Minecraft's ServerPlayer; the real class ships with the game.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.OptionalInt;
import java.util.function.Consumer;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import org.jspecify.annotations.Nullable;

/**
 * A player on the server: a game mode, a connection, statistics, and menus that open for real
 * ({@link #openMenu} builds the provider's menu and makes it the open one).
 */
public class ServerPlayer extends Player {
    private final MinecraftServer server;
    public ServerGamePacketListenerImpl connection;
    private final ServerStatsCounter stats = new ServerStatsCounter();
    private final List<Message> messages = new ArrayList<>();
    private GameType gameMode = GameType.SURVIVAL;
    private int containerCounter;
    private int permissionLevel;
    /** Progress of a player the server has no player list for (made without a server). */
    private final net.minecraft.server.PlayerAdvancements advancements = new net.minecraft.server.PlayerAdvancements();
    /** Ticks after joining over a connection during which the player takes no damage. */
    private int spawnInvulnerableTime;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation information) {
        this(server, level, profile);
    }

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, profile);
        this.server = server;
        this.connection = new ServerGamePacketListenerImpl(this);
    }

    /** The player's operator permissions (level 0 unless set, or the server's operator level once opped). */
    public net.minecraft.server.permissions.PermissionSet permissions() {
        return net.minecraft.server.permissions.PermissionSet.ofLevel(
                server.getPlayerList().isOp(getUUID()) ? Math.max(permissionLevel, net.minecraft.server.players.PlayerList.OPERATOR_LEVEL) : permissionLevel);
    }

    @Override
    public MinecraftServer getServer() {
        return server;
    }

    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    @Override
    public GameType gameMode() {
        return gameMode;
    }

    /** Changes the game mode and the abilities that go with it; false when unchanged. */
    public boolean setGameMode(GameType mode) {
        if (mode == gameMode) return false;
        gameMode = mode;
        getAbilities().instabuild = mode == GameType.CREATIVE;
        getAbilities().mayfly = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        getAbilities().mayBuild = mode != GameType.ADVENTURE && mode != GameType.SPECTATOR;
        if (!getAbilities().mayfly) getAbilities().flying = false;
        onUpdateAbilities();
        return true;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void resetStat(Stat<?> stat) {
        stats.setValue(stat, 0);
    }

    @Override
    public void sendSystemMessage(Component message) {
        messages.add(new Message(message, false));
    }

    @Override
    public void sendOverlayMessage(Component message) {
        messages.add(new Message(message, true));
    }

    /** A message sent to the player: in the chat, or above the hotbar. */
    public record Message(Component text, boolean overlay) {
    }

    /** The messages sent since the last call, for the host's client to show; they leave the queue. */
    public List<Message> takeMessages() {
        List<Message> taken = List.copyOf(messages);
        messages.clear();
        return taken;
    }

    @Override
    public OptionalInt openMenu(@Nullable MenuProvider provider) {
        return open(provider, null);
    }

    /**
     * NeoForge's form: the menu opens on the server, and what the client is sent to open its own
     * (the id, the menu type, the provider's title and the extra data written now) waits in
     * {@link #takeOpenScreen}.
     */
    public OptionalInt openMenu(@Nullable MenuProvider provider, Consumer<RegistryFriendlyByteBuf> extraData) {
        return open(provider, extraData);
    }

    private OptionalInt open(@Nullable MenuProvider provider, @Nullable Consumer<RegistryFriendlyByteBuf> extraData) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        byte[] data = null;
        if (extraData != null) {
            io.netty.buffer.ByteBuf bytes = io.netty.buffer.Unpooled.buffer();
            extraData.accept(new RegistryFriendlyByteBuf(bytes, registryAccess()));
            data = new byte[bytes.readableBytes()];
            bytes.readBytes(data);
        }
        openScreen = new OpenScreen(containerCounter, menu.getType(), provider.getDisplayName(), data);
        return OptionalInt.of(containerCounter);
    }

    /** What the server sends a client when a menu opens; {@code extraData} is null for the game's own form. */
    public record OpenScreen(int containerId, net.minecraft.world.inventory.MenuType<?> type, Component title,
            byte @Nullable [] extraData) {
    }

    private @Nullable OpenScreen openScreen;

    /** Whether a menu opening waits for the client to take it (what the server sends later follows it). */
    public boolean screenWaiting() {
        return openScreen != null;
    }

    /** The last menu opening not yet taken by the client, or null. */
    public @Nullable OpenScreen takeOpenScreen() {
        OpenScreen taken = openScreen;
        openScreen = null;
        return taken;
    }

    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        super.closeContainer();
    }

    /**
     * As the game does: the server's player list keeps the progress of each player by id, and hands
     * it to the player that asks (a fake player made with another's id only takes it when it asks).
     */
    public net.minecraft.server.PlayerAdvancements getAdvancements() {
        return server != null ? server.getPlayerList().getPlayerAdvancements(this) : advancements;
    }

    /** Called when the player joins over a connection: a short spawn protection starts. */
    public void onJoin() {
        spawnInvulnerableTime = 60;
    }

    /** Moves the player to a position and rotation in the level. */
    public boolean teleportTo(ServerLevel level, double x, double y, double z, float yRot, float xRot) {
        return teleportTo(level, x, y, z, java.util.Set.of(), yRot, xRot, true);
    }

    @Override
    public boolean hurtServer(ServerLevel level, net.minecraft.world.damagesource.DamageSource source, float amount) {
        if (spawnInvulnerableTime > 0 && !source.is(net.minecraft.tags.DamageTypeTags.BYPASSES_INVULNERABILITY)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    public void tick() {
        super.tick();
        if (spawnInvulnerableTime > 0) spawnInvulnerableTime--;
        if (containerMenu != inventoryMenu && !containerMenu.stillValid(this)) closeContainer();
        containerMenu.broadcastChanges();
    }
}
