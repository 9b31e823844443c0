// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.configuration;

public class ConfigurationOptions {
    private final Configuration configuration;
    private boolean copyDefaults;

    protected ConfigurationOptions(Configuration configuration) { this.configuration = configuration; }

    public Configuration configuration() { return configuration; }
    public boolean copyDefaults() { return copyDefaults; }
    public ConfigurationOptions copyDefaults(boolean value) { copyDefaults = value; return this; }
    /**
     * Fixed here; Bukkit's is settable.
     */
    public char pathSeparator() { return '.'; }
}
