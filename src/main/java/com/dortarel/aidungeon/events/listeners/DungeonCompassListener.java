package com.dortarel.aidungeon.events.listeners;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.models.Dungeon;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.NamespacedKey;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.CompassMeta;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.persistence.PersistentDataContainer;
import org.bukkit.persistence.PersistentDataType;

/**
 * Listener that handles interactions with dungeon compasses.
 */
public class DungeonCompassListener implements Listener {
    
    private final AIDungeon plugin;
    private final NamespacedKey dungeonIdKey;
    
    public DungeonCompassListener(AIDungeon plugin) {
        this.plugin = plugin;
        // A compass is recognised only if its id was stored under this same plugin-scoped key.
        this.dungeonIdKey = new NamespacedKey(plugin, "dungeon_id");
    }
    
    /**
     * Handles player interactions with compasses.
     *
     * @param event The player interact event
     */
    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        // Only process right-click actions on air or blocks
        if (event.getAction() != Action.RIGHT_CLICK_AIR && 
            event.getAction() != Action.RIGHT_CLICK_BLOCK) {
            // Left-clicks and physical actions pass through untouched, and so does any click with
            // an item other than a dungeon compass.
            return;
        }
        
        Player player = event.getPlayer();
        ItemStack item = event.getItem();
        
        // Check if the item is a compass
        if (item == null || item.getType() != Material.COMPASS) {
            return;
        }
        
        // Check if this is a dungeon compass
        ItemMeta meta = item.getItemMeta();
        if (meta == null) {
            return;
        }
        
        PersistentDataContainer container = meta.getPersistentDataContainer();
        // The lookup must use the same data type the id was stored with. A value of another type
        // under this key is not a match, so the item acts as an ordinary compass.
        if (!container.has(dungeonIdKey, PersistentDataType.INTEGER)) {
            return;
        }
        
        // This is a dungeon compass, get the dungeon ID
        int dungeonId = container.get(dungeonIdKey, PersistentDataType.INTEGER);
        
        // Find the dungeon
        Dungeon dungeon = plugin.getDungeonGenerator().getDungeonById(dungeonId);
        // The event stays uncancelled on this and the next two early returns. Only the path that
        // reaches the end cancels it.
        if (dungeon == null) {
            player.sendMessage(ChatColor.RED + "[AIDungeon] This compass points to a dungeon that no longer exists.");
            return;
        }
        
        // Check if dungeon is collapsed
        if (dungeon.isCollapsed()) {
            player.sendMessage(ChatColor.RED + "[AIDungeon] This dungeon has collapsed and is no longer accessible.");
            return;
        }
        
        // Set the compass to point to the dungeon
        Location dungeonLocation = dungeon.getLocation();
        
        // Check if dungeon has a valid location
        if (dungeonLocation == null) {
            // A dungeon with no location cannot be targeted, so the compass meta is left
            // unchanged.
            player.sendMessage(ChatColor.RED + "[AIDungeon] Could not locate the dungeon.");
            return;
        }
        
        // For CompassMeta, we need to cast it to the specific type
        if (meta instanceof CompassMeta compassMeta) {
            // Update the compass location
            compassMeta.setLodestone(dungeonLocation);
            compassMeta.setLodestoneTracked(false); // No lodestone block is needed at the target
            
            // Update the item
            item.setItemMeta(compassMeta);
            
            // Set message
            player.sendMessage(ChatColor.GREEN + "[AIDungeon] Compass updated to point to " + dungeon.getName() + ".");
        }
        
        // Cancel the event so the click has no further effect
        event.setCancelled(true);
    }
}
