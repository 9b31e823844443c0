// Stand-in for Citizens's API (test server): only what AIDungeon's CitizensProvider reaches by reflection.
package net.citizensnpcs;

import net.citizensnpcs.api.npc.NPCRegistry;
import org.bukkit.plugin.java.JavaPlugin;

/** The Citizens plug-in (registered as "Citizens"): owns the NPC registry CitizensAPI hands out. */
public class Citizens extends JavaPlugin {
    private final NPCRegistry registry;

    public Citizens(NPCRegistry registry) { this.registry = registry; }

    public NPCRegistry getNPCRegistry() { return registry; }
}
