// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();
    void setCancelled(boolean cancel);
}
