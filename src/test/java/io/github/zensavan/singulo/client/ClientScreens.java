package io.github.zensavan.singulo.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.fml.loading.Launcher;

/**
 * Test fixture: the mod loaded with its client half, the server player that the client plays,
 * and the screen the client makes for that player's open menu.
 */
final class ClientScreens {
    static final int WIDTH = 427;
    static final int HEIGHT = 240;

    private ClientScreens() {
    }

    /** The overworld, with the client loaded beside the server. */
    static ServerLevel level() {
        Launcher.clientForTests();
        return Launcher.startForTests();
    }

    /** The server's copy of the client's player: what the client's screens send reaches its menu. */
    static ServerPlayer player(ServerLevel level) {
        return level.getServer().getPlayerList().getPlayer(Minecraft.getInstance().player.getUUID());
    }

    /** The registered screen for the player's open menu, laid out as the client opens it. */
    static Screen open(ServerPlayer player) {
        Screen screen = Launcher.clientForTests().create(player.containerMenu, player.getInventory(),
                Component.literal("test"));
        if (screen == null) throw new AssertionError("no screen for " + player.containerMenu.getClass().getSimpleName());
        screen.init(Minecraft.getInstance(), WIDTH, HEIGHT);
        return screen;
    }

    /** One frame of the screen; returns what it drew. */
    static GuiGraphicsExtractor frame(Screen screen) {
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(WIDTH, HEIGHT);
        screen.extractRenderState(graphics, 0, 0, 0.0F);
        return graphics;
    }
}
