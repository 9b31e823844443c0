// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.configuration;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class MemorySection implements ConfigurationSection {
    protected final Map<String, Object> map = new LinkedHashMap<>();
    private final Configuration root;
    private final ConfigurationSection parent;
    private final String path, fullPath;

    /** For the root (a Configuration). */
    protected MemorySection() {
        if (!(this instanceof Configuration)) throw new IllegalStateException("Cannot construct a root MemorySection when not a Configuration");
        this.root = (Configuration) this; this.parent = null; this.path = ""; this.fullPath = "";
    }
    protected MemorySection(ConfigurationSection parent, String path) {
        this.parent = parent; this.path = path; this.root = parent.getRoot();
        this.fullPath = createPath(parent, path);
    }

    public static String createPath(ConfigurationSection section, String key) {
        String parentPath = section.getCurrentPath();
        return parentPath == null || parentPath.isEmpty() ? key : key == null || key.isEmpty() ? parentPath : parentPath + "." + key;
    }

    public String getName() { return path; }
    public String getCurrentPath() { return fullPath; }
    public Configuration getRoot() { return root; }
    public ConfigurationSection getParent() { return parent; }

    private boolean copyDefaults() { return root != null && root.options().copyDefaults(); }

    public Set<String> getKeys(boolean deep) {
        Set<String> out = new LinkedHashSet<>();
        if (copyDefaults()) { ConfigurationSection d = getDefaultSection(); if (d != null) out.addAll(d.getKeys(deep)); }
        collect(this, out, null, deep);
        return out;
    }
    public Map<String, Object> getValues(boolean deep) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (copyDefaults()) { ConfigurationSection d = getDefaultSection(); if (d != null) out.putAll(d.getValues(deep)); }
        collect(this, null, out, deep);
        return out;
    }
    private static void collect(MemorySection s, Set<String> keys, Map<String, Object> values, boolean deep) {
        for (Map.Entry<String, Object> e : s.map.entrySet()) {
            String p = e.getKey();
            if (keys != null) keys.add(p);
            if (values != null) values.put(p, e.getValue());
            if (deep && e.getValue() instanceof MemorySection sub) {
                Set<String> k2 = keys == null ? null : new LinkedHashSet<>();
                Map<String, Object> v2 = values == null ? null : new LinkedHashMap<>();
                collect(sub, k2, v2, true);
                if (k2 != null) for (String k : k2) keys.add(p + "." + k);
                if (v2 != null) for (Map.Entry<String, Object> x : v2.entrySet()) values.put(p + "." + x.getKey(), x.getValue());
            }
        }
    }

    public boolean contains(String path) { return contains(path, false); }
    public boolean contains(String path, boolean ignoreDefault) { return (ignoreDefault ? get(path, null) : get(path)) != null; }
    public boolean isSet(String path) { return copyDefaults() ? contains(path) : get(path, null) != null; }

    public Object get(String path) { return get(path, getDefault(path)); }
    public Object get(String path, Object def) {
        if (path == null) throw new IllegalArgumentException("Path cannot be null");
        if (path.isEmpty()) return this;
        MemorySection section = this;
        int i1 = -1, i2;
        // Paths are split on a fixed '.', whereas Bukkit splits on the root's configurable path
        // separator.
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            section = (MemorySection) section.getConfigurationSectionRaw(path.substring(i2, i1));
            if (section == null) return def;
        }
        String key = path.substring(i2);
        Object r = section.map.get(key);
        return r == null ? def : r;
    }
    /** Stand-in helper: the direct child section (no defaults). */
    public ConfigurationSection getConfigurationSectionRaw(String key) {
        Object o = map.get(key);
        return o instanceof ConfigurationSection s ? s : null;
    }

    public void set(String path, Object value) {
        if (path == null || path.isEmpty()) throw new IllegalArgumentException("Cannot set to an empty path");
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection sub = section.getConfigurationSectionRaw(node);
            if (sub == null) { if (value == null) return; sub = section.createSection(node); }
            section = (MemorySection) sub;
        }
        String key = path.substring(i2);
        if (value == null) section.map.remove(key); else section.map.put(key, value);
    }

    public ConfigurationSection createSection(String path) {
        MemorySection section = this;
        int i1 = -1, i2;
        while ((i1 = path.indexOf('.', i2 = i1 + 1)) != -1) {
            String node = path.substring(i2, i1);
            ConfigurationSection sub = section.getConfigurationSectionRaw(node);
            section = (MemorySection) (sub == null ? section.createSection(node) : sub);
        }
        String key = path.substring(i2);
        MemorySection result = new MemorySection(section, key);
        section.map.put(key, result);
        return result;
    }
    public ConfigurationSection createSection(String path, Map<?, ?> values) {
        ConfigurationSection section = createSection(path);
        for (Map.Entry<?, ?> e : values.entrySet()) {
            if (e.getValue() instanceof Map<?, ?> m) section.createSection(e.getKey().toString(), m);
            else section.set(e.getKey().toString(), e.getValue());
        }
        return section;
    }

    // ---- typed getters (Bukkit's rules: the default is used when the value is missing or of another type)
    public String getString(String path) { Object d = getDefault(path); return getString(path, d != null ? d.toString() : null); }
    public String getString(String path, String def) { Object v = get(path, def); return v != null && !(v instanceof ConfigurationSection) ? v.toString() : def; }
    public boolean isString(String path) { return get(path) instanceof String; }
    public int getInt(String path) { Object d = getDefault(path); return getInt(path, d instanceof Number n ? n.intValue() : 0); }
    public int getInt(String path, int def) { Object v = get(path, def); return v instanceof Number n ? n.intValue() : def; }
    public boolean isInt(String path) { return get(path) instanceof Integer; }
    public boolean getBoolean(String path) { Object d = getDefault(path); return getBoolean(path, d instanceof Boolean b && b); }
    public boolean getBoolean(String path, boolean def) { Object v = get(path, def); return v instanceof Boolean b ? b : def; }
    public boolean isBoolean(String path) { return get(path) instanceof Boolean; }
    public double getDouble(String path) { Object d = getDefault(path); return getDouble(path, d instanceof Number n ? n.doubleValue() : 0); }
    public double getDouble(String path, double def) { Object v = get(path, def); return v instanceof Number n ? n.doubleValue() : def; }
    public boolean isDouble(String path) { return get(path) instanceof Double; }
    public long getLong(String path) { Object d = getDefault(path); return getLong(path, d instanceof Number n ? n.longValue() : 0); }
    public long getLong(String path, long def) { Object v = get(path, def); return v instanceof Number n ? n.longValue() : def; }
    /**
     * Integer values also count as long here, whereas Bukkit's isLong is true only for Long
     * values.
     */
    public boolean isLong(String path) { Object v = get(path); return v instanceof Long || v instanceof Integer; }
    public List<?> getList(String path) { Object d = getDefault(path); return getList(path, d instanceof List<?> l ? l : null); }
    public List<?> getList(String path, List<?> def) { Object v = get(path, def); return v instanceof List<?> l ? l : def; }
    public boolean isList(String path) { return get(path) instanceof List; }
    public List<String> getStringList(String path) {
        List<String> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof String || o instanceof Number || o instanceof Boolean || o instanceof Character) out.add(String.valueOf(o));
        return out;
    }
    public List<Integer> getIntegerList(String path) {
        List<Integer> out = new ArrayList<>();
        List<?> l = getList(path);
        // Character elements are dropped here, whereas Bukkit adds their char code as an integer.
        if (l != null) for (Object o : l) {
            if (o instanceof Number n) out.add(n.intValue());
            else if (o instanceof String s) { try { out.add(Integer.valueOf(s.trim())); } catch (NumberFormatException ignored) {} }
        }
        return out;
    }
    public List<Double> getDoubleList(String path) {
        List<Double> out = new ArrayList<>();
        List<?> l = getList(path);
        // Character elements are dropped here, whereas Bukkit adds their char code as a double.
        if (l != null) for (Object o : l) {
            if (o instanceof Number n) out.add(n.doubleValue());
            else if (o instanceof String s) { try { out.add(Double.valueOf(s.trim())); } catch (NumberFormatException ignored) {} }
        }
        return out;
    }
    public List<Map<?, ?>> getMapList(String path) {
        List<Map<?, ?>> out = new ArrayList<>();
        List<?> l = getList(path);
        if (l != null) for (Object o : l) if (o instanceof Map<?, ?> m) out.add(m);
        return out;
    }
    public ConfigurationSection getConfigurationSection(String path) {
        Object v = get(path, null);
        if (v != null) return v instanceof ConfigurationSection s ? s : null;
        v = get(path, getDefault(path));
        return v instanceof ConfigurationSection ? createSection(path) : null;
    }
    public boolean isConfigurationSection(String path) { return get(path) instanceof ConfigurationSection; }

    // ---- defaults
    public ConfigurationSection getDefaultSection() {
        Configuration defaults = root == null ? null : root.getDefaults();
        if (defaults == null) return null;
        if (fullPath.isEmpty()) return defaults;
        return defaults.isConfigurationSection(fullPath) ? defaults.getConfigurationSection(fullPath) : null;
    }
    protected Object getDefault(String path) {
        Configuration defaults = root == null ? null : root.getDefaults();
        return defaults == null ? null : defaults.get(createPath(this, path));
    }
    public void addDefault(String path, Object value) {
        if (this == root) throw new UnsupportedOperationException("Unsupported addDefault(String, Object) implementation");
        root.addDefault(createPath(this, path), value);
    }

    @Override public String toString() {
        return getClass().getSimpleName() + "[path='" + fullPath + "', root='" + (root == null ? null : root.getClass().getSimpleName()) + "']";
    }
}
