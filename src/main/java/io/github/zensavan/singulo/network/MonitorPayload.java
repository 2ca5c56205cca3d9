/*
 * Delivers a factory monitor snapshot from server to client. MonitorRequestPayload.send builds it,
 * and the handler passes the snapshot and the open flag to FactoryMonitorScreen.receive on the
 * client's main thread.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.client.FactoryMonitorScreen;
import io.github.zensavan.singulo.monitor.FactoryMonitor;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 工場監視スクリーンへの明細(サーバ→クライアント)。
 *
 * スナップショットと open を FactoryMonitorScreen に渡す。
 */
public record MonitorPayload(FactoryMonitor.Snapshot snapshot, boolean open) implements CustomPacketPayload {

    public static final Type<MonitorPayload> TYPE =
            new Type<>(Singulo.id("factory_monitor"));

    /**
     * Uses a RegistryFriendlyByteBuf because Snapshot.CODEC is declared against that buffer type;
     * open travels as one trailing boolean.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, MonitorPayload> STREAM_CODEC = StreamCodec.composite(
            FactoryMonitor.Snapshot.CODEC, MonitorPayload::snapshot,
            ByteBufCodecs.BOOL, MonitorPayload::open,
            MonitorPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(MonitorPayload payload, IPayloadContext context) {
        // Replies to a MonitorRequestPayload always carry open as false.
        context.enqueueWork(() -> FactoryMonitorScreen.receive(payload.snapshot, payload.open));
    }
}
