// Stand-in for MythicMobs's API (test server): only what AIDungeon's MythicMobsProvider reaches by reflection.
package io.lumine.mythic.core.mobs;

import org.bukkit.entity.EntityType;

/** A configured mob: internal name, display name, base entity type. */
public class MobType {
    final String internalName;
    final String displayName;
    final EntityType entityType;

    public MobType(String internalName, String displayName, EntityType entityType) {
        this.internalName = internalName; this.displayName = displayName; this.entityType = entityType;
    }

    public String getDisplayName() { return displayName; }
}
