package com.dortarel.aidungeon.gui;

import com.dortarel.aidungeon.AIDungeon;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.HandlerList;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.inventory.InventoryCloseEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;

/**
 * GUI for editing list-type configuration options
 */
public class ListEditorGUI implements Listener {
    private final AIDungeon plugin;
    private final Player player;
    private final ConfigGUI.ConfigOption option;
    private final ConfigGUI parentGui;
    /**
     * Rebuilt on every populateItems call, so a slot always maps to the list's current index for
     * that item.
     */
    private final Map<Integer, Integer> indexMap = new HashMap<>(); // Maps slot to list index
    
    private Inventory inventory;
    private List<Object> listValue;
    
    // Inventory dimensions
    private static final int INVENTORY_SIZE = 54; // 6 rows
    
    // Items for UI elements
    private static final ItemStack FILLER = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
    private static final ItemStack BACK_BUTTON = createItem(Material.ARROW, "§e« Back");
    private static final ItemStack ADD_BUTTON = createItem(Material.LIME_DYE, "§a+ Add Item", "§7Click to add a new item to the list");
    
    /**
     * Create a new List editor GUI
     * 
     * @param plugin The plugin instance
     * @param player The player viewing the GUI
     * @param option The config option being edited
     * @param parentGui The parent GUI to return to
     */
    public ListEditorGUI(AIDungeon plugin, Player player, ConfigGUI.ConfigOption option, ConfigGUI parentGui) {
        this.plugin = plugin;
        this.player = player;
        this.option = option;
        this.parentGui = parentGui;
        
        // Get the current list value
        Object value = option.getValue();
        if (value instanceof List<?>) {
            // Works on a copy, so the option only changes when setValue runs on back or on close.
            this.listValue = new ArrayList<>((List<?>) value);
        } else {
            // Initialize an empty list if no value exists
            this.listValue = new ArrayList<>();
        }
        
        // Register the event listener
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }
    
    /**
     * Open the GUI for the player
     */
    public void open() {
        // Create the inventory
        String title = "§8Edit List: " + formatKey(option.getKey());
        inventory = Bukkit.createInventory(null, INVENTORY_SIZE, title);
        
        // Fill the background
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            // Every slot gets filler first; slots 0 and 8 are then overwritten with the buttons.
            inventory.setItem(i, FILLER);
        }
        
        // Set up the back button in the top-left
        inventory.setItem(0, BACK_BUTTON);
        
        // Set up the add button in the top-right
        inventory.setItem(8, ADD_BUTTON);
        
        // Populate with list items starting from the second row
        populateItems();
        
