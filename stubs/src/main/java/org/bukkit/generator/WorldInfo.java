// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.generator;

import java.util.UUID;
import org.bukkit.World;

public interface WorldInfo {
    String getName();
    UUID getUID();
    World.Environment getEnvironment();
    long getSeed();
    int getMinHeight();
    int getMaxHeight();
}
