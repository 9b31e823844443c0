// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.command;

import java.util.List;
import org.bukkit.plugin.Plugin;

/** A command declared in plugin.yml; runs its executor (permission checked first, usage sent back on false). */
public class PluginCommand extends Command {
    private final Plugin owner;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, Plugin owner) { super(name); this.owner = owner; }

    public Plugin getPlugin() { return owner; }
    public CommandExecutor getExecutor() { return executor != null ? executor : (owner instanceof CommandExecutor e ? e : null); }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public TabCompleter getTabCompleter() { return completer; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    @Override public boolean execute(CommandSender sender, String label, String[] args) {
        // This stub throws IllegalStateException, whereas Bukkit throws CommandException and names
        // the plugin by its full description name.
        if (!owner.isEnabled()) throw new IllegalStateException("Cannot execute command '" + label + "' in plugin " + owner.getName() + " - plugin is disabled.");
        if (!testPermission(sender)) return true;
        CommandExecutor ex = getExecutor();
        // Exceptions thrown by the executor propagate unchanged here, whereas Bukkit wraps them in
        // a CommandException.
        boolean ok = ex != null && ex.onCommand(sender, this, label, args);
        if (!ok && getUsage() != null && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return ok;
    }

    @Override public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        TabCompleter tc = completer != null ? completer : (executor instanceof TabCompleter t ? t : null);
        List<String> r = tc == null ? null : tc.onTabComplete(sender, this, alias, args);
        return r == null ? new java.util.ArrayList<>() : r;
    }
}
