// Stand-in for Paper (not the real Paper API): typed values stored under namespaced keys on an item or entity.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.Map;

import org.bukkit.NamespacedKey;

public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();

    public <T> boolean has(NamespacedKey key, PersistentDataType<T> type) {
        return type.getComplexType().isInstance(values.get(checked(key)));
    }

    /**
     * A value stored under another type gives null here, unlike Paper, which throws
     * IllegalArgumentException.
     */
    public <T> T get(NamespacedKey key, PersistentDataType<T> type) {
        return has(key, type) ? type.getComplexType().cast(values.get(key)) : null;
    }

    public <T> T getOrDefault(NamespacedKey key, PersistentDataType<T> type, T defaultValue) {
        return has(key, type) ? get(key, type) : defaultValue;
    }

    /**
     * A null value is stored here, unlike Paper, which refuses it.
     */
    public <T> void set(NamespacedKey key, PersistentDataType<T> type, T value) {
        values.put(checked(key), type.getComplexType().cast(value));
    }

    /** As Paper does, a null key is refused. */
    private static NamespacedKey checked(NamespacedKey key) {
        if (key == null) throw new IllegalArgumentException("The NamespacedKey key cannot be null");
        return key;
    }

    public boolean isEmpty() { return values.isEmpty(); }

    public PersistentDataContainer copy() {
        PersistentDataContainer copy = new PersistentDataContainer();
        copy.values.putAll(values);
        return copy;
    }

    @Override
    public boolean equals(Object o) { return o instanceof PersistentDataContainer c && values.equals(c.values); }

    @Override
    public int hashCode() { return values.hashCode(); }

    @Override
    public String toString() { return values.toString(); }
}
