// Stand-in for Minecraft's MultiPlayerGameMode; the real class ships with the game.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.neoforged.neoforge.server.ServerLifecycleHooks;

/**
 * The client's side of the player's actions. With client and server in one process here, a menu
 * button click goes straight to the open menu of the server's player with the client player's id
 * (the client player itself when no server runs), as the server would receive it.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;

    public MultiPlayerGameMode(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    /** Presses button {@code buttonId} of the open menu whose id is {@code containerId}. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        Player player = actingPlayer();
        if (player == null) {
            return;
        }
        AbstractContainerMenu menu = player.containerMenu;
        if (menu.containerId == containerId && menu.stillValid(player) && menu.clickMenuButton(player, buttonId)) {
            menu.broadcastChanges();
        }
    }

    /**
     * A click on slot {@code slotId} of the open menu: the client's menu takes it at once, then
     * the same click reaches the server's menu of the same id, whose changes come back to the client.
     */
    public void handleInventoryMouseClick(int containerId, int slotId, int button, ContainerInput input, Player player) {
        if (player.containerMenu.containerId != containerId) {
            return;
        }
        player.containerMenu.clicked(slotId, button, input, player);
        Player server = actingPlayer();
        if (server != null && server != player && server.containerMenu.containerId == containerId) {
            server.containerMenu.clicked(slotId, button, input, server);
            server.containerMenu.broadcastChanges();
        }
    }

    private Player actingPlayer() {
        Player client = minecraft.player;
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        if (client == null || server == null) {
            return client;
        }
        Player onServer = server.getPlayerList().getPlayer(client.getUUID());
        return onServer != null ? onServer : client;
    }
}
