// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.command;

import org.bukkit.Server;

public interface CommandSender {
    void sendMessage(String message);
    default void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    String getName();
    Server getServer();
    boolean hasPermission(String permission);
    boolean isOp();
    void setOp(boolean op);
}
