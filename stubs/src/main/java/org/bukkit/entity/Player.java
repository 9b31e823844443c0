// Stand-in for the Bukkit API (in-memory test server): only what AIDungeon calls.
package org.bukkit.entity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.OfflinePlayer;
import org.bukkit.Server;
import org.bukkit.Sound;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.block.BlockState;
import org.bukkit.command.CommandSender;
import org.bukkit.event.block.Action;
import org.bukkit.event.block.BlockBreakEvent;
import org.bukkit.event.block.BlockPlaceEvent;
import org.bukkit.event.entity.EntityDamageByEntityEvent;
import org.bukkit.event.entity.EntityDamageEvent;
import org.bukkit.event.inventory.ClickType;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerInteractEntityEvent;
import org.bukkit.event.player.PlayerInteractEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerTeleportEvent;
import org.bukkit.inventory.EquipmentSlot;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.InventoryView;
import org.bukkit.inventory.ItemStack;

/**
 * An online player. Messages are kept ({@link #getMessages()}) and printed as "[to NAME] text".
 * The stand-in's player actions (move, rightClickBlock, breakBlock, clickSlot, chat, attack...) fire the events a server would.
 */
public class Player extends HumanEntity implements OfflinePlayer, CommandSender {
    private final String name;
    private String displayName;
    private boolean op;
    private final Map<String, Boolean> permissions = new ConcurrentHashMap<>();
    private final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    private int level, totalExp;
    private float exp;

    public Player(String name, UUID uuid, Location loc) { super(EntityType.PLAYER, loc, uuid); this.name = name; this.displayName = name; }

    @Override public String getName() { return name; }
    @Override protected String defaultName() { return name; }
    public String getDisplayName() { return displayName; }
    public void setDisplayName(String n) { displayName = n == null ? name : n; }
    public boolean isOnline() { return Bukkit.getServer() != null && Bukkit.getServer().getPlayer(getUniqueId()) == this; }
    public Player getPlayer() { return isOnline() ? this : null; }
    public Server getServer() { return Bukkit.getServer(); }
    public boolean isOp() { return op; }
    public void setOp(boolean op) { this.op = op; }

    /** Granted (or denied) permission first, then op, then the plug-ins' declared default. */
    public boolean hasPermission(String perm) {
        Boolean set = permissions.get(perm.toLowerCase());
        if (set != null) return set;
        return Bukkit.getServer().getPluginManager().permissionDefault(perm, op);
    }
    public boolean isPermissionSet(String perm) { return permissions.containsKey(perm.toLowerCase()); }
    /** Stand-in: grants (true) or denies (false) a permission. */
    public void setPermission(String perm, boolean value) { permissions.put(perm.toLowerCase(), value); }
    public void addPermission(String perm) { setPermission(perm, true); }

    public void sendMessage(String message) {
        messages.add(message);
        System.out.println("[to " + name + "] " + ChatColor.stripColor(message));
    }
    public void sendTitle(String title, String subtitle, int fadeIn, int stay, int fadeOut) {
        sendMessage("[title] " + (title == null ? "" : title) + (subtitle == null || subtitle.isEmpty() ? "" : " | " + subtitle));
    }
    public void sendActionBar(String message) { sendMessage("[actionbar] " + message); }
    /** Stand-in: everything this player was sent (colour codes kept). */
    public List<String> getMessages() { synchronized (messages) { return new ArrayList<>(messages); } }
    public void clearMessages() { messages.clear(); }
    public void playSound(Location loc, Sound sound, float volume, float pitch) {}
    public void updateInventory() {}

    public int getLevel() { return level; }
    public void setLevel(int level) { this.level = level; }
    public float getExp() { return exp; }
    public void setExp(float exp) { this.exp = exp; }
    public int getTotalExperience() { return totalExp; }
    public void giveExp(int amount) {
        totalExp += amount;
        // Level and progress are rebuilt from the total alone, so values from setLevel or setExp
        // are lost; Bukkit adds to the current progress. A total of 20 gives level 2 (7 + 9 = 16)
        // and exp 4/11.
        int left = totalExp; level = 0;
        while (left >= toNext(level)) { left -= toNext(level); level++; }
        exp = left / (float) toNext(level);
    }
    private static int toNext(int lvl) { return lvl >= 30 ? 112 + (lvl - 30) * 9 : lvl >= 15 ? 37 + (lvl - 15) * 5 : 7 + lvl * 2; }

    public boolean teleport(Location to) { return teleport(to, PlayerTeleportEvent.TeleportCause.PLUGIN); }
    public boolean teleport(Location to, PlayerTeleportEvent.TeleportCause cause) {
        PlayerTeleportEvent ev = new PlayerTeleportEvent(this, getLocation(), to.clone(), cause);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        return super.teleport(ev.getTo());
    }

    @Override protected void die() {
        super.die();
        dead = false;   // respawn at the world spawn
        setHealth(getMaxHealth());
        Location spawn = Bukkit.getWorlds().get(0).getSpawnLocation();
        super.teleport(spawn);
        getWorld().addEntity(this);
    }

    // ---- actions (stand-in)

    /** Walks to a place: PlayerMoveEvent from the old to the new location; unless cancelled the player is there. */
    public boolean move(Location to) {
        PlayerMoveEvent ev = new PlayerMoveEvent(this, getLocation(), to.clone());
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        super.teleport(ev.getTo());
        return true;
    }
    private ItemStack held() { ItemStack h = getInventory().getItemInMainHand(); return h.getType().isAir() ? null : h; }

