package com.dortarel.aidungeon.events.listeners;

import com.dortarel.aidungeon.AIDungeon;

import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;

/**
 * Listener that lets quest givers tell their quests.
 */
public class VillagerInteractListener implements Listener {
    private final AIDungeon plugin;
    
    public VillagerInteractListener(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // Quests are disabled when there is no quest manager
        if (event.getRightClicked() instanceof Villager villager && plugin.getQuestManager() != null) {
            plugin.getQuestManager().showQuestDialogue(event.getPlayer(), villager);
        }
    }
}
