// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Skeleton extends Mob {
    protected Skeleton(EntityType type, Location loc) { super(type, loc); }
}
