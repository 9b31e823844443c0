// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.metadata;

import org.bukkit.plugin.Plugin;

public interface MetadataValue {
    Object value();
    int asInt();
    long asLong();
    double asDouble();
    boolean asBoolean();
    String asString();
    Plugin getOwningPlugin();
    void invalidate();
}
