// Stand-in for EliteMobs's API (test server): only what AIDungeon's EliteMobsProvider reaches by reflection.
package com.magmaguy.elitemobs.api;

import com.magmaguy.elitemobs.EliteMobs;
import com.magmaguy.elitemobs.mobconstructor.EliteEntity;
import java.util.ArrayList;
import java.util.List;
import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.plugin.Plugin;

/** Answers from the enabled EliteMobs plug-in's bosses (none while it is absent or disabled). */
public final class EliteMobsAPI {
    private EliteMobsAPI() {}

    public static List<EliteEntity> getBossList() { return new ArrayList<>(bosses()); }

    /** Spawns the boss of that name; null (nothing spawned) for an unknown name. */
    public static EliteEntity spawnMobByEliteName(String name, Location location) {
        for (EliteEntity boss : bosses()) if (boss.getName().equals(name)) return boss.standInSpawn(location);
        return null;
    }

    private static List<EliteEntity> bosses() {
        Plugin p = Bukkit.getPluginManager().getPlugin("EliteMobs");
        return p instanceof EliteMobs em && p.isEnabled() ? em.standInBosses() : List.of();
    }
}
