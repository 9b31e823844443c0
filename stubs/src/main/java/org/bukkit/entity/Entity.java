// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.metadata.MetadataStore;
import org.bukkit.metadata.MetadataValue;
import org.bukkit.metadata.Metadatable;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataHolder;
import org.bukkit.plugin.Plugin;
import org.bukkit.util.Vector;

public class Entity implements Metadatable, PersistentDataHolder {
    private static final AtomicInteger IDS = new AtomicInteger(1);

    private final int id = IDS.getAndIncrement();
    private final UUID uuid;
    private final EntityType type;
    protected volatile Location location;
    private String customName;
    private boolean customNameVisible, persistent = true, glowing, invulnerable, silent;
    protected volatile boolean dead;
    private Vector velocity = new Vector();
    private final MetadataStore metadata = new MetadataStore();
    private final PersistentDataContainer pdc = new PersistentDataContainer();

    protected Entity(EntityType type, Location location) { this(type, location, UUID.randomUUID()); }
    protected Entity(EntityType type, Location location, UUID uuid) { this.type = type; this.location = location.clone(); this.uuid = uuid; }

    /** Creates the right class for the type (as World.spawnEntity does). */
    public static Entity create(EntityType type, Location loc) {
        return switch (type) {
            case ZOMBIE, HUSK, DROWNED, ZOMBIE_VILLAGER -> new Zombie(type, loc);
            case ZOMBIFIED_PIGLIN -> new PigZombie(loc);
            case SKELETON, STRAY, WITHER_SKELETON -> new Skeleton(type, loc);
            case VILLAGER -> new Villager(loc);
            case PLAYER -> throw new IllegalArgumentException("Cannot spawn a player");
            // Living types without their own class here, such as CREEPER, become plain Mob
            // objects, where a server returns a type-specific entity.
            default -> type.isAlive() ? new Mob(type, loc) : new Entity(type, loc);
        };
    }

    public int getEntityId() { return id; }
    public UUID getUniqueId() { return uuid; }
    public EntityType getType() { return type; }
    public Server getServer() { return Bukkit.getServer(); }
    public String getName() { return customName != null ? customName : defaultName(); }
    protected String defaultName() {
        String n = type.name().toLowerCase().replace('_', ' ');
        return Character.toUpperCase(n.charAt(0)) + n.substring(1);
    }
    public Location getLocation() { return location.clone(); }
    public Location getLocation(Location loc) {
        if (loc != null) { Location l = location; loc.setWorld(l.getWorld()); loc.setX(l.getX()); loc.setY(l.getY()); loc.setZ(l.getZ()); loc.setYaw(l.getYaw()); loc.setPitch(l.getPitch()); }
        return loc;
    }
    public World getWorld() { return location.getWorld(); }

    public boolean teleport(Location to) {
        if (dead) return false;
        World old = getWorld();
        location = to.clone();
        if (old != to.getWorld()) { if (old != null) old.removeEntity(this); to.getWorld().addEntity(this); }
        return true;
    }
    public boolean teleport(Entity destination) { return teleport(destination.getLocation()); }

    public List<Entity> getNearbyEntities(double x, double y, double z) {
        List<Entity> out = new ArrayList<>(getWorld().getNearbyEntities(location, x, y, z));
        out.remove(this);
        return out;
    }

    public String getCustomName() { return customName; }
    public void setCustomName(String name) { this.customName = name; }
    public boolean isCustomNameVisible() { return customNameVisible; }
    public void setCustomNameVisible(boolean flag) { this.customNameVisible = flag; }
    public boolean isPersistent() { return persistent; }
    public void setPersistent(boolean persistent) { this.persistent = persistent; }
    public boolean isGlowing() { return glowing; }
    public void setGlowing(boolean glowing) { this.glowing = glowing; }
    public boolean isInvulnerable() { return invulnerable; }
    public void setInvulnerable(boolean flag) { this.invulnerable = flag; }
    public boolean isSilent() { return silent; }
    public void setSilent(boolean flag) { this.silent = flag; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector v) { this.velocity = v.clone(); }

    public void remove() { dead = true; World w = getWorld(); if (w != null) w.removeEntity(this); }
    public boolean isDead() { return dead; }
    /**
     * Only the dead flag counts here; on a server isValid also turns false once the entity has
     * left its world or its chunk is unloaded.
     */
    public boolean isValid() { return !dead; }

    public PersistentDataContainer getPersistentDataContainer() { return pdc; }
    public void setMetadata(String key, MetadataValue value) { metadata.setMetadata(key, value); }
    public List<MetadataValue> getMetadata(String key) { return metadata.getMetadata(key); }
    public boolean hasMetadata(String key) { return metadata.hasMetadata(key); }
    public void removeMetadata(String key, Plugin plugin) { metadata.removeMetadata(key, plugin); }

    /**
     * Entities are equal here when their UUIDs match. CraftBukkit compares entity ids instead, so
     * two objects made with the same UUID are equal here but would not be on a server.
     */
    @Override public boolean equals(Object o) { return o instanceof Entity e && e.uuid.equals(uuid); }
    @Override public int hashCode() { return uuid.hashCode(); }
    @Override public String toString() { return getClass().getSimpleName() + "{" + type + "," + uuid + "}"; }
}
