// Stand-in for Mojang's DataFixerUpper RecordBuilder; the real interface ships with the game's libraries.
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;

import java.util.ArrayList;
import java.util.List;
import java.util.function.UnaryOperator;

/** Collects the fields of a map being encoded, then merges them into a prefix. */
public interface RecordBuilder<T> {
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    RecordBuilder<T> add(DataResult<T> key, DataResult<T> value);

    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    RecordBuilder<T> setLifecycle(Lifecycle lifecycle);

    RecordBuilder<T> mapError(UnaryOperator<String> onError);

    DataResult<T> build(T prefix);

    default DataResult<T> build(final DataResult<T> prefix) {
        return prefix.flatMap(this::build);
    }

    default RecordBuilder<T> add(final String key, final T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(final String key, final DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    default <E> RecordBuilder<T> add(final String key, final E value, final Encoder<E> encoder) {
        return add(key, encoder.encodeStart(ops(), value));
    }

    /** The plain builder: entries kept in order, merged into the prefix map on build. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private DataResult<Void> errors = DataResult.success(null);
        private Lifecycle lifecycle = Lifecycle.stable();

        public MapBuilder(final DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(final T key, final T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(final T key, final DataResult<T> value) {
            // The value's lifecycle is dropped in this stub, as only its value and any error are
            // kept, whereas the library's builder folds the lifecycle of each added result into
            // the lifecycle of the built map.
            value.resultOrPartial().ifPresent(v -> entries.add(Pair.of(key, v)));
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> add(final DataResult<T> key, final DataResult<T> value) {
            key.apply2(Pair::of, value).resultOrPartial().ifPresent(entries::add);
            withErrorsFrom(key);
            return withErrorsFrom(value);
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(final DataResult<?> result) {
            if (result instanceof DataResult.Error<?> e) {
                errors = errors.apply2((a, b) -> null, DataResult.<Void>error(e.messageSupplier()));
            }
            return this;
        }

        @Override
        public RecordBuilder<T> setLifecycle(final Lifecycle lifecycle) {
            this.lifecycle = lifecycle;
            return this;
        }

        @Override
        public RecordBuilder<T> mapError(final UnaryOperator<String> onError) {
            errors = errors.mapError(onError);
            return this;
        }

        @Override
        public DataResult<T> build(final T prefix) {
            DataResult<T> result = ops.mergeToMap(prefix, MapLike.forMap(toMap(), ops));
            if (errors instanceof DataResult.Error<Void> e) {
                final T partial = result.resultOrPartial().orElse(null);
                result = DataResult.error(e.messageSupplier(), partial);
            }
            return result.setLifecycle(lifecycle);
        }

        private java.util.Map<T, T> toMap() {
            final java.util.Map<T, T> map = new java.util.LinkedHashMap<>();
            for (final Pair<T, T> entry : entries) {
                map.put(entry.getFirst(), entry.getSecond());
            }
            return map;
        }
    }
}
