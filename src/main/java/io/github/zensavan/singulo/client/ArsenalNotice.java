package io.github.zensavan.singulo.client;

import io.github.zensavan.singulo.generated.ClientConfig;

import java.net.URI;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.minecraft.network.chat.MutableComponent;
import net.neoforged.fml.ModList;
import net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent;
import net.neoforged.neoforge.client.event.ClientTickEvent;

/**
 * One-time in-chat notice pointing players at Singulo Arsenal. Shown only while the config flag
 * is set, and never when the mod is already installed.
 *
 * <p>The message is sent {@link #DELAY} ticks after `LoggingIn` rather than from it directly.
 */
final class ArsenalNotice {
    static final String MOD_ID = "singulo_arsenal";
    static final String URL = "https://www.curseforge.com/minecraft/mc-mods/singulo-arsenal";

    /** Ticks to wait after joining before sending (~3s). */
    private static final int DELAY = 60;

    /**
     * -1 means no notice is pending; otherwise it counts the ticks still to wait.
     */
    private static int pending = -1;

    private ArsenalNotice() {}

    static void onLogin(ClientPlayerNetworkEvent.LoggingIn event) {
        pending = shouldShow() ? DELAY : -1;
    }

    /** Cancels a notice still pending, so it doesn't fire after leaving the world. */
    static void onLogout(ClientPlayerNetworkEvent.LoggingOut event) {
        pending = -1;
    }

    static void onClientTick(ClientTickEvent.Post event) {
        if (pending < 0) return;
        Minecraft mc = Minecraft.getInstance();
        // Ticks with no player do not count down.
        if (mc.player == null) return;
        if (mc.isPaused()) return; // the countdown waits while paused
        // With DELAY 60 it fires on the 60th counted tick.
        if (--pending > 0) return;
        pending = -1;
        // Checked again because the config or the installed mods may have changed during the wait.
        if (!shouldShow()) return;

        // Clear the flag before sending.
        ClientConfig.ARSENAL_NOTICE.set(false);
        // Saved so the notice does not return after a restart.
        ClientConfig.ARSENAL_NOTICE.save();
        mc.gui.getChat().addClientSystemMessage(message());
    }

    static boolean shouldShow() {
        return ClientConfig.ARSENAL_NOTICE.get() && !ModList.get().isLoaded(MOD_ID);
    }

    static Component message() {
        MutableComponent link = Component.translatable("message.singulo.arsenal_notice.link")
                .withStyle(style -> style.withColor(ChatFormatting.AQUA)
                        .withUnderlined(true)
                        .withClickEvent(new ClickEvent.OpenUrl(URI.create(URL)))
                        .withHoverEvent(new HoverEvent.ShowText(Component.literal(URL))));

        return Component.translatable("message.singulo.arsenal_notice", link)
                .withStyle(ChatFormatting.GOLD);
    }
}
