package io.github.zensavan.singulo.item;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;

/**
 * How worn an item with uses is: uses spent, the most it has (lowered by each repair), and how
 * often it was repaired or restored.
 */
public record UsesData(int used, int max, int repairs) {
    public static final Codec<UsesData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.fieldOf("used").forGetter(UsesData::used),
            Codec.INT.fieldOf("max").forGetter(UsesData::max),
            Codec.INT.optionalFieldOf("repairs", 0).forGetter(UsesData::repairs)
    ).apply(i, UsesData::new));

    public static final StreamCodec<ByteBuf, UsesData> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, UsesData::used,
            ByteBufCodecs.VAR_INT, UsesData::max,
            ByteBufCodecs.VAR_INT, UsesData::repairs,
            UsesData::new);

    /** Uses left, never below 0. */
    public int remaining() {
        return Math.max(0, max - used);
    }
}
