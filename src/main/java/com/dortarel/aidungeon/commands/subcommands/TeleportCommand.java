/*
 * Teleports the calling player to a dungeon chosen by numeric ID. It rejects console senders and a
 * missing argument first. It then parses the ID, looks up the dungeon through the dungeon
 * generator, and lists the available dungeons when the ID matches nothing. Collapsed dungeons are
 * refused. Otherwise the teleport is delegated to the generator, and a failure message is shown
 * only when that call returns false. Tab completion offers the IDs of non-collapsed dungeons.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.models.Dungeon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

public class TeleportCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public TeleportCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "teleport";
    }
    
    @Override
    public String getDescription() {
        return "Teleports to a dungeon";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon teleport <id>";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.teleport";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // This check runs before anything else, so the cast to Player below cannot fail.
        if (!(sender instanceof Player)) {
            sender.sendMessage("§c[AIDungeon] This command can only be used by players.");
            return;
        }
        
        // The ID is expected in args[1], so fewer than two arguments means it is missing.
        if (args.length < 2) {
            sender.sendMessage("§c[AIDungeon] Usage: " + getUsage());
            return;
        }
        
        Player player = (Player) sender;
        
        try {
            // Non-numeric text such as "abc", or a number outside int range such as 3000000000,
            // throws here and is answered by the catch block at the end.
            int dungeonId = Integer.parseInt(args[1]);
            
            // Check if dungeon exists
            sender.sendMessage("§e[AIDungeon] Looking for dungeon with ID #" + dungeonId + "...");
            
            // A null result means the generator has no dungeon with this ID, which triggers the
            // listing below.
            Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
            
            if (dungeon == null) {
                sender.sendMessage("§c[AIDungeon] Dungeon #" + dungeonId + " was not found.");
                
                // Show list of available dungeons
                List<Dungeon> availableDungeons = plugin.getDungeonGenerator().getAllDungeons();
                // Unlike tab completion, this listing applies no isCollapsed filter, so it shows
                // every dungeon the generator returns.
                if (!availableDungeons.isEmpty()) {
                    sender.sendMessage("§e[AIDungeon] Available dungeons: ");
                    for (Dungeon available : availableDungeons) {
                        sender.sendMessage("§e - #" + available.getId() + ": " + available.getName());
                    }
                } else {
                    sender.sendMessage("§c[AIDungeon] There are no active dungeons available.");
                }
                return;
            }
            
            // A dungeon that exists is still refused if collapsed, before any teleport is
            // attempted.
            if (dungeon.isCollapsed()) {
                sender.sendMessage("§c[AIDungeon] This dungeon has collapsed and can no longer be accessed.");
                return;
            }
            
            // Attempt to teleport
            sender.sendMessage("§e[AIDungeon] Attempting to teleport to " + dungeon.getName() + "...");
            // The generator receives the ID rather than the looked-up object. On success this
            // method sends no further message of its own.
            boolean success = plugin.getDungeonGenerator().teleportToDungeon(player, dungeonId);
            
            if (!success) {
                sender.sendMessage("§c[AIDungeon] Failed to teleport to dungeon #" + dungeonId + ".");
                sender.sendMessage("§c[AIDungeon] The dungeon world may not be loading correctly.");
            }
        } catch (NumberFormatException e) {
            sender.sendMessage("§c[AIDungeon] Invalid dungeon ID. Please provide a valid number.");
        }
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Completions are offered only while the second argument, the ID, is being typed.
        if (args.length == 2) {
            // Add dungeon IDs to completions
            for (Dungeon dungeon : plugin.getDungeonGenerator().getAllDungeons()) {
                // Collapsed dungeons are left out because execute would refuse them anyway.
                if (!dungeon.isCollapsed()) {
                    completions.add(String.valueOf(dungeon.getId()));
                }
            }
        }
        
        return completions;
    }
}
