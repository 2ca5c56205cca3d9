/*
 * Renames whatever the player has open when it is one of four menu types: the android menu,
 * android station, drone port or delivery port. The handler matches containerId, finds the first
 * type that fits and is still valid, and calls that menu's rename with the received name.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.android.AndroidMenu;
import io.github.zensavan.singulo.android.AndroidStationMenu;
import io.github.zensavan.singulo.android.work.DeliveryPortMenu;
import io.github.zensavan.singulo.drone.DronePortMenu;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 開いているmenuの改名要求(クライアント→サーバ)。
 *
 * 改名はmenu側で行い、menuが開いたままで有効(stillValid)なときだけ通す
 */
public record RenameAndroidPayload(int containerId, String name) implements CustomPacketPayload {

    /**
     * Sets the codec's string limit; a name longer than that limit fails to decode, so such a
     * packet never reaches handle.
     */
    public static final int MAX_LENGTH = 32;

    public static final Type<RenameAndroidPayload> TYPE =
            new Type<>(Singulo.id("rename_android"));

    /**
     * 文字列の上限は {@link #MAX_LENGTH} の4倍
     */
    public static final StreamCodec<ByteBuf, RenameAndroidPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, RenameAndroidPayload::containerId,
            ByteBufCodecs.stringUtf8(MAX_LENGTH * 4), RenameAndroidPayload::name,
            RenameAndroidPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(RenameAndroidPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // A mismatched id means the packet targets a menu that is no longer open, so it is
            // dropped before any type is examined.
            if (player.containerMenu.containerId != payload.containerId()) {
                return;
            }
            // 対応するmenuの型で、かつ有効なときだけ改名する
            if (player.containerMenu instanceof AndroidMenu menu && menu.stillValid(player)) {
                menu.rename(player, payload.name());
            } else if (player.containerMenu instanceof AndroidStationMenu menu && menu.stillValid(player)) {
                menu.rename(player, payload.name());
            } else if (player.containerMenu instanceof DronePortMenu menu && menu.stillValid(player)) {
                menu.rename(player, payload.name());
            } else if (player.containerMenu instanceof DeliveryPortMenu menu && menu.stillValid(player)) {
                menu.rename(player, payload.name());
            }
        });
    }
}
