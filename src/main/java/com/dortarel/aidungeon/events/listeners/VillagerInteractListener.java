package com.dortarel.aidungeon.events.listeners;

import com.dortarel.aidungeon.AIDungeon;

import org.bukkit.entity.Villager;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Listener that lets quest givers tell their quests.
 */
public class VillagerInteractListener implements Listener {
    private final AIDungeon plugin;
    
    public VillagerInteractListener(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Every right-clicked Villager is passed to the quest manager; the event is not cancelled
     * here.
     */
    @EventHandler
    public void onPlayerInteractEntity(PlayerInteractEntityEvent event) {
        // The event fires once for each hand: the main hand's tells the quest
        if (event.getHand() != EquipmentSlot.HAND) {
            return;
        }
        
        // Quests are disabled when there is no quest manager
        if (event.getRightClicked() instanceof Villager villager && plugin.getQuestManager() != null) {
            plugin.getQuestManager().showQuestDialogue(event.getPlayer(), villager);
        }
    }
}
