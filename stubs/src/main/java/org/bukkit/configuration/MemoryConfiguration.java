// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.configuration;

import java.util.Map;

public class MemoryConfiguration extends MemorySection implements Configuration {
    protected Configuration defaults;
    protected ConfigurationOptions options;

    public MemoryConfiguration() {}
    public MemoryConfiguration(Configuration defaults) { this.defaults = defaults; }

    @Override public void addDefault(String path, Object value) {
        if (defaults == null) defaults = new MemoryConfiguration();
        defaults.set(path, value);
    }
    public void addDefaults(Map<String, Object> values) { for (Map.Entry<String, Object> e : values.entrySet()) addDefault(e.getKey(), e.getValue()); }
    public void addDefaults(Configuration values) { for (Map.Entry<String, Object> e : values.getValues(true).entrySet()) if (!(e.getValue() instanceof ConfigurationSection)) addDefault(e.getKey(), e.getValue()); }
    /**
     * Null is accepted here and clears the defaults, whereas Bukkit rejects a null argument.
     */
    public void setDefaults(Configuration defaults) { this.defaults = defaults; }
    public Configuration getDefaults() { return defaults; }
    @Override public ConfigurationSection getParent() { return null; }
    public ConfigurationOptions options() { if (options == null) options = new ConfigurationOptions(this); return options; }
}
