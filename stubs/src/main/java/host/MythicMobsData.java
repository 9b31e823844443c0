// Stand-in data for the test server: the mobs the MythicMobs stand-in (io.lumine.mythic.*) holds.
package host;

import io.lumine.mythic.core.mobs.MobType;
import java.util.List;
import org.bukkit.entity.EntityType;

final class MythicMobsData {
    private MythicMobsData() {}

    static List<MobType> mobs() {
        return List.of(
                new MobType("SkeletalKnight", "Skeletal Knight", EntityType.SKELETON),
                new MobType("FrostWraith", "Frost Wraith", EntityType.STRAY),
                new MobType("DesertMummy", "Desert Mummy", EntityType.HUSK),
                new MobType("CaveCrawler", "Cave Crawler", EntityType.CAVE_SPIDER),
                new MobType("ArcaneMage", "Arcane Mage", EntityType.EVOKER));
    }
}
