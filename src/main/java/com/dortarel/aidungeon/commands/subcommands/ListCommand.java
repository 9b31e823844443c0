/*
 * Sends one line per dungeon returned by getAllDungeons, showing id, name, theme and an
 * exploration tag, framed by a header and a pointer to the info command; an empty list gets a
 * single red message instead.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.models.Dungeon;

import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.command.CommandSender;

/**
 * Command to list all active dungeons.
 */
public class ListCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public ListCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "list";
    }
    
    @Override
    public String getDescription() {
        return "Lists all active dungeons";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon list";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.command";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        List<Dungeon> dungeons = plugin.getDungeonGenerator().getAllDungeons();
        
        if (dungeons.isEmpty()) {
            sender.sendMessage(ChatColor.RED + "[AIDungeon] There are no active dungeons.");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "" + ChatColor.BOLD + "===== Active Dungeons =====");
        
        for (Dungeon dungeon : dungeons) {
            // The tag follows isFullyExplored, not the collapsed flag: a fully explored dungeon
            // shows a red (Fully Explored), and anything else shows a green (Active).
            String explorationStatus = dungeon.isFullyExplored() ? 
                    ChatColor.RED + "(Fully Explored)" : 
                    ChatColor.GREEN + "(Active)";
                    
            // Underscores in the theme become spaces, so id 3, name Frost Hall and theme ice_cave
            // give #3: Frost Hall - ice cave (Active) with colors; name and theme are passed as
            // format arguments, so a % inside them is printed as is.
            sender.sendMessage(String.format(
                    ChatColor.YELLOW + "#%d: " + ChatColor.WHITE + "%s " + 
                    ChatColor.GRAY + "- " + ChatColor.WHITE + "%s %s",
                    dungeon.getId(),
                    dungeon.getName(),
                    dungeon.getTheme().replace("_", " "),
                    explorationStatus
            ));
        }
        
        sender.sendMessage(ChatColor.GRAY + "Use /aidungeon info <id> for more details");
    }
}
