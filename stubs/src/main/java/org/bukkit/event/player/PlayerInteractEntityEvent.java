// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event.player;

import org.bukkit.entity.Entity;
import org.bukkit.entity.Player;
import org.bukkit.event.HandlerList;
import org.bukkit.inventory.EquipmentSlot;

/**
 * Not Cancellable here, unlike Bukkit's.
 */
public class PlayerInteractEntityEvent extends PlayerEvent {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Entity clicked;

    public PlayerInteractEntityEvent(Player who, Entity clickedEntity) { super(who); this.clicked = clickedEntity; }
    public Entity getRightClicked() { return clicked; }
    /** The main hand, as for the API's two-argument constructor. */
    public EquipmentSlot getHand() { return EquipmentSlot.HAND; }
}
