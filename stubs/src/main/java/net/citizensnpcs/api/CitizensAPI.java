// Stand-in for Citizens's API (test server): only what AIDungeon's CitizensProvider reaches by reflection.
package net.citizensnpcs.api;

import net.citizensnpcs.Citizens;
import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.Bukkit;
import org.bukkit.plugin.Plugin;

/** The registry of the enabled Citizens plug-in (null while it is absent or disabled). */
public final class CitizensAPI {
    private CitizensAPI() {}

    public static NPCRegistry getNPCRegistry() {
        Plugin p = Bukkit.getPluginManager().getPlugin("Citizens");
        return p instanceof Citizens c && p.isEnabled() ? c.getNPCRegistry() : null;
    }
}
