// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.event.player;

import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;
import org.bukkit.event.HandlerList;
import org.bukkit.event.block.Action;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.ItemStack;

/**
 * Cancellation lives in the two Result fields rather than in a flag. The event counts as cancelled
 * while useBlock is DENY, so an event built with a null or air block starts out cancelled.
 * setCancelled(false) then turns each DENY into DEFAULT.
 */
public class PlayerInteractEvent extends PlayerEvent implements Cancellable {
    private static final HandlerList HANDLERS = new HandlerList();
    @Override public HandlerList getHandlers() { return HANDLERS; }
    public static HandlerList getHandlerList() { return HANDLERS; }
    private final Action action;
    private final ItemStack item;
    private final Block block;
    private final BlockFace face;
    private final EquipmentSlot hand;
    private Result useBlock, useItem = Result.DEFAULT;

    public PlayerInteractEvent(Player who, Action action, ItemStack item, Block clickedBlock, BlockFace clickedFace, EquipmentSlot hand) {
        super(who);
        this.action = action; this.item = item; this.block = clickedBlock; this.face = clickedFace; this.hand = hand;
        this.useBlock = clickedBlock == null || clickedBlock.getType().isAir() ? Result.DENY : Result.ALLOW;
    }

    public Action getAction() { return action; }
    public ItemStack getItem() { return item; }
    public Material getMaterial() { return item == null ? Material.AIR : item.getType(); }
    public boolean hasItem() { return item != null; }
    public boolean hasBlock() { return block != null; }
    public Block getClickedBlock() { return block; }
    public BlockFace getBlockFace() { return face; }
    public EquipmentSlot getHand() { return hand; }
    public Result useInteractedBlock() { return useBlock; }
    public void setUseInteractedBlock(Result r) { useBlock = r; }
    public Result useItemInHand() { return useItem; }
    public void setUseItemInHand(Result r) { useItem = r; }
    public boolean isCancelled() { return useBlock == Result.DENY; }
    public void setCancelled(boolean cancel) {
        setUseInteractedBlock(cancel ? Result.DENY : useBlock == Result.DENY ? Result.DEFAULT : useBlock);
        setUseItemInHand(cancel ? Result.DENY : useItem == Result.DENY ? Result.DEFAULT : useItem);
    }
}
