/*
 * Prints a fixed help sheet to the sender: three general commands for everyone, and an admin
 * section covering teleport, compass, collapse, scan, pending, config and the database
 * subcommands. The text is hard-coded rather than built from the registered subcommands, so
 * adding, renaming or changing a command's usage means editing these lines as well. Arguments are
 * ignored.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Command to show help information about available commands.
 */
public class HelpCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public HelpCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "help";
    }
    
    @Override
    public String getDescription() {
        return "Shows help information";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon help";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.command";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // The empty string between the two colors makes the expression a String concatenation;
        // adding two ChatColor values directly would not compile.
        sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "===== AIDungeon Commands =====");
        sender.sendMessage(ChatColor.YELLOW + "/aidungeon help " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Shows this help message");
        sender.sendMessage(ChatColor.YELLOW + "/aidungeon list " + ChatColor.GRAY + "- " + ChatColor.WHITE + "List all active dungeons");
        sender.sendMessage(ChatColor.YELLOW + "/aidungeon info <id> " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Show information about a specific dungeon");
        
        // The admin section is shown or hidden as one block by aidungeon.admin alone, while each
        // listed command declares its own permission, which can differ, as collapse declares
        // aidungeon.forcecollapse.
        if (sender.hasPermission("aidungeon.admin")) {
            sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "===== Admin Commands =====");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon teleport <id> " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Teleport to a dungeon");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon compass <id> " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Get a compass pointing to a dungeon");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon collapse <id> " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Force a dungeon to collapse");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon scan " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Force a world scan for dungeon locations");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon pending " + ChatColor.GRAY + "- " + ChatColor.WHITE + "List pending generation locations");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon config " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Open the configuration GUI");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon config reload " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Reload the configuration from disk");
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon database " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Manage the plugin database");
            // The box-drawing prefixes indent the database subcommands as a tree, with the corner
            // piece reserved for the last entry, so a new entry added at the end must take the
            // corner and turn validate's prefix into a branch.
            sender.sendMessage(ChatColor.GRAY + "  ├─ " + ChatColor.YELLOW + "/aidungeon database info " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Show database information");
            sender.sendMessage(ChatColor.GRAY + "  ├─ " + ChatColor.YELLOW + "/aidungeon database stats " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Show database statistics");
            sender.sendMessage(ChatColor.GRAY + "  ├─ " + ChatColor.YELLOW + "/aidungeon database cleanup " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Perform database cleanup");
            sender.sendMessage(ChatColor.GRAY + "  ├─ " + ChatColor.YELLOW + "/aidungeon database backup " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Create a database backup");
            sender.sendMessage(ChatColor.GRAY + "  └─ " + ChatColor.YELLOW + "/aidungeon database validate " + ChatColor.GRAY + "- " + ChatColor.WHITE + "Validate database schema");
        }
    }
}
