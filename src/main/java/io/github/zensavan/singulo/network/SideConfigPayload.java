package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.machine.SideConfig;
import io.github.zensavan.singulo.multiblock.Blueprints;
import io.netty.buffer.ByteBuf;

import net.minecraft.core.BlockPos;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * A side-configuration click (client → server). {@code index} 0-5 is a {@link SideConfig.Face}
 * ordinal and {@code value} its mode (0-3) with bit 4 for eject; index 6 is the master eject
 * switch, on when bit 4 is set.
 */
public record SideConfigPayload(BlockPos pos, int channel, int index, int value) implements CustomPacketPayload {
    /** The index that addresses the master switch instead of a face. */
    public static final int MASTER = 6;

    public static final Type<SideConfigPayload> TYPE = new Type<>(Singulo.id("side_config"));

    public static final StreamCodec<ByteBuf, SideConfigPayload> STREAM_CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, SideConfigPayload::pos,
            ByteBufCodecs.VAR_INT, SideConfigPayload::channel,
            ByteBufCodecs.VAR_INT, SideConfigPayload::index,
            ByteBufCodecs.VAR_INT, SideConfigPayload::value,
            SideConfigPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(SideConfigPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> {
            Player player = context.player();
            // Only a holder within menu reach that lets this player configure it is changed.
            if (!Blueprints.withinMenuReach(player, payload.pos())
                    || !(player.level().getBlockEntity(payload.pos()) instanceof SideConfig.Holder holder)
                    || !holder.mayConfigure(player) || !holder.validChannel(payload.channel())) {
                return;
            }
            if (payload.index() == MASTER) {
                holder.setEjectEnabled(payload.channel(), (payload.value() & 4) != 0);
            } else if (payload.index() >= 0 && payload.index() < SideConfig.Face.values().length) {
                holder.setSide(payload.channel(), SideConfig.Face.values()[payload.index()],
                        payload.value() & 3, (payload.value() & 4) != 0);
            }
        });
    }
}
