// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.configuration;

import java.util.Map;

/** A root section, with defaults and options. */
public interface Configuration extends ConfigurationSection {
    void addDefaults(Map<String, Object> defaults);
    void addDefaults(Configuration defaults);
    void setDefaults(Configuration defaults);
    Configuration getDefaults();
    ConfigurationOptions options();
}
