// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import org.bukkit.ChatColor;
import org.bukkit.Server;

/** The console: prints "[console] message" (colour codes stripped), keeps the messages, has every permission. */
public class ConsoleCommandSender implements CommandSender {
    private final Server server;
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    public ConsoleCommandSender(Server server) { this.server = server; }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[console] " + ChatColor.stripColor(message));
    }
    public String getName() { return "CONSOLE"; }
    public Server getServer() { return server; }
    public boolean hasPermission(String permission) { return true; }
    public boolean isOp() { return true; }
    /**
     * Does nothing in this stub, unlike a real server console, which throws.
     */
    public void setOp(boolean op) {}
    /** Stand-in: everything sent to the console so far. */
    public List<String> getMessages() { synchronized (messages) { return new ArrayList<>(messages); } }
    public void clearMessages() { messages.clear(); }
}
