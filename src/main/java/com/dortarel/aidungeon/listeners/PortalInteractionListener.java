package com.dortarel.aidungeon.listeners;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.generation.PortalBuilder;

import org.bukkit.Bukkit;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.block.Action;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerTeleportEvent;

/**
 * Takes players through dungeon portals: an entry portal (tagged dungeon_portal) into its dungeon,
 * a return portal (tagged return_portal) back to the place in the overworld it was built for.
 */
public class PortalInteractionListener implements Listener {
    private final AIDungeon plugin;
    private final PortalBuilder portalBuilder;

    public PortalInteractionListener(AIDungeon plugin) {
        this.plugin = plugin;
        this.portalBuilder = new PortalBuilder(plugin);
    }

    @EventHandler
    public void onPlayerInteract(PlayerInteractEvent event) {
        Block block = event.getClickedBlock();
        // Only right-clicks on a block count; a click on air or a left-click leaves the event
        // untouched.
        if (event.getAction() != Action.RIGHT_CLICK_BLOCK || block == null) {
            return;
        }
        if (block.hasMetadata("dungeon_portal")) {
            // Cancelled so the click does not also do the block's normal right-click use.
            event.setCancelled(true);
            portalBuilder.handlePortalInteraction(event.getPlayer(), block);
        } else if (block.hasMetadata("return_portal")) {
            event.setCancelled(true);
            // A return portal block must also carry return_world, return_x and return_z metadata;
            // get(0) reads the first value of each.
            World world = Bukkit.getWorld(block.getMetadata("return_world").get(0).asString());
            if (world == null) {
                event.getPlayer().sendMessage("§c[AIDungeon] The world this portal returns to could not be found.");
                return;
            }
            // return_y is the dungeon's depth, not the ground: land on the surface at the portal's x/z
            int x = block.getMetadata("return_x").get(0).asInt();
            int z = block.getMetadata("return_z").get(0).asInt();
            // The +0.5 centres the player on the block and +1 stands them on top of the highest
            // block, e.g. x=10, z=-4 lands at (10.5, ground+1, -3.5).
            Location target = new Location(world, x + 0.5, world.getHighestBlockYAt(x, z) + 1, z + 0.5);
            event.getPlayer().sendMessage("§6[AIDungeon] Returning to " + world.getName() + "...");
            event.getPlayer().teleport(target, PlayerTeleportEvent.TeleportCause.PLUGIN);
            plugin.debug("Portals", event.getPlayer().getName() + " returned from dungeon #"
                    + block.getMetadata("return_portal").get(0).asInt());
        }
    }
}
