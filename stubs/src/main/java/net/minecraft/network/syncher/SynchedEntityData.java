// Stand-in for Minecraft's SynchedEntityData (an entity's values kept in step between server and client); the real class ships with the game.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

/**
 * The synced values of one entity, by accessor id. Setting a changed value marks it dirty and tells the
 * owner through {@link SyncedDataHolder#onSyncedDataUpdated(EntityDataAccessor)}.
 */
public class SynchedEntityData {
    private static final Map<Class<?>, Integer> LAST_ID_BY_CLASS = new HashMap<>();

    private final SyncedDataHolder entity;
    private final Map<Integer, DataItem<?>> items;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, Map<Integer, DataItem<?>> items) {
        this.entity = entity;
        this.items = items;
    }

    /**
     * A new accessor for {@code clazz}: ids continue after the highest id of its superclasses, so a
     * subclass never reuses a parent's id.
     */
    public static synchronized <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz,
            EntityDataSerializer<T> serializer) {
        int id;
        if (LAST_ID_BY_CLASS.containsKey(clazz)) {
            id = LAST_ID_BY_CLASS.get(clazz) + 1;
        } else {
            int parentLast = -1;
            for (Class<?> c = clazz.getSuperclass(); c != null; c = c.getSuperclass()) {
                if (LAST_ID_BY_CLASS.containsKey(c)) {
                    parentLast = LAST_ID_BY_CLASS.get(c);
                    break;
                }
            }
            id = parentLast + 1;
        }
        if (id > 254) {
            throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is 254)");
        }
        LAST_ID_BY_CLASS.put(clazz, id);
        return serializer.createAccessor(id);
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> accessor) {
        DataItem<?> item = items.get(accessor.id());
        if (item == null) {
            throw new IllegalArgumentException("Unknown synced data " + accessor + " for " + entity);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> accessor) {
        return getItem(accessor).getValue();
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value) {
        set(accessor, value, false);
    }

    public <T> void set(EntityDataAccessor<T> accessor, T value, boolean force) {
        DataItem<T> item = getItem(accessor);
        if (force || !java.util.Objects.equals(value, item.getValue())) {
            item.setValue(value);
            entity.onSyncedDataUpdated(accessor);
            item.setDirty(true);
            isDirty = true;
        }
    }

    public boolean isDirty() {
        return isDirty;
    }

    /** The changed values since the last call, which the server sends to the clients; they count as sent. */
    public java.util.List<DataValue<?>> packDirty() {
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        if (isDirty) {
            for (DataItem<?> item : items.values()) {
                if (item.isDirty()) {
                    item.setDirty(false);
                    out.add(item.value());
                }
            }
        }
        isDirty = false;
        return out;
    }

    /** The values that differ from their defaults, which a client that starts seeing the entity is sent. */
    public java.util.List<DataValue<?>> getNonDefaultValues() {
        java.util.List<DataValue<?>> out = new java.util.ArrayList<>();
        for (DataItem<?> item : items.values()) {
            if (!item.isSetToDefault()) out.add(item.value());
        }
        return out;
    }

    /** Takes the values the server sent: each is set, then the owner is told of them. */
    public void assignValues(java.util.List<DataValue<?>> values) {
        for (DataValue<?> value : values) assign(getItem(accessorOf(value)), value);
        entity.onSyncedDataUpdated(values);
    }

    @SuppressWarnings("unchecked")
    private static <T> void assign(DataItem<T> item, DataValue<?> value) {
        item.setValue((T) value.value());
    }

    /** The accessor of a sent value. */
    public EntityDataAccessor<?> accessorOf(DataValue<?> value) {
        DataItem<?> item = items.get(value.id());
        if (item == null) {
            throw new IllegalArgumentException("Unknown synced data id " + value.id());
        }
        return item.getAccessor();
    }

    /** One synced value with its default. */
    public static class DataItem<T> {
        private final EntityDataAccessor<T> accessor;
        private final T initialValue;
        private T value;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() {
            return accessor;
        }

        public void setValue(T value) {
            this.value = value;
        }

        public T getValue() {
            return value;
        }

        public boolean isDirty() {
            return dirty;
        }

        public boolean isSetToDefault() {
            return java.util.Objects.equals(value, initialValue);
        }

        public void setDirty(boolean dirty) {
            this.dirty = dirty;
        }

        public DataValue<T> value() {
            return DataValue.create(accessor, value);
        }
    }

    /** A value as sent between sides. */
    public record DataValue<T>(int id, EntityDataSerializer<T> serializer, T value) {
        public static <T> DataValue<T> create(EntityDataAccessor<T> accessor, T value) {
            EntityDataSerializer<T> serializer = accessor.serializer();
            return new DataValue<>(accessor.id(), serializer, serializer.copy(value));
        }
    }

    /** Collects an entity's synced values with their defaults. */
    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new TreeMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> accessor, T value) {
            if (items.containsKey(accessor.id())) {
                throw new IllegalArgumentException("Duplicate id value for " + accessor.id() + "!");
            }
            items.put(accessor.id(), new DataItem<>(accessor, value));
            return this;
        }

        public SynchedEntityData build() {
            return new SynchedEntityData(entity, items);
        }
    }
}
