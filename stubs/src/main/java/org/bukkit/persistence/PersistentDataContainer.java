// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.persistence;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import org.bukkit.NamespacedKey;

/** Values by key, stored in primitive form; reading with another primitive type fails as in Bukkit. */
public class PersistentDataContainer {
    private final Map<NamespacedKey, Object> values = new LinkedHashMap<>();
    private static final PersistentDataType.PersistentDataAdapterContext CONTEXT = new PersistentDataType.PersistentDataAdapterContext() {};

    public synchronized <P, C> void set(NamespacedKey key, PersistentDataType<P, C> type, C value) {
        // A null value is stored here, which leaves has(key) true and get null. Bukkit rejects a
        // null value with IllegalArgumentException.
        values.put(key, type.toPrimitive(value, CONTEXT));
    }
    public synchronized <P, C> boolean has(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        return v != null && type.getPrimitiveType().isInstance(v);
    }
    public synchronized boolean has(NamespacedKey key) { return values.containsKey(key); }
    public synchronized <P, C> C get(NamespacedKey key, PersistentDataType<P, C> type) {
        Object v = values.get(key);
        if (v == null) return null;
        if (!type.getPrimitiveType().isInstance(v))
            throw new IllegalArgumentException("The found tag instance (" + v.getClass().getSimpleName() + ") cannot store " + type.getPrimitiveType().getSimpleName());
        return type.fromPrimitive(type.getPrimitiveType().cast(v), CONTEXT);
    }
    public <P, C> C getOrDefault(NamespacedKey key, PersistentDataType<P, C> type, C def) { C v = has(key, type) ? get(key, type) : null; return v != null ? v : def; }
    public synchronized void remove(NamespacedKey key) { values.remove(key); }
    public synchronized Set<NamespacedKey> getKeys() { return new LinkedHashSet<>(values.keySet()); }
    public synchronized boolean isEmpty() { return values.isEmpty(); }

    /** Stand-in: a copy (item metas are copied on get/set). */
    public synchronized PersistentDataContainer copy() { PersistentDataContainer c = new PersistentDataContainer(); c.values.putAll(values); return c; }
    @Override public synchronized boolean equals(Object o) { return o instanceof PersistentDataContainer p && p.values.equals(values); }
    @Override public synchronized int hashCode() { return values.hashCode(); }
    @Override public synchronized String toString() { return values.toString(); }
}
