/*
 * Carries a single flag from server to client that opens the ending screen; the handler forwards
 * the flag unchanged to EndingScreen.open.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.client.EndingScreen;
import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * エンディング画面を開く(サーバ→クライアント)。
 *
 * archivist はそのまま EndingScreen に渡す。
 */
public record EndingPayload(boolean archivist) implements CustomPacketPayload {

    public static final Type<EndingPayload> TYPE =
            new Type<>(Singulo.id("ending"));

    public static final StreamCodec<ByteBuf, EndingPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.BOOL, EndingPayload::archivist,
            EndingPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(EndingPayload payload, IPayloadContext context) {
        // enqueueWork defers opening the screen to the client's main thread instead of the network
        // thread that decoded the packet.
        context.enqueueWork(() -> EndingScreen.open(payload.archivist));
    }
}
