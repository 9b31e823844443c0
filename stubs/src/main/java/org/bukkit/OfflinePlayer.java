// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit;

import java.util.UUID;
import org.bukkit.entity.Player;

public interface OfflinePlayer {
    UUID getUniqueId();
    String getName();
    boolean isOnline();
    Player getPlayer();
    boolean isOp();
    void setOp(boolean op);
}
