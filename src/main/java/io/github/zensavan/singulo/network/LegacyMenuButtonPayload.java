/*
 * This record carries a button press from client to server. encode writes containerId with
 * m_130130_ and then buttonId as a plain int, and decode must read them back in that same order.
 * handle passes the sending player to apply, which checks the press and performs it.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.dye.RgbDyeStationMenu;
import io.github.zensavan.singulo.food.FoodPrinterMenu;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraftforge.network.NetworkEvent;

/**
 * Asks the server to press a button on the open menu; only the RGB dye station and the food
 * printer menus accept it.
 */
public record LegacyMenuButtonPayload(int containerId, int buttonId) {

    public static void encode(LegacyMenuButtonPayload payload, FriendlyByteBuf buffer) {
        buffer.m_130130_(payload.containerId());
        buffer.writeInt(payload.buttonId());
    }

    public static LegacyMenuButtonPayload decode(FriendlyByteBuf buffer) {
        return new LegacyMenuButtonPayload(buffer.m_130242_(), buffer.readInt());
    }

    static void handle(LegacyMenuButtonPayload payload, NetworkEvent.Context context) {
        apply(context.getSender(), payload);
    }

    public static boolean apply(ServerPlayer player, LegacyMenuButtonPayload payload) {
        if (player == null || player.m_5833_()) return false;
        AbstractContainerMenu menu = player.f_36096_;
        // A press aimed at a menu that has since closed or been replaced carries an old id and is
        // dropped.
        if (menu.f_38840_ != payload.containerId() || !menu.m_6875_(player)) return false;
        if (!(menu instanceof RgbDyeStationMenu) && !(menu instanceof FoodPrinterMenu)) return false;
        // m_38946_ runs only after m_6366_ reports true; the result goes back to the caller, but
        // handle ignores it.
        boolean clicked = menu.m_6366_(player, payload.buttonId());
        if (clicked) menu.m_38946_();
        return clicked;
    }
}
