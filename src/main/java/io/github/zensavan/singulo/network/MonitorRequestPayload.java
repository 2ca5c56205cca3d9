/*
 * Lets a client ask for a fresh factory monitor snapshot by position. handle passes the request to
 * send with open set to false, and send scans the monitor with FactoryMonitor.scan. It replies
 * with a MonitorPayload only when the position passes its checks.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.monitor.FactoryMonitor;
import io.github.zensavan.singulo.registry.SinguloBlocks;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.network.PacketDistributor;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 工場監視モニターの明細要求(クライアント→サーバ)。
 *
 * 送られてくるのはモニターの位置だけなので、送信前に位置を検証する。
 */
public record MonitorRequestPayload(BlockPos monitor) implements CustomPacketPayload {

    public static final Type<MonitorRequestPayload> TYPE =
            new Type<>(Singulo.id("factory_monitor_request"));

    public static final StreamCodec<RegistryFriendlyByteBuf, MonitorRequestPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, MonitorRequestPayload::monitor,
            MonitorRequestPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(MonitorRequestPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            // Only server players are answered, since send takes a ServerPlayer to read its level
            // and to reply to.
            if (context.player() instanceof ServerPlayer player) {
                send(player, payload.monitor, false);
            }
        });
    }

    /**
     * モニターの明細をプレイヤーへ送る。
     * 読み込まれているか/デスクモニターか/8ブロック以内かを確かめ、外れなら何も送らない
     */
    public static void send(ServerPlayer player, BlockPos monitor, boolean open) {
        ServerLevel level = player.level();
        // isLoaded comes first so the block state is read only at a loaded position. The distance
        // test compares squares, so the limit is 64, and a monitor exactly 8 blocks from the
        // player still passes.
        if (!level.isLoaded(monitor) || !level.getBlockState(monitor).is(SinguloBlocks.DESK_MONITOR.get())
                || player.distanceToSqr(monitor.getCenter()) > 8 * 8) {
            return;
        }
        PacketDistributor.sendToPlayer(player,
                new MonitorPayload(FactoryMonitor.scan(level, monitor), open));
    }
}
