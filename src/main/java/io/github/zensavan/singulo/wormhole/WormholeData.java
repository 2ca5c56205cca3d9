package io.github.zensavan.singulo.wormhole;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

import io.netty.buffer.ByteBuf;

/**
 * The wormhole a mouth belongs to: both mouths made together carry the same data, which is how a
 * placed mouth finds its partner. {@code created} is the game time the wormhole was torn open
 * (an unstable mouth decays from it); {@code placed} marks a mouth that stood in the world once.
 */
public record WormholeData(UUID id, long created, boolean placed) {
    public static final Codec<WormholeData> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(WormholeData::id),
            Codec.LONG.fieldOf("created").forGetter(WormholeData::created),
            Codec.BOOL.optionalFieldOf("placed", false).forGetter(WormholeData::placed))
            .apply(instance, WormholeData::new));

    public static final StreamCodec<ByteBuf, WormholeData> STREAM_CODEC = StreamCodec.composite(
            UUIDUtil.STREAM_CODEC, WormholeData::id,
            ByteBufCodecs.VAR_LONG, WormholeData::created,
            ByteBufCodecs.BOOL, WormholeData::placed,
            WormholeData::new);

    /** The same wormhole, marked as having been placed. */
    public WormholeData asPlaced() {
        return new WormholeData(id, created, true);
    }
}
