// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.metadata;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import org.bukkit.plugin.Plugin;

/** The stand-in's per-object metadata: key -> one value per owning plug-in. */
public class MetadataStore implements Metadatable {
    private final Map<String, Map<Plugin, MetadataValue>> values = new LinkedHashMap<>();

    public synchronized void setMetadata(String key, MetadataValue value) {
        values.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(value.getOwningPlugin(), value);
    }
    /**
     * The caller can change the lists given here. Bukkit's metadata stores return unmodifiable
     * lists, and an empty one for a missing key.
     */
    public synchronized List<MetadataValue> getMetadata(String key) {
        Map<Plugin, MetadataValue> m = values.get(key);
        return m == null ? new ArrayList<>() : new ArrayList<>(m.values());
    }
    public synchronized boolean hasMetadata(String key) { Map<Plugin, MetadataValue> m = values.get(key); return m != null && !m.isEmpty(); }
    public synchronized void removeMetadata(String key, Plugin owningPlugin) {
        Map<Plugin, MetadataValue> m = values.get(key);
        if (m != null) { m.remove(owningPlugin); if (m.isEmpty()) values.remove(key); }
    }
    public synchronized Set<String> keys() { return new java.util.LinkedHashSet<>(values.keySet()); }
    public synchronized boolean isEmpty() { return values.isEmpty(); }
}