        // Open the inventory
        player.openInventory(inventory);
    }
    
    /**
     * Format a config key for display
     * 
     * @param key The config key to format
     * @return A user-friendly key
     */
    private String formatKey(String key) {
        if (key == null || key.isEmpty()) return "";
        
        // Convert snake_case to Title Case
        StringBuilder result = new StringBuilder();
        String[] words = key.split("_");
        
        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        
        return result.toString().trim();
    }
    
    /**
     * Populate the inventory with list items
     */
    private void populateItems() {
        // Clear existing index mapping
        indexMap.clear();
        
        // Reset the item area so removed entries don't linger
        for (int s = 9; s < INVENTORY_SIZE; s++) {
            // Resets slots 9 to 53, so after a removal the old last item does not stay visible in
            // the slot past the new end.
            inventory.setItem(s, FILLER);
        }
        
        // Only slots 9 to 53 hold entries, which is 45 in all. Entries past index 44 stay in the
        // list and are saved, but they cannot be edited here.
        int slot = 9; // Start at the second row
        
        // Add each list item
        for (int i = 0; i < listValue.size() && slot < INVENTORY_SIZE; i++, slot++) {
            Object value = listValue.get(i);
            String valueStr = value != null ? value.toString() : "null";
            
            ItemStack item = createItem(Material.PAPER, 
                "§e" + valueStr,
                "§7Index: " + i,
                "§7Left-click to edit",
                "§7Right-click to remove");
                
            inventory.setItem(slot, item);
            indexMap.put(slot, i);
        }
    }
    
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Verify this is our inventory
        if (event.getInventory() != inventory) return;
        
        // Cancel the event by default (no item moving)
        event.setCancelled(true);
        
        // Only handle clicks by the player
        Player clicker = (Player) event.getWhoClicked();
        // The event is already cancelled, so other viewers cannot move items even though their
        // clicks are ignored.
        if (!clicker.getUniqueId().equals(player.getUniqueId())) return;
        
        // Raw slots of 54 and above are in the player's own inventory, so the next check drops
        // them.
        int slot = event.getRawSlot();
        
        // Ignore clicks outside this inventory
        if (slot < 0 || slot >= inventory.getSize()) return;
        
        // Handle back button
        if (slot == 0) {
            // Unregisters first so the close event does not reach onInventoryClose; the value is
            // saved explicitly on the next line instead.
            closeWithoutHandling();
            // Update the option with our changes
            option.setValue(listValue);
            // Return to the parent GUI with updated values
            parentGui.open();
            return;
        }
        
        // Handle add button
        if (slot == 8) {
            // The GUI closes while chat input is awaited. The close handler is skipped, so nothing
            // is saved until the player goes back or closes the reopened GUI.
            handleAddItem();
            return;
        }
        
        // Handle item interaction
        if (indexMap.containsKey(slot)) {
            // Both the left and the right click act on the index the slot showed when it was last
            // populated.
            int index = indexMap.get(slot);
            
            if (event.isLeftClick()) {
                handleEditItem(index);
            } else if (event.isRightClick()) {
                // Removing shifts later entries down one index; populateItems rebuilds the slot
                // mapping to match.
                handleRemoveItem(index);
            }
            
            return;
        }
    }
    
    /**
     * Handle adding a new item to the list
     */
    private void handleAddItem() {
        closeWithoutHandling();
        
        player.sendMessage("§e[AIDungeon] Adding a new item to the list.");
        player.sendMessage("§e[AIDungeon] Type the new value in chat, or type 'cancel' to cancel:");
        
        // Create a temporary listener for the chat input
        new ChatInputListener(plugin, player, input -> {
            // The check ignores case, so the literal text "cancel" can never be added as a value.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage("§c[AIDungeon] Add cancelled.");
            } else {
                // Convert input to appropriate type
                Object newValue = convertInputToValue(input);
                
                // Add to list (unless the input is no number for a list of numbers)
                if (newValue != null) listValue.add(newValue);
                player.sendMessage(newValue != null ? "§a[AIDungeon] Added: §f" + newValue : "§c[AIDungeon] Not a number: §f" + input);
            }
            
            // Re-open the GUI with its click handling active again
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getServer().getPluginManager().registerEvents(this, plugin);
                open();
            }, 5L);
        });
    }
    
    /**
     * Handle editing an existing item in the list
     */
    private void handleEditItem(int index) {
        closeWithoutHandling();
        
        // Captured before the chat prompt; its runtime type decides how the reply is parsed.
        Object currentValue = listValue.get(index);
        
        player.sendMessage("§e[AIDungeon] Editing item at index: §f" + index);
        player.sendMessage("§e[AIDungeon] Current value: §f" + currentValue);
        player.sendMessage("§e[AIDungeon] Type the new value in chat, or type 'cancel' to cancel:");
        
        // Create a temporary listener for the chat input
        new ChatInputListener(plugin, player, input -> {
            // Same cancel rule as adding: the check ignores case, and the list is not touched.
            if (input.equalsIgnoreCase("cancel")) {
                player.sendMessage("§c[AIDungeon] Edit cancelled.");
            } else {
                // Convert input to same type as current value
                Object newValue = convertInputToValue(input, currentValue);
                
                // Update list (unless the input is no number for a number)
                if (newValue != null) listValue.set(index, newValue);
                player.sendMessage(newValue != null ? "§a[AIDungeon] Updated to: §f" + newValue : "§c[AIDungeon] Not a number: §f" + input);
            }
            
            // Re-open the GUI with its click handling active again
            plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
                plugin.getServer().getPluginManager().registerEvents(this, plugin);
                open();
            }, 5L);
        });
    }
    
    /**
     * Handle removing an item from the list
     */
    private void handleRemoveItem(int index) {
        // Remove the item
        Object removedValue = listValue.remove(index);
        player.sendMessage("§a[AIDungeon] Removed item: §f" + removedValue);
        
        // Refresh the GUI
        populateItems();
    }
    
    /**
     * Convert a string input to an appropriate value type
     * Defaults to String if no reference type is provided
     */
    private Object convertInputToValue(String input) {
        // A new entry takes the type of the first entry. With [1, 2], "3" becomes Integer 3 and
        // "abc" becomes null. An empty list stores the raw String.
        if (!listValue.isEmpty()) {
            Object existingItem = listValue.get(0);
            return convertInputToValue(input, existingItem);
        }
        return input;
    }
    
    /**
     * Convert a string input to the same type as the reference object (null if it is no number for a number)
     */
    private Object convertInputToValue(String input, Object reference) {
        // Only Integer, Double and Boolean are converted; Long or any other type gets the raw
        // String. "3.5" against an Integer reference fails to parse and yields null.
        if (reference instanceof Integer) {
            try {
                return Integer.parseInt(input);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (reference instanceof Double) {
            try {
                return Double.parseDouble(input);
            } catch (NumberFormatException e) {
                return null;
            }
        } else if (reference instanceof Boolean) {
            // Never fails: any text other than "true" (in any case) becomes false.
            return Boolean.parseBoolean(input);
        } else {
            // Default to string for any other type
            return input;
        }
    }
    
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        // Verify this is our inventory
        if (event.getInventory() != inventory) return;
        
        // Unregister event listener
        HandlerList.unregisterAll(this);
        
        // Save the changes to the option
        option.setValue(listValue);
    }
    
    /**
     * Close the inventory without triggering the close handler
     */
    private void closeWithoutHandling() {
        // Unregistering must come before closeInventory, because the close event fires
        // synchronously and would otherwise trigger the save and unregister in onInventoryClose.
        HandlerList.unregisterAll(this);
        player.closeInventory();
    }
    
    /**
     * Helper method to create an item with custom name and lore
     */
    private static ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        // If the meta is null, the item is returned without a name or lore.
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(name);
            if (lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Temporary listener for chat input
     */
    private class ChatInputListener implements Listener {
        private final AIDungeon plugin;
        private final Player player;
        private final Consumer<String> callback;
        
        public ChatInputListener(AIDungeon plugin, Player player, Consumer<String> callback) {
            this.plugin = plugin;
            this.player = player;
            this.callback = callback;
            // Stays registered until this player sends a chat message; there is no timeout.
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            // AsyncPlayerChatEvent can fire off the main thread. Only the first message from this
            // player is taken; other players' chat passes through.
            if (event.getPlayer().getUniqueId().equals(player.getUniqueId())) {
                // Cancel the chat event so it doesn't display publicly
                event.setCancelled(true);
                
                // Get the input
                String input = event.getMessage();
                
                // Unregister the listener
                HandlerList.unregisterAll(this);
                
                // Process the input on the main thread
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // Runs on the main thread, because the callback touches the list, the
                    // inventory and the scheduler.
                    callback.accept(input);
                });
            }
        }
    }
}
