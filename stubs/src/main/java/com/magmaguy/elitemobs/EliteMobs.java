// Stand-in for EliteMobs's API (test server): only what AIDungeon's EliteMobsProvider reaches by reflection.
package com.magmaguy.elitemobs;

import com.magmaguy.elitemobs.mobconstructor.EliteEntity;
import java.util.List;
import org.bukkit.plugin.java.JavaPlugin;

/** The EliteMobs plug-in (registered as "EliteMobs"): holds the configured bosses EliteMobsAPI answers from. */
public class EliteMobs extends JavaPlugin {
    private final List<EliteEntity> bosses;

    public EliteMobs(List<EliteEntity> bosses) { this.bosses = List.copyOf(bosses); }

    /** Stand-in: the configured bosses (templates, not spawned). */
    public List<EliteEntity> standInBosses() { return bosses; }
}
