/*
 * Gives a player a compass aimed at a chosen dungeon. execute checks that the sender is a player,
 * parses the id, and rejects unknown, collapsed or location-less dungeons before
 * createDungeonCompass builds the item. The item carries a display name and lore drawn from the
 * dungeon, the dungeon id in the item's persistent data, and a lodestone target set to the dungeon
 * location. The player is told the compass was received only when the inventory accepts it;
 * otherwise they are told to make room. Tab completion suggests ids of dungeons that have not
 * collapsed.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.models.Dungeon;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Command to get a compass pointing to a specific dungeon.
 */
public class CompassCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public CompassCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "compass";
    }
    
    @Override
    public String getDescription() {
        return "Gives you a compass pointing to a dungeon";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon compass <id>";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.admin"; // Requires admin permission
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // The player check comes before the argument check, so console senders are refused even
        // when the id is missing.
        if (!(sender instanceof Player)) {
            sender.sendMessage(ChatColor.RED + "[AIDungeon] This command can only be used by players.");
            return;
        }
        
        if (args.length < 2) {
            sender.sendMessage(ChatColor.RED + "[AIDungeon] Usage: " + getUsage());
            return;
        }
        
        Player player = (Player) sender;
        
        try {
            int dungeonId = Integer.parseInt(args[1]);
            Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
            
            if (dungeon == null) {
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Dungeon #" + dungeonId + " was not found.");
                return;
            }
            
            if (dungeon.isCollapsed()) {
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Dungeon #" + dungeonId + " has collapsed and is no longer accessible.");
                return;
            }
            
            Location location = dungeon.getLocation();
            // Checked here so that createDungeonCompass, which calls getLocation again for the
            // lodestone, is only reached for a dungeon whose location was present.
            if (location == null) {
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Could not find the location of dungeon #" + dungeonId + ".");
                return;
            }
            
            // Create a compass pointing to the dungeon
            ItemStack compass = createDungeonCompass(dungeon);
            
            // Give the compass to the player
            if (!player.getInventory().addItem(compass).isEmpty()) {
                // addItem returns the stacks it could not store; with a single compass, a
                // non-empty result means it was not added at all, and the reply tells the player
                // to make room.
                sender.sendMessage(ChatColor.RED + "[AIDungeon] Your inventory is full. Make room for the compass and try again.");
                return;
            }
            
            sender.sendMessage(ChatColor.GREEN + "[AIDungeon] You received a compass pointing to " + dungeon.getName() + ".");
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "[AIDungeon] Invalid dungeon ID. Please provide a valid number.");
        }
    }
    
    /**
     * Creates a compass item that points to a dungeon.
     * 
     * @param dungeon The dungeon to point to
     * @return The compass ItemStack
     */
    private ItemStack createDungeonCompass(Dungeon dungeon) {
        // A new stack is built on each call, so every compass given out is its own item of amount
        // 1.
        ItemStack compass = new ItemStack(Material.COMPASS);
        ItemMeta meta = compass.getItemMeta();
        
        // When no meta is available, the plain compass is returned without name, lore, stored id
        // or target.
        if (meta == null) {
            return compass; // Something went wrong
        }
        
        // Set display name
        meta.setDisplayName(ChatColor.GOLD + "Dungeon Compass: " + ChatColor.YELLOW + dungeon.getName());
        
        // Set lore
        List<String> lore = new ArrayList<>();
        lore.add(ChatColor.GRAY + "Points to: " + ChatColor.WHITE + dungeon.getName());
        lore.add(ChatColor.GRAY + "Type: " + ChatColor.WHITE + dungeon.getFormattedTheme());
        lore.add(ChatColor.GRAY + "Biome: " + ChatColor.WHITE + dungeon.getFormattedBiome());
        // The empty lore entry shows as a blank spacer line between the dungeon details and the
        // hint below it.
        lore.add("");
        lore.add(ChatColor.GOLD + "Right-click to update target location");
        meta.setLore(lore);
        
        // Add dungeon ID to persistent data
        NamespacedKey key = new NamespacedKey(plugin, "dungeon_id");
        // The id is stored as an INTEGER under the key dungeon_id in this plugin's namespace; any
        // code that reads it back must use the same key name and type, or it will not find the
        // value.
        PersistentDataContainer container = meta.getPersistentDataContainer();
        container.set(key, PersistentDataType.INTEGER, dungeon.getId());
        
        // Set compass target to the dungeon
        if (meta instanceof CompassMeta compassMeta) {
            // With tracking turned off, the compass points at the stored location without needing
            // a real lodestone block there.
            compassMeta.setLodestone(dungeon.getLocation());
            compassMeta.setLodestoneTracked(false);
        }
        
        // getItemMeta hands back a copy, so the name, lore, data and target above only reach the
        // item once the meta is set back on it.
        compass.setItemMeta(meta);
        return compass;
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        
        // Only the id position is completed, since the command takes no further arguments.
        if (args.length == 2) {
            // Complete dungeon IDs
            for (Dungeon dungeon : plugin.getDungeonGenerator().getAllDungeons()) {
                if (!dungeon.isCollapsed()) {
                    completions.add(String.valueOf(dungeon.getId()));
                }
            }
        }
        
        return completions;
    }
}
