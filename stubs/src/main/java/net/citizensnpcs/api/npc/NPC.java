// Stand-in for Citizens's API (test server): only what AIDungeon's CitizensProvider reaches by reflection.
package net.citizensnpcs.api.npc;

import java.util.List;
import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;

/**
 * An NPC: name, entity type, trait names, and a UUID its entity takes when spawned (a PLAYER NPC is a Player entity
 * in the world that never joined the server; others are spawned as their Bukkit type, named after the NPC).
 */
public class NPC {
    /** The entity types an NPC can have (as many as the provider names). */
    public enum EntityType { PLAYER, ZOMBIE, SKELETON, CREEPER, ENDERMAN, VILLAGER }

    private final String name;
    private final EntityType type;
    private final List<String> traits;
    private volatile UUID uuid = UUID.randomUUID();
    private volatile Entity entity;

    public NPC(String name, EntityType type, String... traits) { this.name = name; this.type = type; this.traits = List.of(traits); }

    public String getName() { return name; }
    public List<String> getTraitNames() { return traits; }
    public UUID getUniqueId() { return uuid; }

    /** Spawns the NPC's entity there; false if it is already spawned or the location has no world. */
    public synchronized boolean spawn(Location location) {
        World world = location == null ? null : location.getWorld();
        if (world == null || (entity != null && !entity.isDead())) return false;
        Entity e;
        if (type == EntityType.PLAYER) {
            Location at = location.clone();
            at.setWorld(world);
            e = new Player(name, uuid, at);
            world.addEntity(e);
        } else {
            e = world.spawnEntity(location, org.bukkit.entity.EntityType.valueOf(type.name()));
            e.setCustomName(name);
            e.setCustomNameVisible(true);
        }
        entity = e;
        uuid = e.getUniqueId();
        return true;
    }
}
