/*
 * Handles the collapse subcommand as a two-step action. A first call with only an id validates it
 * and asks for confirmation. A repeat call with the word confirm as the third argument performs
 * the collapse through the dungeon generator. Both calls look the dungeon up by id and stop early
 * when it is missing or already collapsed, so a confirmation cannot go through for a dungeon that
 * collapsed in between. Tab completion offers only ids of dungeons that have not collapsed, then
 * the confirm keyword.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.models.Dungeon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Command to forcibly collapse a dungeon.
 */
public class CollapseCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public CollapseCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "collapse";
    }
    
    @Override
    public String getDescription() {
        return "Forces a dungeon to collapse";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon collapse <id>";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.forcecollapse";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // The id is read from index 1, so at least two arguments are needed before anything is
        // parsed; index 0 is not read here.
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
            
            if (dungeon.isCollapsed()) {
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Dungeon #" + dungeonId + " has already collapsed.");
                return;
            }
            
            // Confirm with sender (if not already confirmed)
            if (args.length < 3 || !args[2].equalsIgnoreCase("confirm")) {
                // Reached when the third argument is missing or is any word other than confirm, in
                // any letter case; nothing changes yet, and the reply spells out the exact command
                // to repeat.
                sender.sendMessage(ChatColor.YELLOW + "[AIDungeon] Are you sure you want to collapse dungeon #" + dungeonId + " (" + dungeon.getName() + ")? All players inside will be teleported out, and the dungeon will no longer be accessible.");
                sender.sendMessage(ChatColor.YELLOW + "[AIDungeon] Type " + ChatColor.WHITE + "/aidungeon collapse " + dungeonId + " confirm " + ChatColor.YELLOW + "to proceed.");
                return;
            }
            
            // Perform collapse
            boolean success = plugin.getDungeonGenerator().collapseDungeon(dungeonId);
            
            // On success the sender gets a reply and every online player gets a broadcast, both
            // naming the dungeon through the object looked up before the collapse call.
            if (success) {
                sender.sendMessage(ChatColor.GREEN + "[AIDungeon] Dungeon #" + dungeonId + " has been collapsed successfully.");
                
                // Broadcast to server
                plugin.getServer().broadcastMessage(ChatColor.GOLD + "[AIDungeon] " + 
                        ChatColor.YELLOW + dungeon.getName() + " " +
                        ChatColor.GOLD + "has collapsed and is no longer accessible!");
            } else {
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Failed to collapse dungeon #" + dungeonId + ".");
            }
        } catch (NumberFormatException e) {
            // Any id that is not a plain int, such as abc, 1.5 or 2147483648 which overflows,
            // lands here; a negative number like -1 parses and is looked up like any other id.
            sender.sendMessage(ChatColor.RED + "[AIDungeon] Invalid dungeon ID. Please provide a valid number.");
        }
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Length 2 means the id is being typed; length 3 means the id is in place and only the
        // confirm keyword is offered, without checking that the id is valid.
        if (args.length == 2) {
            // Complete dungeon IDs
            for (Dungeon dungeon : plugin.getDungeonGenerator().getAllDungeons()) {
                if (!dungeon.isCollapsed()) {
                    completions.add(String.valueOf(dungeon.getId()));
                }
            }
        } else if (args.length == 3) {
            completions.add("confirm");
        }
        
        return completions;
    }
}
