// Stand-in for Minecraft's ExtraCodecs (extra general-purpose codecs); the real class ships with the game.
package net.minecraft.util;

import com.google.gson.JsonElement;
import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import com.mojang.serialization.JsonOps;

/**
 * Declares only two of the game's many extra codecs: one for any JSON value, and one for positive
 * ints, which checks on decode that the value lies from 1 to Integer.MAX_VALUE.
 */
public final class ExtraCodecs {
    /** Any JSON value, converted to and from the target format. */
    public static final Codec<JsonElement> JSON = new Codec<>() {
        @Override
        public <T> DataResult<Pair<JsonElement, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(ops.convertTo(JsonOps.INSTANCE, input), ops.empty()));
        }

        @Override
        public <T> DataResult<T> encode(JsonElement input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, JsonOps.INSTANCE.convertTo(ops, input));
        }
    };
    public static final Codec<Integer> POSITIVE_INT = intRange(1, Integer.MAX_VALUE);

    private ExtraCodecs() {
    }

    private static Codec<Integer> intRange(int min, int max) {
        return Codec.INT.comapFlatMap(v -> v >= min && v <= max ? DataResult.success(v)
                : DataResult.error(() -> "Value must be within [" + min + ", " + max + "]: " + v), v -> v);
    }
}
