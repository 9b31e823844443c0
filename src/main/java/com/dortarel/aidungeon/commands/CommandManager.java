/*
 * Sends each /aidungeon command and tab-completion request to one SubCommand, chosen by the
 * lower-cased first argument. The constructor fills a name-to-handler map once. registerCommands
 * then attaches this object to Bukkit, after which onCommand and onTabComplete only read that map.
 * Both paths check the chosen handler's permission before handing it the full argument array.
 */
package com.dortarel.aidungeon.commands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.subcommands.CollapseCommand;
import com.dortarel.aidungeon.commands.subcommands.CompassCommand;
import com.dortarel.aidungeon.commands.subcommands.ConfigCommand;
import com.dortarel.aidungeon.commands.subcommands.DatabaseCommand;
import com.dortarel.aidungeon.commands.subcommands.HelpCommand;
import com.dortarel.aidungeon.commands.subcommands.InfoCommand;
import com.dortarel.aidungeon.commands.subcommands.ListCommand;
import com.dortarel.aidungeon.commands.subcommands.PendingCommand;
import com.dortarel.aidungeon.commands.subcommands.ScanCommand;
import com.dortarel.aidungeon.commands.subcommands.StatusCommand;
import com.dortarel.aidungeon.commands.subcommands.TeleportCommand;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.command.TabCompleter;

/**
 * Registers /aidungeon and dispatches it by its first argument to the sub-commands.
 */
public class CommandManager implements CommandExecutor, TabCompleter {
    private final AIDungeon plugin;
    /**
     * Insertion-ordered, so first-word completions come out in the registration order below, with
     * the "tp" alias last.
     */
    private final Map<String, SubCommand> subCommands = new LinkedHashMap<>();

    public CommandManager(AIDungeon plugin) {
        this.plugin = plugin;
        for (SubCommand subCommand : new SubCommand[]{
                new HelpCommand(plugin), new ListCommand(plugin), new InfoCommand(plugin),
                new TeleportCommand(plugin), new CompassCommand(plugin), new CollapseCommand(plugin),
                new ScanCommand(plugin), new PendingCommand(plugin), new StatusCommand(plugin),
                new ConfigCommand(plugin), new DatabaseCommand(plugin)}) {
            // Keyed by each handler's own getName; lookups use the lower-cased argument, so a name
            // with capitals could never be matched.
            subCommands.put(subCommand.getName(), subCommand);
        }
        // The older command handler answered "tp" for teleport
        subCommands.put("tp", subCommands.get("teleport"));
    }

    /**
     * Sets this manager as executor and tab completer of /aidungeon.
     */
    public void registerCommands() {
        PluginCommand command = plugin.getCommand("aidungeon");
        // Without the plugin.yml entry there is nothing to attach to; logging and returning leaves
        // the rest of the plugin running without /aidungeon.
        if (command == null) {
            plugin.getLogger().severe("Command 'aidungeon' is missing from plugin.yml");
            return;
        }
        command.setExecutor(this);
        command.setTabCompleter(this);
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        // A bare /aidungeon falls back to help, and lower-casing lets "/aidungeon CONFIG" reach
        // the "config" key.
        SubCommand subCommand = subCommands.get(args.length == 0 ? "help" : args[0].toLowerCase());
        if (subCommand == null) {
            sender.sendMessage(ChatColor.RED + "Unknown subcommand. Type /aidungeon help for a list of commands.");
        } else if (!sender.hasPermission(subCommand.getPermission())) {
            sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
        } else {
            // An empty array is replaced with {"help"} so execute can always read args[0] as the
            // sub-command name.
            subCommand.execute(sender, args.length == 0 ? new String[]{"help"} : args);
        }
        // Returning true even after an error message keeps Bukkit from also printing the
        // plugin.yml usage line.
        return true;
    }

    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String alias, String[] args) {
        // For the first word, offer each registered name, alias included, that starts with the
        // typed text and whose permission the sender holds; "conf" offers "config" only to senders
        // with aidungeon.admin.
        if (args.length == 1) {
            List<String> names = new ArrayList<>();
            subCommands.forEach((name, subCommand) -> {
                if (name.startsWith(args[0].toLowerCase()) && sender.hasPermission(subCommand.getPermission())) {
                    names.add(name);
                }
            });
            return names;
        }
        // Later words go to the named sub-command with the whole array; an unknown name or a
        // missing permission yields no suggestions.
        SubCommand subCommand = args.length == 0 ? null : subCommands.get(args[0].toLowerCase());
        if (subCommand == null || !sender.hasPermission(subCommand.getPermission())) {
            return Collections.emptyList();
        }
        return subCommand.getTabCompletions(sender, args);
    }
}
