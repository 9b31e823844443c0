// Stand-in for MythicMobs's API (test server): only what AIDungeon's MythicMobsProvider reaches by reflection.
package io.lumine.mythic.core.mobs;

import org.bukkit.entity.Entity;

/** A spawned MythicMob: the Bukkit entity carrying it. */
public class ActiveMob {
    private final Entity entity;

    ActiveMob(Entity entity) { this.entity = entity; }

    public Entity getBukkitEntity() { return entity; }
}
