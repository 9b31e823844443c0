// Stand-in data for the test server: the NPCs the Citizens stand-in (net.citizensnpcs.*) holds.
package host;

import java.util.List;
import net.citizensnpcs.api.npc.NPC;

final class CitizensData {
    private CitizensData() {}

    static List<NPC> npcs() {
        return List.of(
                new NPC("Guard Captain", NPC.EntityType.PLAYER, "LookClose", "Sentinel"),
                new NPC("Old Merchant", NPC.EntityType.VILLAGER, "Trader"),
                new NPC("Crypt Warden", NPC.EntityType.SKELETON, "Sentinel"));
    }
}
