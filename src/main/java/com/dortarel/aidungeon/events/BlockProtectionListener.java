package com.dortarel.aidungeon.events;

import com.dortarel.aidungeon.AIDungeon;

import org.bukkit.block.Block;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;

/**
 * Listener that handles protection of dungeon blocks from player modification.
 */
public class BlockProtectionListener implements Listener {
    
    /**
     * Only the HIGH-priority handlers below read these flags, so changes take effect only when a
     * new listener is constructed.
     */
    private final AIDungeon plugin;
    
    // Configuration flags
    private boolean protectDungeonWalls = true;
    private boolean protectDungeonFloors = true;
    private boolean protectDungeonCeilings = true;
    /**
     * The field defaults match the fallbacks in loadConfig, so a missing config key leaves that
     * protection switched on.
     */
    private boolean adminBypass = true;
    
    public BlockProtectionListener(AIDungeon plugin) {
        this.plugin = plugin;
        
        // Load configuration
        loadConfig();
    }
    
    /**
     * Loads protection settings from configuration.
     */
    private void loadConfig() {
        // Settings are read once, from the constructor, so a changed config needs a new listener
        // instance to apply.
        FileConfiguration config = plugin.getConfigManager().getConfig();
        this.protectDungeonWalls = config.getBoolean("dungeon_protection.walls", true);
        this.protectDungeonFloors = config.getBoolean("dungeon_protection.floors", true);
        this.protectDungeonCeilings = config.getBoolean("dungeon_protection.ceilings", true);
        this.adminBypass = config.getBoolean("dungeon_protection.admin_bypass", true);
        
        plugin.debug("Protection", "Dungeon protection settings loaded: walls=" + protectDungeonWalls + 
                ", floors=" + protectDungeonFloors + 
                ", ceilings=" + protectDungeonCeilings + 
                ", admin_bypass=" + adminBypass);
    }
    
    /**
     * Handles block break events to protect dungeon blocks.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockBreak(BlockBreakEvent event) {
        // An event cancelled by an earlier handler is left alone, so the player gets no denial
        // message for it.
        if (event.isCancelled()) {
            return;
        }
        
        Block block = event.getBlock();
        Player player = event.getPlayer();
        
        // Skip if player is an admin and admin bypass is enabled
        if (adminBypass && player.hasPermission("aidungeon.admin")) {
            return;
        }
        
        // Check if it's a protected dungeon block
        if ((protectDungeonWalls && block.hasMetadata("dungeon_wall")) ||
            (protectDungeonFloors && block.hasMetadata("dungeon_floor")) ||
            (protectDungeonCeilings && block.hasMetadata("dungeon_ceiling"))) {
            
            // Only HIGHEST and MONITOR handlers run after this one and could still un-cancel the
            // break. Protection rests on block metadata, which Bukkit keeps in memory only, so
            // blocks without the key are never protected.
            event.setCancelled(true);
            player.sendMessage("\u00a7c[AIDungeon] You cannot break this part of the dungeon!");
            plugin.debug("Protection", "Prevented " + player.getName() + " from breaking protected dungeon block at " + 
                    block.getX() + ", " + block.getY() + ", " + block.getZ());
        }
        
    }
    
    /**
     * Handles block place events in dungeon areas.
     */
    @EventHandler(priority = EventPriority.HIGH)
    public void onBlockPlace(BlockPlaceEvent event) {
        if (event.isCancelled()) {
            return;
        }
        
        Player player = event.getPlayer();
        
        // Skip if player is an admin and admin bypass is enabled
        if (adminBypass && player.hasPermission("aidungeon.admin")) {
            return;
        }
        
    }
}