    /** Right-clicks a block with the held item (main hand). Returns the event. */
    public PlayerInteractEvent rightClickBlock(Block block) {
        PlayerInteractEvent ev = new PlayerInteractEvent(this, Action.RIGHT_CLICK_BLOCK, held(), block, BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(ev);
        return ev;
    }
    public PlayerInteractEvent rightClickAir() {
        PlayerInteractEvent ev = new PlayerInteractEvent(this, Action.RIGHT_CLICK_AIR, held(), null, null, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(ev);
        return ev;
    }
    public PlayerInteractEvent leftClickBlock(Block block) {
        PlayerInteractEvent ev = new PlayerInteractEvent(this, Action.LEFT_CLICK_BLOCK, held(), block, BlockFace.UP, EquipmentSlot.HAND);
        Bukkit.getPluginManager().callEvent(ev);
        return ev;
    }
    /** Breaks a block: BlockBreakEvent; unless cancelled it becomes air. */
    public boolean breakBlock(Block block) {
        BlockBreakEvent ev = new BlockBreakEvent(block, this);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled()) return false;
        // No items or exp drop here, whatever the event's flags say; Bukkit drops them.
        block.setType(Material.AIR);
        return true;
    }
    /** Places a block of the type against the block below it: BlockPlaceEvent; unless cancelled the block is set. */
    public boolean placeBlock(Block block, Material type) {
        BlockState replaced = block.getState();
        ItemStack hand = new ItemStack(type);
        BlockPlaceEvent ev = new BlockPlaceEvent(block, replaced, block.getRelative(BlockFace.DOWN), hand, this, true, EquipmentSlot.HAND);
        Material before = block.getType();
        block.setType(type);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || !ev.canBuild()) { block.setType(before); return false; }
        return true;
    }
    /**
     * Clicks a raw slot of the open inventory view: InventoryClickEvent; unless cancelled, shift moves the item to the other
     * inventory and a plain click swaps the slot with the cursor.
     */
    public InventoryClickEvent clickSlot(int rawSlot, boolean right, boolean shift) {
        InventoryView v = getOpenInventory();
        if (v == null) throw new IllegalStateException(name + " has no inventory open");
        ClickType ct = shift ? (right ? ClickType.SHIFT_RIGHT : ClickType.SHIFT_LEFT) : (right ? ClickType.RIGHT : ClickType.LEFT);
        InventoryClickEvent ev = new InventoryClickEvent(v, rawSlot, ct);
        Bukkit.getPluginManager().callEvent(ev);
        if (ev.isCancelled() || getOpenInventory() != v || v.getInventory(rawSlot) == null) return ev;
        ItemStack cur = v.getItem(rawSlot);
        if (shift) {
            if (cur != null) {
                Inventory other = v.getInventory(rawSlot) == v.getTopInventory() ? v.getBottomInventory() : v.getTopInventory();
                java.util.HashMap<Integer, ItemStack> left = other.addItem(cur);
                v.setItem(rawSlot, left.isEmpty() ? null : left.get(0));
            }
        } else {
            // Right clicks swap too here; in Bukkit a right click takes half a stack or places one
            // item.
            ItemStack cursor = v.getCursor();
            v.setItem(rawSlot, cursor);
            v.setCursor(cur);
        }
        return ev;
    }
    /** Says something: AsyncPlayerChatEvent (on this thread, async flag set); unless cancelled sent to the recipients and the console. */
    public AsyncPlayerChatEvent chat(String message) {
        Set<Player> recipients = new HashSet<>(Bukkit.getOnlinePlayers());
        AsyncPlayerChatEvent ev = new AsyncPlayerChatEvent(true, this, message, recipients);
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled()) {
            String line = String.format(ev.getFormat(), getDisplayName(), ev.getMessage());
            for (Player p : ev.getRecipients()) p.sendMessage(line);
            Bukkit.getConsoleSender().sendMessage(line);
        }
        return ev;
    }
    public boolean performCommand(String command) { return Bukkit.getServer().dispatchCommand(this, command); }

    /** Hits an entity: EntityDamageByEntityEvent; unless cancelled health drops, at 0 it dies (EntityDeathEvent, killer = this). */
    public EntityDamageByEntityEvent attack(Entity target, double damage) {
        EntityDamageByEntityEvent ev = new EntityDamageByEntityEvent(this, target, EntityDamageEvent.DamageCause.ENTITY_ATTACK, damage);
        Bukkit.getPluginManager().callEvent(ev);
        if (!ev.isCancelled() && target instanceof LivingEntity le) {
            le.setKiller(this);
            le.applyDamage(ev.getFinalDamage());
        }
        return ev;
    }
    /** Right-clicks an entity: PlayerInteractEntityEvent. */
    public void interact(Entity target) {
        Bukkit.getPluginManager().callEvent(new PlayerInteractEntityEvent(this, target));
    }
    /** Kills the entity outright (an attack with its whole health). */
    public EntityDamageByEntityEvent kill(Entity target) {
        return attack(target, target instanceof LivingEntity le ? le.getHealth() : 0);
    }

    @Override public String toString() { return "Player{" + name + "}"; }
}
