// Stand-in for Mojang's DataFixerUpper DataResult; the real class ships with the game's libraries.
package com.mojang.serialization;

import java.util.Optional;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.function.UnaryOperator;

/**
 * The outcome of encoding or decoding: a value, or an error message with perhaps a partial value.
 */
public sealed interface DataResult<R> permits DataResult.Success, DataResult.Error {

    /**
     * Marks each success as Lifecycle.stable() in this stub, unlike DataFixerUpper, where
     * success(result) uses Lifecycle.experimental(); so lifecycle checks here can pass where the
     * library's would report an experimental result.
     */
    static <R> DataResult<R> success(final R result) {
        return new Success<>(result, Lifecycle.stable());
    }

    static <R> DataResult<R> error(final Supplier<String> message) {
        return new Error<>(message, Optional.empty(), Lifecycle.experimental());
    }

    static <R> DataResult<R> error(final Supplier<String> message, final R partialResult) {
        return new Error<>(message, Optional.ofNullable(partialResult), Lifecycle.experimental());
    }

    static <R> DataResult<R> error(final Supplier<String> message, final Lifecycle lifecycle) {
        return new Error<>(message, Optional.empty(), lifecycle);
    }

    static <R> DataResult<R> error(final Supplier<String> message, final R partialResult, final Lifecycle lifecycle) {
        return new Error<>(message, Optional.ofNullable(partialResult), lifecycle);
    }

    /** The value, only on success. */
    Optional<R> result();

    /** The error, only on failure. */
    Optional<Error<R>> error();

    Lifecycle lifecycle();

    boolean hasResultOrPartial();

    /** The value, or the partial value of an error. */
    Optional<R> resultOrPartial();

    default Optional<R> resultOrPartial(final Consumer<String> onError) {
        error().ifPresent(e -> onError.accept(e.message()));
        return resultOrPartial();
    }

    default R getOrThrow() {
        return getOrThrow(IllegalStateException::new);
    }

    <E extends Throwable> R getOrThrow(Function<String, E> exceptionSupplier) throws E;

    default R getPartialOrThrow() {
        return getPartialOrThrow(IllegalStateException::new);
    }

    <E extends Throwable> R getPartialOrThrow(Function<String, E> exceptionSupplier) throws E;

    <T> DataResult<T> map(Function<? super R, ? extends T> function);

    <T> DataResult<T> flatMap(Function<? super R, ? extends DataResult<T>> function);

    DataResult<R> mapError(UnaryOperator<String> function);

    /** Turns an error with a partial value into a success, reporting the message. */
    DataResult<R> promotePartial(Consumer<String> onError);

    DataResult<R> setPartial(Supplier<R> partial);

    DataResult<R> setLifecycle(Lifecycle lifecycle);

    default DataResult<R> setPartial(final R partial) {
        return setPartial(() -> partial);
    }

    default DataResult<R> addLifecycle(final Lifecycle lifecycle) {
        return setLifecycle(lifecycle().add(lifecycle));
    }

    default boolean isSuccess() {
        return this instanceof Success<R>;
    }

    default boolean isError() {
        return this instanceof Error<R>;
    }

    /** Both values combined; errors from either side are joined. */
    default <R2, S> DataResult<S> apply2(final BiFunction<R, R2, S> function, final DataResult<R2> second) {
        if (this instanceof Success<R> a && second instanceof Success<R2> b) {
            return new Success<>(function.apply(a.value(), b.value()), a.lifecycle().add(b.lifecycle()));
        }
        final Optional<R> first = resultOrPartial();
        final Optional<R2> other = second.resultOrPartial();
        final Supplier<String> message;
        if (this instanceof Error<R> e1 && second instanceof Error<R2> e2) {
            message = () -> e1.message() + "; " + e2.message();
        } else if (this instanceof Error<R> e1) {
            message = e1.messageSupplier();
        } else {
            message = ((Error<R2>) second).messageSupplier();
        }
        final Optional<S> partial = first.isPresent() && other.isPresent()
                ? Optional.ofNullable(function.apply(first.get(), other.get())) : Optional.empty();
        return new Error<>(message, partial, lifecycle().add(second.lifecycle()));
    }

