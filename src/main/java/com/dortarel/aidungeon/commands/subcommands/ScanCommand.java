package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.World;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Starts a background scan of one loaded Overworld world. The checks are the same whether the
 * world is named or taken from the player.
 */
public class ScanCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public ScanCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "scan";
    }
    
    @Override
    public String getDescription() {
        return "Forces a world scan for dungeon locations";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon scan [world]";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.forcescan";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        String worldName;
        
        // Check if a specific world was specified
        if (args.length >= 2) {
            // getWorld returns null for names that are not loaded, so only loaded worlds can be
            // scanned.
            worldName = args[1];
            // Validate the world exists
            World world = plugin.getServer().getWorld(worldName);
            if (world == null) {
                sender.sendMessage("§c[AIDungeon] The world '" + worldName + "' was not found.");
                return;
            }
            
            // Check if it's an Overworld dimension
            if (world.getEnvironment() != World.Environment.NORMAL) {
                sender.sendMessage("§c[AIDungeon] The world '" + worldName + "' is not an Overworld dimension. Dungeons can only be generated in the Overworld.");
                return;
            }

            // Check if the world is a dungeon world
            if (worldName.startsWith("dungeon_")) {
                sender.sendMessage("§c[AIDungeon] Cannot scan dungeon worlds for dungeon locations.");
                return;
            }

            // Notify scanning started
            sender.sendMessage("§a[AIDungeon] Starting a scan of '" + worldName + "' for potential dungeon locations...");
            
            // Start the scan
            plugin.getTaskScheduler().forceScan(worldName);
        } else {
            // If no world specified, use the sender's current world if they are a player
            if (sender instanceof Player player) {
                // With no argument, a player scans their own world, under the same environment and
                // prefix checks.
                World world = player.getWorld();
                worldName = world.getName();
                
                // Check if it's an Overworld dimension
                if (world.getEnvironment() != World.Environment.NORMAL) {
                    sender.sendMessage("§c[AIDungeon] Your current world is not an Overworld dimension. Dungeons can only be generated in the Overworld.");
                    return;
                }
                
                // Check if the world is a dungeon world
                if (worldName.startsWith("dungeon_")) {
                    sender.sendMessage("§c[AIDungeon] Cannot scan dungeon worlds for dungeon locations.");
                    return;
                }
                
                // Notify scanning started
                sender.sendMessage("§a[AIDungeon] Starting a scan of your current world for potential dungeon locations...");
                
                // Start the scan
                plugin.getTaskScheduler().forceScan(worldName);
            } else {
                // If not a player and no world specified, show an error
                sender.sendMessage("§c[AIDungeon] Please specify a world name when running this command from console.");
                // Console has no current world, so it must name one.
                sender.sendMessage("§c[AIDungeon] Usage: " + getUsage());
                return;
            }
        }
        
        // Reached only after forceScan was called in either branch; every rejection returns before
        // this.
        sender.sendMessage("§e[AIDungeon] Scan started. This process runs in the background and may take some time.");
        sender.sendMessage("§e[AIDungeon] Use §f/aidungeon pending §eto see potential locations being discovered.");
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Suggests only the world argument, filtered with the same rules execute enforces.
        if (args.length == 2) {
            // Add only Overworld world names to completions
            for (World world : plugin.getServer().getWorlds()) {
                String worldName = world.getName();
                // Only include Overworld dimensions and exclude dungeon worlds
                if (world.getEnvironment() == World.Environment.NORMAL && 
                    !worldName.startsWith("dungeon_")) {
                    completions.add(worldName);
                }
            }
        }
        
        return completions;
    }
}
