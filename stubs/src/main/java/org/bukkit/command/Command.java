// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.command;

import java.util.ArrayList;
import java.util.List;

public abstract class Command {
    private final String name;
    private List<String> aliases = new ArrayList<>();
    private String description = "", usage, permission, permissionMessage;

    protected Command(String name) { this.name = name; this.usage = "/" + name; }

    public abstract boolean execute(CommandSender sender, String label, String[] args);
    /**
     * This stub returns an empty list, whereas Bukkit's default completes the last argument with
     * matching online player names.
     */
    public List<String> tabComplete(CommandSender sender, String alias, String[] args) { return new ArrayList<>(); }

    public String getName() { return name; }
    public String getLabel() { return name; }
    public List<String> getAliases() { return aliases; }
    public Command setAliases(List<String> aliases) { this.aliases = new ArrayList<>(aliases); return this; }
    public String getDescription() { return description; }
    public Command setDescription(String d) { this.description = d == null ? "" : d; return this; }
    public String getUsage() { return usage; }
    public Command setUsage(String u) { this.usage = u; return this; }
    public String getPermission() { return permission; }
    public void setPermission(String p) { this.permission = p; }
    public String getPermissionMessage() { return permissionMessage; }
    public Command setPermissionMessage(String m) { this.permissionMessage = m; return this; }
    public boolean testPermissionSilent(CommandSender sender) {
        if (permission == null || permission.isEmpty()) return true;
        for (String p : permission.split(";")) if (sender.hasPermission(p)) return true;
        return false;
    }
    public boolean testPermission(CommandSender sender) {
        if (testPermissionSilent(sender)) return true;
        // The custom message is sent unchanged here, even when it is empty; Bukkit sends nothing
        // for an empty message, replaces "<permission>" and splits the message on newlines.
        sender.sendMessage(permissionMessage != null ? permissionMessage
                : "\u00A7cI'm sorry, but you do not have permission to perform this command. Please contact the server administrators if you believe that this is a mistake.");
        return false;
    }
}
