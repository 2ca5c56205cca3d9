/*
 * Ships the known galaxies to the client as two lists plus a fresh flag, and the handler hands all
 * three unchanged to ClientGalaxies.set on the main thread.
 */
package io.github.zensavan.singulo.network;

import io.github.zensavan.singulo.Singulo;
import io.github.zensavan.singulo.client.ClientGalaxies;
import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * 既知の銀河一覧(サーバ→クライアント)。
 *
 * 各銀河のseedとtraitsを写し、fresh とともに ClientGalaxies に渡す。
 */
public record GalaxyPayload(List<Long> seeds, List<Integer> traits, boolean fresh)
        implements CustomPacketPayload {

    public static final Type<GalaxyPayload> TYPE =
            new Type<>(Singulo.id("galaxies"));

    /**
     * Each list is written with its own length prefix, seeds as variable-length longs and traits
     * as variable-length ints, so small values take fewer bytes; the fresh flag follows as one
     * boolean.
     */
    public static final StreamCodec<ByteBuf, GalaxyPayload> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_LONG.apply(ByteBufCodecs.list()), GalaxyPayload::seeds,
            ByteBufCodecs.VAR_INT.apply(ByteBufCodecs.list()), GalaxyPayload::traits,
            ByteBufCodecs.BOOL, GalaxyPayload::fresh,
            GalaxyPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }

    static void handle(GalaxyPayload payload, IPayloadContext context) {
        context.enqueueWork(() -> ClientGalaxies.set(payload.seeds, payload.traits, payload.fresh));
    }
}
