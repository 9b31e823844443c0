// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import org.bukkit.Location;

public class Mob extends LivingEntity {
    private LivingEntity target;

    protected Mob(EntityType type, Location loc) { super(type, loc); }

    public LivingEntity getTarget() { return target; }
    public void setTarget(LivingEntity target) { this.target = target; }
}
