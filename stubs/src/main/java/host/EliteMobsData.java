// Stand-in data for the test server: the bosses the EliteMobs stand-in (com.magmaguy.elitemobs.*) holds.
package host;

import com.magmaguy.elitemobs.mobconstructor.EliteEntity;
import java.util.List;
import org.bukkit.entity.EntityType;

final class EliteMobsData {
    private EliteMobsData() {}

    static List<EliteEntity> bosses() {
        return List.of(
                new EliteEntity("Sand Pharaoh", EntityType.HUSK, 30),
                new EliteEntity("Crypt Skeleton Lord", EntityType.WITHER_SKELETON, 40),
                new EliteEntity("Forest Wolf Alpha", EntityType.WOLF, 15),
                new EliteEntity("Nether Blaze Tyrant", EntityType.BLAZE, 50));
    }
}