    /** A successful result. */
    record Success<R>(R value, Lifecycle lifecycle) implements DataResult<R> {
        @Override
        public Optional<R> result() {
            return Optional.of(value);
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.empty();
        }

        @Override
        public boolean hasResultOrPartial() {
            return true;
        }

        @Override
        public Optional<R> resultOrPartial() {
            return Optional.of(value);
        }

        @Override
        public <E extends Throwable> R getOrThrow(final Function<String, E> exceptionSupplier) {
            return value;
        }

        @Override
        public <E extends Throwable> R getPartialOrThrow(final Function<String, E> exceptionSupplier) {
            return value;
        }

        @Override
        public <T> DataResult<T> map(final Function<? super R, ? extends T> function) {
            return new Success<>(function.apply(value), lifecycle);
        }

        @Override
        public <T> DataResult<T> flatMap(final Function<? super R, ? extends DataResult<T>> function) {
            return function.apply(value).addLifecycle(lifecycle);
        }

        @Override
        public DataResult<R> mapError(final UnaryOperator<String> function) {
            return this;
        }

        @Override
        public DataResult<R> promotePartial(final Consumer<String> onError) {
            return this;
        }

        @Override
        public DataResult<R> setPartial(final Supplier<R> partial) {
            return this;
        }

        @Override
        public DataResult<R> setLifecycle(final Lifecycle lifecycle) {
            return new Success<>(value, lifecycle);
        }

        @Override
        public String toString() {
            return "DataResult.Success[" + value + "]";
        }
    }

    /** A failed result, with its message and perhaps a partial value. */
    record Error<R>(Supplier<String> messageSupplier, Optional<R> partialValue, Lifecycle lifecycle) implements DataResult<R> {
        public String message() {
            return messageSupplier.get();
        }

        @Override
        public Optional<R> result() {
            return Optional.empty();
        }

        @Override
        public Optional<Error<R>> error() {
            return Optional.of(this);
        }

        @Override
        public boolean hasResultOrPartial() {
            return partialValue.isPresent();
        }

        @Override
        public Optional<R> resultOrPartial() {
            return partialValue;
        }

        @Override
        public <E extends Throwable> R getOrThrow(final Function<String, E> exceptionSupplier) throws E {
            throw exceptionSupplier.apply(message());
        }

        @Override
        public <E extends Throwable> R getPartialOrThrow(final Function<String, E> exceptionSupplier) throws E {
            if (partialValue.isPresent()) {
                return partialValue.get();
            }
            throw exceptionSupplier.apply(message());
        }

        @Override
        public <T> DataResult<T> map(final Function<? super R, ? extends T> function) {
            return new Error<>(messageSupplier, partialValue.map(function), lifecycle);
        }

        @Override
        public <T> DataResult<T> flatMap(final Function<? super R, ? extends DataResult<T>> function) {
            if (partialValue.isEmpty()) {
                return new Error<>(messageSupplier, Optional.empty(), lifecycle);
            }
            final DataResult<T> second = function.apply(partialValue.get());
            final Lifecycle combined = lifecycle.add(second.lifecycle());
            if (second instanceof Error<T> e) {
                return new Error<>(() -> message() + "; " + e.message(), e.partialValue(), combined);
            }
            return new Error<>(messageSupplier, second.result(), combined);
        }

        @Override
        public DataResult<R> mapError(final UnaryOperator<String> function) {
            return new Error<>(() -> function.apply(message()), partialValue, lifecycle);
        }

        @Override
        public DataResult<R> promotePartial(final Consumer<String> onError) {
            onError.accept(message());
            return partialValue.<DataResult<R>>map(v -> new Success<>(v, lifecycle)).orElse(this);
        }

        @Override
        public DataResult<R> setPartial(final Supplier<R> partial) {
            return new Error<>(messageSupplier, Optional.ofNullable(partial.get()), lifecycle);
        }

        @Override
        public DataResult<R> setLifecycle(final Lifecycle lifecycle) {
            return new Error<>(messageSupplier, partialValue, lifecycle);
        }

        @Override
        public String toString() {
            return "DataResult.Error['" + message() + "'" + partialValue.map(v -> ": " + v).orElse("") + "]";
        }
    }
}
