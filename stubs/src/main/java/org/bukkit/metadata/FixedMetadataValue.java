// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public class FixedMetadataValue implements MetadataValue {
    private final Plugin owner;
    private final Object value;

    public FixedMetadataValue(Plugin owningPlugin, Object value) { this.owner = owningPlugin; this.value = value; }

    public Object value() { return value; }
    /**
     * Text is parsed as a double here, so "3.7" gives 3, where Bukkit's integer parse gives 0.
     */
    public int asInt() { return value instanceof Number n ? n.intValue() : value == null ? 0 : parse(value.toString()).intValue(); }
    public long asLong() { return value instanceof Number n ? n.longValue() : value == null ? 0 : parse(value.toString()).longValue(); }
    public double asDouble() { return value instanceof Number n ? n.doubleValue() : value == null ? 0 : parse(value.toString()).doubleValue(); }
    public boolean asBoolean() { return value instanceof Boolean b ? b : value instanceof Number n ? n.intValue() != 0 : value != null && Boolean.parseBoolean(value.toString()); }
    public String asString() { return value == null ? "" : value.toString(); }
    public Plugin getOwningPlugin() { return owner; }
    public void invalidate() {}
    private static Double parse(String s) { try { return Double.parseDouble(s.trim()); } catch (NumberFormatException e) { return 0.0; } }
    @Override public String toString() { return String.valueOf(value); }
}
