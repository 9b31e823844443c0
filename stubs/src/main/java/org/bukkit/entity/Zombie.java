// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Zombie extends Mob {
    private boolean baby;
    protected Zombie(EntityType type, Location loc) { super(type, loc); }
    public boolean isBaby() { return baby; }
    public void setBaby(boolean baby) { this.baby = baby; }
}
