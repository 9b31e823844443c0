// Stand-in for EliteMobs's API (test server): only what AIDungeon's EliteMobsProvider reaches by reflection.
package com.magmaguy.elitemobs.mobconstructor;

import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.LivingEntity;

/** An elite: name, base entity type, level; the living entity once spawned (null for a configured boss). */
public class EliteEntity {
    private final String name;
    private final EntityType entityType;
    private final int level;
    private final LivingEntity livingEntity;

    public EliteEntity(String name, EntityType entityType, int level) { this(name, entityType, level, null); }
    private EliteEntity(String name, EntityType entityType, int level, LivingEntity livingEntity) {
        this.name = name; this.entityType = entityType; this.level = level; this.livingEntity = livingEntity;
    }

    public String getName() { return name; }
    public LivingEntity getLivingEntity() { return livingEntity; }

    /** Stand-in: spawns this boss's base entity there, named "Lvl N name" (null if the location has no world). */
    public EliteEntity standInSpawn(Location location) {
        World world = location == null ? null : location.getWorld();
        if (world == null) return null;
        LivingEntity entity = (LivingEntity) world.spawnEntity(location, entityType);
        entity.setCustomName("Lvl " + level + " " + name);
        entity.setCustomNameVisible(true);
        return new EliteEntity(name, entityType, level, entity);
    }
}
