// Stand-in for Minecraft 1.21.1 net.minecraft.network.syncher.SynchedEntityData: only what this mod calls.
package net.minecraft.network.syncher;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class SynchedEntityData {
    private static final int MAX_ID_VALUE = 254;
    /** Next free id for each holder class, counted on from its superclass like the game does. */
    private static final Map<Class<?>, Integer> ID_REGISTRY = new HashMap<>();

    private final SyncedDataHolder entity;
    private final DataItem<?>[] itemsById;
    private boolean isDirty;

    private SynchedEntityData(SyncedDataHolder entity, DataItem<?>[] itemsById) {
        this.entity = entity;
        this.itemsById = itemsById;
    }

    public static <T> EntityDataAccessor<T> defineId(Class<? extends SyncedDataHolder> clazz, EntityDataSerializer<T> serializer) {
        synchronized (ID_REGISTRY) {
            int id;
            if (ID_REGISTRY.containsKey(clazz)) {
                id = ID_REGISTRY.get(clazz) + 1;
            } else {
                int parent = 0;
                Class<?> c = clazz;
                while (c != Object.class && c != null) {
                    c = c.getSuperclass();
                    if (ID_REGISTRY.containsKey(c)) {
                        parent = ID_REGISTRY.get(c) + 1;
                        break;
                    }
                }
                id = parent;
            }
            if (id > MAX_ID_VALUE) {
                throw new IllegalArgumentException("Data value id is too big with " + id + "! (Max is " + MAX_ID_VALUE + ")");
            }
            ID_REGISTRY.put(clazz, id);
            return serializer.createAccessor(id);
        }
    }

    @SuppressWarnings("unchecked")
    private <T> DataItem<T> getItem(EntityDataAccessor<T> key) {
        // An id beyond the array gives an IllegalArgumentException here, where the game indexes
        // its array without this check.
        DataItem<?> item = key.id() < this.itemsById.length ? this.itemsById[key.id()] : null;
        if (item == null) {
            throw new IllegalArgumentException("Unknown data value " + key + " for " + this.entity);
        }
        return (DataItem<T>) item;
    }

    public <T> T get(EntityDataAccessor<T> key) {
        return this.getItem(key).getValue();
    }

    public <T> void set(EntityDataAccessor<T> key, T value) {
        this.set(key, value, false);
    }

    public <T> void set(EntityDataAccessor<T> key, T value, boolean force) {
        DataItem<T> item = this.getItem(key);
        if (force || !Objects.equals(value, item.getValue())) {
            item.setValue(value);
            this.entity.onSyncedDataUpdated(key);
            item.setDirty(true);
            this.isDirty = true;
        }
    }

    public boolean isDirty() { return this.isDirty; }

    public boolean hasItem(EntityDataAccessor<?> key) {
        return key.id() < this.itemsById.length && this.itemsById[key.id()] != null;
    }

    public static class DataItem<T> {
        final EntityDataAccessor<T> accessor;
        T value;
        private final T initialValue;
        private boolean dirty;

        public DataItem(EntityDataAccessor<T> accessor, T value) {
            this.accessor = accessor;
            this.initialValue = value;
            this.value = value;
        }

        public EntityDataAccessor<T> getAccessor() { return this.accessor; }

        public void setValue(T value) { this.value = value; }

        public T getValue() { return this.value; }

        public boolean isDirty() { return this.dirty; }

        public void setDirty(boolean dirty) { this.dirty = dirty; }

        public boolean isSetToDefault() { return Objects.equals(this.initialValue, this.value); }
    }

    public static class Builder {
        private final SyncedDataHolder entity;
        private final Map<Integer, DataItem<?>> items = new HashMap<>();

        public Builder(SyncedDataHolder entity) {
            this.entity = entity;
        }

        public <T> Builder define(EntityDataAccessor<T> key, T value) {
            int id = key.id();
            if (this.items.containsKey(id)) {
                throw new IllegalArgumentException("Duplicate id value for " + id + "!");
            }
            this.items.put(id, new DataItem<>(key, value));
            return this;
        }

        public SynchedEntityData build() {
            int max = -1;
            for (int id : this.items.keySet()) {
                max = Math.max(max, id);
            }
            // Ids that were never defined stay null in this array, whereas the game's builder
            // throws for any id left undefined.
            DataItem<?>[] array = new DataItem<?>[max + 1];
            for (Map.Entry<Integer, DataItem<?>> e : this.items.entrySet()) {
                array[e.getKey()] = e.getValue();
            }
            return new SynchedEntityData(this.entity, array);
        }
    }
}
