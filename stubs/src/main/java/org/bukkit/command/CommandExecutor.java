// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.command;

public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
