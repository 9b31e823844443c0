// Stand-in for MythicMobs's API (test server): only what AIDungeon's MythicMobsProvider reaches by reflection.
package io.lumine.mythic.core.mobs;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.entity.Entity;

/**
 * The mob manager: mob types by internal name (as in MythicMobs, a ConcurrentHashMap, so getMobTypes() is its values
 * view). spawnMob spawns the type's base entity with its display name, at level 1 unless one is given, and keeps it as
 * an active mob; an unknown internal name spawns nothing (null).
 */
public class MobExecutor {
    private final Map<String, MobType> mobTypes = new ConcurrentHashMap<>();
    private final Map<UUID, ActiveMob> activeMobs = new ConcurrentHashMap<>();

    public MobExecutor(Collection<MobType> types) { for (MobType t : types) mobTypes.put(t.internalName, t); }

    public Collection<MobType> getMobTypes() { return mobTypes.values(); }

    public Set<String> getMobNames() { return Collections.unmodifiableSet(new LinkedHashSet<>(mobTypes.keySet())); }

    public MobType getMythicMob(String internalName) { return internalName == null ? null : mobTypes.get(internalName); }

    public ActiveMob spawnMob(String internalName, Location location) { return spawnMob(internalName, location, 1); }

    public ActiveMob spawnMob(String internalName, Location location, double level) {
        MobType type = getMythicMob(internalName);
        World world = location == null ? null : location.getWorld();
        if (type == null || world == null) return null;
        Entity entity = world.spawnEntity(location, type.entityType);
        entity.setCustomName(type.displayName);
        entity.setCustomNameVisible(true);
        ActiveMob mob = new ActiveMob(entity, level);
        activeMobs.put(entity.getUniqueId(), mob);
        return mob;
    }

    public Optional<ActiveMob> getActiveMob(UUID uuid) { return Optional.ofNullable(activeMobs.get(uuid)); }
}
