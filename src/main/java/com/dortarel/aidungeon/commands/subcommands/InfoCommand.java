/*
 * Shows the details of one dungeon chosen by id. execute parses the id, looks the dungeon up
 * through the dungeon generator and sends a block of lines: theme, biome, status, location, room
 * exploration, boss state when a boss room exists, creation and last-access times, collapse time
 * when collapsed, and a teleport hint for players allowed to teleport. Unlike collapse and
 * compass, collapsed dungeons are neither rejected here nor filtered from tab completion, so their
 * details stay viewable.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.models.Dungeon;
import com.dortarel.aidungeon.models.Room;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Command to show information about a specific dungeon.
 */
public class InfoCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public InfoCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "info";
    }
    
    @Override
    public String getDescription() {
        return "Shows information about a specific dungeon";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon info <id>";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.command";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "[AIDungeon] Usage: " + getUsage());
            return;
        }
        
        try {
            int dungeonId = Integer.parseInt(args[1]);
            Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
            
            if (dungeon == null) {
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Dungeon #" + dungeonId + " was not found.");
                return;
            }
            
            // Show dungeon information
            sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "===== Dungeon #" + dungeonId + ": " + dungeon.getName() + " =====");
            sender.sendMessage(ChatColor.YELLOW + "Theme: " + ChatColor.WHITE + dungeon.getFormattedTheme());
            sender.sendMessage(ChatColor.YELLOW + "Biome: " + ChatColor.WHITE + dungeon.getFormattedBiome());
            sender.sendMessage(ChatColor.YELLOW + "Status: " + ChatColor.WHITE + dungeon.getStatus());
            sender.sendMessage(ChatColor.YELLOW + "Location: " + ChatColor.WHITE + 
                    dungeon.getLocationWorld() + " at " + 
                    dungeon.getX() + ", " + dungeon.getY() + ", " + dungeon.getZ());
            // Shows discovered over total rooms plus a percentage, for example 3/12 (25%); the
            // percentage is taken from getExplorationProgress rather than derived from the two
            // counts here.
            sender.sendMessage(ChatColor.YELLOW + "Rooms: " + ChatColor.WHITE + 
                    dungeon.getDiscoveredRoomCount() + "/" + dungeon.getRoomCount() + " " +
                    ChatColor.GRAY + "(" + dungeon.getExplorationProgress() + "%)");
            
            Room bossRoom = dungeon.getBossRoom();
            // A dungeon without a boss room gets no boss line at all; when one exists, the
            // defeated flag picks a green Defeated or a red Alive.
            if (bossRoom != null) {
                String bossStatus = dungeon.isBossDefeated() ? ChatColor.GREEN + "Defeated" : ChatColor.RED + "Alive";
                sender.sendMessage(ChatColor.YELLOW + "Boss: " + ChatColor.WHITE + bossStatus);
            }
            
            sender.sendMessage(ChatColor.YELLOW + "Created: " + ChatColor.WHITE + dungeon.getFormattedCreationTime());
            sender.sendMessage(ChatColor.YELLOW + "Last Accessed: " + ChatColor.WHITE + dungeon.getFormattedLastAccessedTime());
            
            // Collapsed dungeons are still shown in full, and this one added line carries their
            // collapse time.
            if (dungeon.isCollapsed()) {
                sender.sendMessage(ChatColor.YELLOW + "Collapsed: " + ChatColor.WHITE + dungeon.getFormattedCollapseTime());
            }
            
            // The hint needs both a player sender and aidungeon.teleport, so the console and
            // players without that node never see it; it repeats the id the sender typed.
            if (sender instanceof Player && sender.hasPermission("aidungeon.teleport")) {
                sender.sendMessage(ChatColor.GRAY + "Use /aidungeon teleport " + dungeonId + " to teleport to this dungeon");
            }
            
        } catch (NumberFormatException e) {
            // Non-numeric or out-of-range ids end here before any line of the info block has been
            // sent, because parsing happens first.
            sender.sendMessage(ChatColor.RED + "[AIDungeon] Invalid dungeon ID. Please provide a valid number.");
        }
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Every dungeon id is offered, collapsed ones included, matching execute, which accepts
        // them.
        if (args.length == 2) {
            // Complete dungeon IDs
            for (Dungeon dungeon : plugin.getDungeonGenerator().getAllDungeons()) {
                completions.add(String.valueOf(dungeon.getId()));
            }
        }
        
        return completions;
    }
}
