// Stand-in for Mojang's DataFixerUpper ListBuilder; the real interface ships with the game's libraries.
package com.mojang.serialization;

import java.util.ArrayList;
import java.util.List;

/** Collects the elements of a list being encoded, then merges them into a prefix. */
public final class ListBuilder<T> {
    private final DynamicOps<T> ops;
    private final List<T> elements = new ArrayList<>();
    private DataResult<Void> errors = DataResult.success(null);

    public ListBuilder(final DynamicOps<T> ops) {
        this.ops = ops;
    }

    public ListBuilder<T> add(final T value) {
        elements.add(value);
        return this;
    }

    public ListBuilder<T> add(final DataResult<T> value) {
        value.resultOrPartial().ifPresent(elements::add);
        return withErrorsFrom(value);
    }

    public <E> ListBuilder<T> add(final E value, final Encoder<E> encoder) {
        return add(encoder.encodeStart(ops, value));
    }

    public ListBuilder<T> withErrorsFrom(final DataResult<?> result) {
        if (result instanceof DataResult.Error<?> e) {
            errors = errors.apply2((a, b) -> null, DataResult.<Void>error(e.messageSupplier()));
        }
        return this;
    }

    /**
     * Neither the elements nor the errors are cleared here, so a second build repeats them.
     * DataFixerUpper resets its list builder after each build.
     */
    public DataResult<T> build(final T prefix) {
        DataResult<T> result = ops.mergeToList(prefix, elements);
        if (errors instanceof DataResult.Error<Void> e) {
            result = DataResult.error(e.messageSupplier(), result.resultOrPartial().orElse(null));
        }
        return result;
    }
}
