// Stand-in for Citizens's API (test server): only what AIDungeon's CitizensProvider reaches by reflection.
package net.citizensnpcs.api.npc;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The NPCs Citizens knows: the configured ones, then every one created (spawned or not). */
public class NPCRegistry {
    private final List<NPC> npcs = new CopyOnWriteArrayList<>();

    public NPCRegistry(Collection<NPC> configured) { npcs.addAll(configured); }

    public NPC createNPC(NPC.EntityType type, String name) {
        NPC npc = new NPC(name, type);
        npcs.add(npc);
        return npc;
    }

    public Iterable<NPC> getRegisteredNPCs() { return new ArrayList<>(npcs); }
}
