// Stand-in for MythicMobs's API (test server): only what AIDungeon's MythicMobsProvider reaches by reflection.
package io.lumine.mythic.core.mobs;

import org.bukkit.entity.Entity;

/** A spawned MythicMob: the Bukkit entity carrying it, and its level. */
public class ActiveMob {
    private final Entity entity;
    private final double level;

    ActiveMob(Entity entity, double level) { this.entity = entity; this.level = level; }

    public Entity getBukkitEntity() { return entity; }
    public double getLevel() { return level; }
}
