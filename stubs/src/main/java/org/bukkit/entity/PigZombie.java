// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class PigZombie extends Zombie {
    private boolean angry;
    protected PigZombie(Location loc) { super(EntityType.ZOMBIFIED_PIGLIN, loc); }
    public boolean isAngry() { return angry; }
    public void setAngry(boolean angry) { this.angry = angry; }
}
