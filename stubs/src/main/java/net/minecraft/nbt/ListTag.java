// Stand-in for Minecraft's ListTag (an NBT list); the real class ships with the game.
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;
import java.util.AbstractList;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/** A list of NBT values. The typed getters answer empty / the fallback when an index holds another kind. */
public final class ListTag extends AbstractList<Tag> implements Tag {
    private final List<Tag> list;

    public ListTag() {
        this(new ArrayList<>());
    }

    public ListTag(List<Tag> list) {
        this.list = list;
    }

    @Override
    public byte getId() {
        return TAG_LIST;
    }

    /** The kind of the elements, or TAG_END when empty or mixed. */
    public byte identifyRawElementType() {
        if (list.isEmpty()) {
            return TAG_END;
        }
        byte id = list.get(0).getId();
        for (Tag t : list) {
            if (t.getId() != id) {
                return TAG_COMPOUND;
            }
        }
        return id;
    }

    @Override
    public Tag get(int index) {
        return list.get(index);
    }

    @Override
    public Tag set(int index, Tag tag) {
        return list.set(index, tag);
    }

    @Override
    public void add(int index, Tag tag) {
        list.add(index, tag);
    }

    @Override
    public Tag remove(int index) {
        return list.remove(index);
    }

    @Override
    public int size() {
        return list.size();
    }

    private Optional<Tag> at(int index) {
        return index >= 0 && index < list.size() ? Optional.of(list.get(index)) : Optional.empty();
    }

    public Optional<CompoundTag> getCompound(int index) {
        return at(index).flatMap(Tag::asCompound);
    }

    public CompoundTag getCompoundOrEmpty(int index) {
        return getCompound(index).orElseGet(CompoundTag::new);
    }

    public Optional<ListTag> getList(int index) {
        return at(index).flatMap(Tag::asList);
    }

    public ListTag getListOrEmpty(int index) {
        return getList(index).orElseGet(ListTag::new);
    }

    public Optional<String> getString(int index) {
        return at(index).flatMap(Tag::asString);
    }

    public String getStringOr(int index, String fallback) {
        return getString(index).orElse(fallback);
    }

    public Optional<Integer> getInt(int index) {
        return at(index).flatMap(Tag::asInt);
    }

    public int getIntOr(int index, int fallback) {
        return getInt(index).orElse(fallback);
    }

    public Optional<Long> getLong(int index) {
        return at(index).flatMap(Tag::asLong);
    }

    public long getLongOr(int index, long fallback) {
        return getLong(index).orElse(fallback);
    }

    public Optional<Double> getDouble(int index) {
        return at(index).flatMap(Tag::asDouble);
    }

    public double getDoubleOr(int index, double fallback) {
        return getDouble(index).orElse(fallback);
    }

    public Optional<Float> getFloat(int index) {
        return at(index).flatMap(Tag::asFloat);
    }

    public float getFloatOr(int index, float fallback) {
        return getFloat(index).orElse(fallback);
    }

    public Optional<int[]> getIntArray(int index) {
        return at(index).flatMap(Tag::asIntArray);
    }

    public Optional<long[]> getLongArray(int index) {
        return at(index).flatMap(Tag::asLongArray);
    }

    @Override
    public ListTag copy() {
        List<Tag> copy = new ArrayList<>(list.size());
        for (Tag t : list) {
            copy.add(t.copy());
        }
        return new ListTag(copy);
    }

    @Override
    public void write(DataOutput out) throws IOException {
        byte type = identifyRawElementType();
        boolean mixed = list.size() > 0 && list.stream().anyMatch(t -> t.getId() != list.get(0).getId());
        if (mixed) {
            // Mixed lists are written as lists of compounds, each wrapping its value under "".
            out.writeByte(TAG_COMPOUND);
            out.writeInt(list.size());
            for (Tag t : list) {
                // In a mixed list, this stub writes any compound as it is, even one whose only key
                // is "". The game's ListTag wraps such a compound once more, so that reading it
                // back does not unwrap it into its inner value.
                CompoundTag wrap = t instanceof CompoundTag c ? c : new CompoundTag();
                if (!(t instanceof CompoundTag)) {
                    wrap.put("", t);
                }
                wrap.write(out);
            }
            return;
        }
        out.writeByte(type);
        out.writeInt(list.size());
        for (Tag t : list) {
            t.write(out);
        }
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ListTag other && list.equals(other.list);
    }

    @Override
    public int hashCode() {
        return list.hashCode();
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < list.size(); i++) {
            if (i > 0) {
                sb.append(',');
            }
            sb.append(list.get(i));
        }
        return sb.append(']').toString();
    }
}
