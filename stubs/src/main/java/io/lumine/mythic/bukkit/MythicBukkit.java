// Stand-in for MythicMobs's API (test server): only what AIDungeon's MythicMobsProvider reaches by reflection.
package io.lumine.mythic.bukkit;

import io.lumine.mythic.core.mobs.MobExecutor;
import org.bukkit.plugin.java.JavaPlugin;

/** The MythicMobs plug-in itself (registered as "MythicMobs"); inst() is the enabled instance, null otherwise. */
public class MythicBukkit extends JavaPlugin {
    private static volatile MythicBukkit instance;
    private final MobExecutor mobManager;

    public MythicBukkit(MobExecutor mobManager) { this.mobManager = mobManager; }

    public static MythicBukkit inst() { return instance; }
    public MobExecutor getMobManager() { return mobManager; }

    @Override public void onEnable() { instance = this; }
    @Override public void onDisable() { if (instance == this) instance = null; }
}
