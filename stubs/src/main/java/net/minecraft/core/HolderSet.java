// Stand-in for Minecraft's HolderSet (a list of holders, possibly a named tag); the real class ships with the game.
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    List<Holder<T>> contents();

    default Stream<Holder<T>> stream() {
        return contents().stream();
    }

    default int size() {
        return contents().size();
    }

    default Holder<T> get(int index) {
        return contents().get(index);
    }

    /**
     * Matches an entry that is the same holder or holds the same bound value; the game's Direct
     * set checks membership in a set of its holders and its Named set checks the holder's tags.
     */
    default boolean contains(Holder<T> holder) {
        for (Holder<T> h : contents()) {
            if (h.is(holder)) {
                return true;
            }
        }
        return false;
    }

    default Optional<TagKey<T>> unwrapKey() {
        return Optional.empty();
    }

    @Override
    default Iterator<Holder<T>> iterator() {
        return contents().iterator();
    }

    @SafeVarargs
    static <T> HolderSet<T> direct(Holder<T>... holders) {
        return new Direct<>(List.of(holders));
    }

    static <T> HolderSet<T> direct(List<? extends Holder<T>> holders) {
        return new Direct<>(List.copyOf(holders));
    }

    static <T> HolderSet<T> empty() {
        return new Direct<>(List.of());
    }

    /** A plain list of holders. */
    record Direct<T>(List<Holder<T>> contents) implements HolderSet<T> {
    }

    /** The holders of a tag; filled when tags are bound. */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private final List<Holder<T>> contents = new ArrayList<>();

        public Named(TagKey<T> key) {
            this.key = key;
        }

        public TagKey<T> key() {
            return key;
        }

        public void bind(List<? extends Holder<T>> holders) {
            contents.clear();
            contents.addAll(holders);
        }

        @Override
        public List<Holder<T>> contents() {
            return contents;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() {
            return Optional.of(key);
        }
    }
}
