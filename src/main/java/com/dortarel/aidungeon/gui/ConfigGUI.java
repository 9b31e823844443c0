/*
 * Presents a chest menu in which one player browses and edits a Bukkit configuration section, with
 * one GUI instance per section. Each open() rebuilds a 54-slot inventory from the section's keys
 * and maps each slot to a ConfigOption holder. Clicks, chat input or a list editor change that
 * holder without touching the config. Sub-sections open child instances that register in their
 * parent's childGuis map, so a reopened section keeps its unsaved edits, and a save writes that
 * menu's whole opened subtree before persisting through the config manager. Event handlers are
 * registered on every open and removed whenever this GUI's inventory closes.
 */
package com.dortarel.aidungeon.gui;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.integrations.mobs.CustomMobsConfigManager;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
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
 * A configuration GUI that allows administrators to manage AIDungeon settings.
 */
public class ConfigGUI implements Listener {
    
    private final AIDungeon plugin;
    /**
     * Only this player's clicks are acted on, and only this player's chat is captured for string
     * edits; clicks by anyone else are still cancelled.
     */
    private final Player player;
    /**
     * Maps an inventory slot to the option shown there. It is rebuilt on every open, but
     * populateOptions carries a value over when the same key lands on the same slot, so these
     * holders keep pending edits until saveChanges writes them.
     */
    private final Map<Integer, ConfigOption> options = new HashMap<>();
    /**
     * Replaced on every open; the event handlers compare against it by identity, so events from an
     * earlier inventory of this same GUI are ignored.
     */
    private Inventory inventory;
    private ConfigurationSection currentSection;
    /**
     * Non-null only for sub-menus, and that is what enables the back button at slot 0 and its
     * click handling.
     */
    private ConfigurationSection parentSection;
    private final ConfigGUI parentGui;
    /**
     * Sub-menus opened from here, keyed by section name. They are kept so that reopening a section
     * reuses the same instance with its pending edits, and so that saveChanges can reach them
     * recursively.
     */
    private final Map<String, ConfigGUI> childGuis = new HashMap<>();
    
    /**
     * Six rows of nine. Slot 0 is back, slot 8 is save and slot 9 is the custom mobs entry on the
     * root, while keys fill slots 10 to 53, so at most 44 keys are shown.
     */
    private static final int INVENTORY_SIZE = 54;
    /**
     * Filler slots have no ConfigOption, so clicks on them end at the null lookup in
     * onInventoryClick.
     */
    private static final ItemStack FILLER = createItem(Material.GRAY_STAINED_GLASS_PANE, " ");
    private static final ItemStack BACK_BUTTON = createItem(Material.ARROW, "§e« Back");
    private static final ItemStack SAVE_BUTTON = createItem(Material.EMERALD, "§aSave Changes", "§7Click to save all changes");
    
    /**
     * Creates a new configuration GUI for a player.
     * 
     * @param plugin The plugin instance
     * @param player The player who opened the GUI
     */
    public ConfigGUI(AIDungeon plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        // The root configuration's name is the empty string, which buildTitle and the custom mobs
        // check in open use to recognise the root menu.
        this.currentSection = plugin.getConfigManager().getConfig();
        this.parentSection = null;
        this.parentGui = null;

    }
    
    /**
     * Creates a sub-menu for a specific configuration section.
     * 
     * @param plugin The plugin instance
     * @param player The player who opened the GUI
     * @param section The configuration section to edit
     * @param parentSection The parent section
     * @param parentGui The parent GUI
     */
    private ConfigGUI(AIDungeon plugin, Player player, ConfigurationSection section, 
                     ConfigurationSection parentSection, ConfigGUI parentGui) {
        this.plugin = plugin;
        this.player = player;
        this.currentSection = section;
        this.parentSection = parentSection;
        this.parentGui = parentGui;
        
        if (parentGui != null) {
            // Registering under the section name lets the parent find this instance again when the
            // same book is clicked, and lets the parent's saveChanges reach it.
            parentGui.childGuis.put(section.getName(), this);
        }

    }
    
    /**
     * Opens the configuration GUI for the player.
     */
    public void open() {
        // (Re-)register event listeners: closing for a chat edit or a list editor unregistered them
        HandlerList.unregisterAll(this);
        // Registration is done here rather than in the constructor because every close, including
        // the temporary ones for chat and sub-menus, removes the handlers; unregistering first
        // keeps a repeated open from adding them twice.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);

        // Create the inventory
        String title = buildTitle();
        // The options map still holds the previous inventory's edits at this point, and
        // populateOptions reuses them for the new inventory.
        inventory = Bukkit.createInventory(null, INVENTORY_SIZE, title);
        
        // Fill everything with filler items
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, FILLER);
        }
        
        // Add navigation buttons
        if (parentSection != null) {
            inventory.setItem(0, BACK_BUTTON);
        }
        inventory.setItem(8, SAVE_BUTTON);
        
        // Populate the inventory
        populateOptions();
        
        // Add custom mobs section if we're on the root section
        if (currentSection.getName().isEmpty() && plugin.getMobIntegrationManager().isEnabled()) {
            ItemStack customMobsItem = createItem(Material.ZOMBIE_SPAWN_EGG, 
                    "§eCustom Mobs Configuration",
                    "§7Manage custom mob spawning settings",
                    "§7Click to configure mob biome restrictions");
            inventory.setItem(9, customMobsItem);
            // This entry carries no section value, so handleOptionClick has to recognise it by key
            // before the generic SECTION branch casts the value. populateOptions starts at slot
            // 10, so it never overwrites this slot.
            options.put(9, new ConfigOption("custom_mobs_config", null, ConfigOptionType.SECTION, null));
        }
        
        // Open the inventory for the player
        player.openInventory(inventory);
    }
    
    /**
     * Builds the title for the inventory.
     * 
     * @return The title string
     */
    private String buildTitle() {
        // The root name is empty, so this branch yields the plain title for the top menu.
        if (currentSection.getName() == null || currentSection.getName().isEmpty()) {
            return "§8AIDungeon Configuration";
        } else {
            return "§8AIDungeon: " + formatSectionName(currentSection.getName());
        }
    }
    
    /**
     * Formats a section name for display.
     * 
     * @param name The section name
     * @return The formatted name
     */
    private String formatSectionName(String name) {
        if (name == null || name.isEmpty()) {
            return "";
        }
        
        // Replace underscores with spaces and capitalize
        StringBuilder result = new StringBuilder();
        // For example "max_room_count" splits into max, room and count and becomes "Max Room
        // Count"; doubled underscores give empty words, which the check below skips.
        String[] words = name.split("_");
        
        for (String word : words) {
            if (!word.isEmpty()) {
                result.append(Character.toUpperCase(word.charAt(0)))
                      .append(word.substring(1).toLowerCase())
                      .append(" ");
            }
        }
        
        // Each word is followed by a space, so trim removes the trailing one.
        return result.toString().trim();
    }
    
    /**
     * Populates the inventory with configuration options.
     */
    private void populateOptions() {
        // Keep the values edited so far (chat edit, list editor, toggles) when the GUI is reopened
        Map<Integer, ConfigOption> edited = new HashMap<>(options);
        // A snapshot is needed because options is cleared here before the new entries are built
        // from it.
        options.clear();
        int slot = 10; // Start at the second row
        
        // getKeys(false) lists only direct children; nested keys are reached through their
        // section's book item.
        for (String key : currentSection.getKeys(false)) {
            if (slot >= INVENTORY_SIZE) {
                break; // No more room in the inventory
            }
            
            Object value = currentSection.get(key);
            // A stored value is reused only when the same key sits at the same slot, so if the
            // section's keys changed in order or number since the last open, the config value
            // wins.
            if (edited.containsKey(slot) && edited.get(slot).getKey().equals(key)) {
                value = edited.get(slot).getValue();
            }
            
            if (value instanceof ConfigurationSection) {
                // Section item
                ConfigurationSection subsection = (ConfigurationSection) value;
                ItemStack item = createItem(Material.BOOK, "§e" + formatSectionName(key), "§7Click to view/edit this section");
                inventory.setItem(slot, item);
                options.put(slot, new ConfigOption(key, subsection, ConfigOptionType.SECTION, null));
            } 
            else if (value instanceof Boolean) {
                // Boolean toggle
                boolean boolValue = (Boolean) value;
                Material material = boolValue ? Material.LIME_WOOL : Material.RED_WOOL;
                String statusText = boolValue ? "§aEnabled" : "§cDisabled";
                
                ItemStack item = createItem(material, 
                        "§e" + formatSectionName(key), 
                        "§7Status: " + statusText, 
                        "§7Click to toggle");
                inventory.setItem(slot, item);
                options.put(slot, new ConfigOption(key, value, ConfigOptionType.BOOLEAN, null));
            } 
            else if (value instanceof Integer) {
                // Integer editor
                int intValue = (Integer) value;
                
                ItemStack item = createItem(Material.REPEATER, 
                        "§e" + formatSectionName(key), 
                        "§7Value: §f" + intValue, 
                        "§7Left-click to increase", 
                        "§7Right-click to decrease", 
                        "§7Shift+click for larger increments");
                inventory.setItem(slot, item);
                options.put(slot, new ConfigOption(key, value, ConfigOptionType.INTEGER, null));
            } 
            else if (value instanceof Double) {
                // Double editor
                double doubleValue = (Double) value;
                
                ItemStack item = createItem(Material.CLOCK, 
                        "§e" + formatSectionName(key), 
                        "§7Value: §f" + doubleValue, 
                        "§7Left-click to increase", 
                        "§7Right-click to decrease", 
                        "§7Shift+click for larger increments");
                inventory.setItem(slot, item);
                options.put(slot, new ConfigOption(key, value, ConfigOptionType.DOUBLE, null));
            } 
            else if (value instanceof String) {
                // String editor
                String stringValue = (String) value;
                
                ItemStack item = createItem(Material.NAME_TAG, 
                        "§e" + formatSectionName(key), 
                        "§7Value: §f" + stringValue, 
                        "§7Click to edit");
                inventory.setItem(slot, item);
                options.put(slot, new ConfigOption(key, value, ConfigOptionType.STRING, null));
            } 
            else if (value instanceof List) {
                // List editor
                List<?> listValue = (List<?>) value;
                List<String> lore = new ArrayList<>();
                lore.add("§7Values:");
                
                // At most the first five entries are listed; a seven-element list shows five lines
                // and then "... and 2 more".
                for (int i = 0; i < Math.min(listValue.size(), 5); i++) {
                    lore.add("§7- §f" + listValue.get(i));
                }
                
                if (listValue.size() > 5) {
                    lore.add("§7- §f... and " + (listValue.size() - 5) + " more");
                }
                
                lore.add("§7Click to edit");
                
                ItemStack item = createItem(Material.PAPER, 
                        "§e" + formatSectionName(key), 
                        lore);
                inventory.setItem(slot, item);
                options.put(slot, new ConfigOption(key, value, ConfigOptionType.LIST, null));
            }
            
            // Incremented for every key, including keys whose value type matches none of the
            // branches above, so such a key leaves a filler pane and no option in its slot.
            slot++;
        }
    }
    
    /**
     * Handle inventory click events.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // Identity comparison ties the event to this exact inventory object, not just one with the
        // same title.
        if (event.getInventory() != inventory) {
            return; // Not our inventory
        }
        
        // Cancel the event to prevent item movement
        event.setCancelled(true);
        
        Player clicker = (Player) event.getWhoClicked();
        // The click was already cancelled above, so other viewers cannot move items, though
        // nothing else happens for them.
        if (!clicker.getUniqueId().equals(player.getUniqueId())) {
            return; // Only allow the player who opened the GUI to click
        }
        
        int slot = event.getRawSlot();
        // Raw slots 0 to 53 are this chest; higher values belong to the player's own inventory and
        // negative values are clicks outside the window.
        if (slot < 0 || slot >= inventory.getSize()) {
            return; // Click outside the inventory
        }
        
        // Handle navigation buttons
        if (slot == 0 && parentSection != null) {
            // Back button
            closeWithoutHandling();
            // The only caller of the private constructor passes parentSection and parentGui
            // together, so parentGui is set whenever this branch runs; its open restores its own
            // pending edits.
            parentGui.open();
            return;
        } else if (slot == 8) {
            // Save button
            saveChanges();
            clicker.sendMessage("§a[AIDungeon] Configuration saved successfully!");
            return;
        }
        
        // Handle configuration options
        ConfigOption option = options.get(slot);
        // Covers filler slots and slot 0 in the root menu, where no back button exists.
        if (option == null) {
            return; // Not a configuration option
        }
        
        // Handle different option types
        handleOptionClick(option, event, slot);
    }
    
    /**
     * Handle clicking on a configuration option.
     */
    private void handleOptionClick(ConfigOption option, InventoryClickEvent event, int slot) {
        switch (option.getType()) {
            case SECTION:
                // Custom handling for special config sections
                if (option.getKey().equals("custom_mobs_config") && plugin.getMobIntegrationManager().isEnabled()) {
                    // Open the custom mobs configuration GUI
                    closeWithoutHandling();
                    // Control passes to another GUI. This one's handlers were removed by
                    // closeWithoutHandling and come back only if open is called on it again.
                    CustomMobsConfigManager customMobsGui = new CustomMobsConfigManager(plugin, player);
                    customMobsGui.open();
                } else {
                    // Open sub-section
                    ConfigurationSection subsection = (ConfigurationSection) option.getValue();
                    
                    // Close this GUI and open the section's one, kept with its unsaved edits if opened before
                    closeWithoutHandling();
                    // Reusing the cached child keeps its unsaved edits; a new child registers
                    // itself in childGuis through the constructor.
                    ConfigGUI subGui = childGuis.containsKey(subsection.getName()) ? childGuis.get(subsection.getName())
                            : new ConfigGUI(plugin, player, subsection, currentSection, this);
                    subGui.open();
                }
                break;
                
            case BOOLEAN:
                // Toggle the boolean value
                boolean boolValue = (boolean) option.getValue();
                boolean newBoolValue = !boolValue;
                option.setValue(newBoolValue);
                
                // Update the item
                Material material = newBoolValue ? Material.LIME_WOOL : Material.RED_WOOL;
                String statusText = newBoolValue ? "§aEnabled" : "§cDisabled";
                
                ItemStack boolItem = createItem(material, 
                        "§e" + formatSectionName(option.getKey()), 
                        "§7Status: " + statusText, 
                        "§7Click to toggle");
                inventory.setItem(slot, boolItem);
                break;
                
            case INTEGER:
                // Edit integer value
                int intValue = (int) option.getValue();
                // Example with value 3: a left-click gives 4, shift-left gives 13 and shift-right
                // gives max(0, -7) = 0. A click that is neither left nor right leaves the value as
                // it is but still redraws the item.
                int increment = event.isShiftClick() ? 10 : 1;
                
                if (event.isLeftClick()) {
                    option.setValue(intValue + increment);
                } else if (event.isRightClick()) {
                    option.setValue(Math.max(0, intValue - increment));
                }
                
                // Update the item
                intValue = (int) option.getValue();
                ItemStack intItem = createItem(Material.REPEATER, 
                        "§e" + formatSectionName(option.getKey()), 
                        "§7Value: §f" + intValue, 
                        "§7Left-click to increase", 
                        "§7Right-click to decrease", 
                        "§7Shift+click for larger increments");
                inventory.setItem(slot, intItem);
                break;
                
            case DOUBLE:
                // Edit double value
                double doubleValue = (double) option.getValue();
                // BigDecimal.valueOf works from each double's shortest decimal form, so 0.2 plus
                // 0.1 gives exactly 0.3 rather than 0.30000000000000004. A decrease is floored at
                // 0 as with integers.
                double doubleIncrement = event.isShiftClick() ? 1.0 : 0.1;
                
                if (event.isLeftClick()) {
                    option.setValue(BigDecimal.valueOf(doubleValue).add(BigDecimal.valueOf(doubleIncrement)).doubleValue());
                } else if (event.isRightClick()) {
                    option.setValue(Math.max(0, BigDecimal.valueOf(doubleValue).subtract(BigDecimal.valueOf(doubleIncrement)).doubleValue()));
                }
                
                // Update the item
                doubleValue = (double) option.getValue();
                ItemStack doubleItem = createItem(Material.CLOCK, 
                        "§e" + formatSectionName(option.getKey()), 
                        "§7Value: §f" + String.format("%.1f", doubleValue), 
                        "§7Left-click to increase", 
                        "§7Right-click to decrease", 
                        "§7Shift+click for larger increments");
                inventory.setItem(slot, doubleItem);
                break;
                
            case STRING:
                // Edit string value - requires chat input
                closeWithoutHandling();
                
                String currentString = (String) option.getValue();
                player.sendMessage("§e[AIDungeon] You are editing: §f" + option.getKey());
                player.sendMessage("§e[AIDungeon] Current value: §f" + currentString);
                player.sendMessage("§e[AIDungeon] Type the new value in chat, or type 'cancel' to cancel:");
                
                // Register a chat listener
                new ChatInputListener(plugin, player, (input) -> {
                    if (input.equalsIgnoreCase("cancel")) {
                        player.sendMessage("§c[AIDungeon] Edit cancelled.");
                    } else {
                        option.setValue(input);
                        player.sendMessage("§a[AIDungeon] Value updated to: §f" + input);
                    }
                    
                    // Re-open the GUI
                    plugin.getServer().getScheduler().runTaskLater(plugin, this::open, 5L);
                });
                break;
                
            case LIST:
                // Edit list value - open a sub-GUI
                ListEditorGUI listEditor = new ListEditorGUI(plugin, player, option, this);
                listEditor.open();
                break;
        }
    }
    
    /**
     * Save all changes to the configuration.
     */
    private void saveChanges() {
        // Save child sections
        for (ConfigGUI childGui : childGuis.values()) {
            // Children are saved first, and each one also calls saveConfig, so the file is written
            // once per menu in the subtree. Only sub-menus that were opened at least once are in
            // childGuis.
            childGui.saveChanges();
        }
        
        // Save options for this section
        for (ConfigOption option : options.values()) {
            // Section entries, the custom mobs one included, are skipped because their contents
            // are written by their own GUIs.
            if (option.getType() != ConfigOptionType.SECTION) {
                // Writes into the live section object, so the in-memory config changes before
                // saveConfig runs; every listed option is written, whether it was edited or not.
                currentSection.set(option.getKey(), option.getValue());
            }
        }
        
        // Save the config
        plugin.getConfigManager().saveConfig();
    }
    
    /**
     * Handle inventory close events.
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory() != inventory) {
            return; // Not our inventory
        }
        
        // Unregister listeners
        HandlerList.unregisterAll(this);
    }
    
    /**
     * Closes the inventory without triggering interaction events.
     */
    private void closeWithoutHandling() {
        // Unregistering before closeInventory means the resulting close event finds none of this
        // GUI's handlers; either way they end up removed.
        HandlerList.unregisterAll(this);
        player.closeInventory();
    }
    
    /**
     * Helper method to create a simple item.
     */
    private static ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        // getItemMeta can return null, as for air, and then the bare stack is returned with no
        // name.
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(name);
            
            // Empty varargs leave lore unset, as for the filler and back items.
            if (lore.length > 0) {
                meta.setLore(Arrays.asList(lore));
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Helper method to create an item with lore.
     */
    private static ItemStack createItem(Material material, String name, List<String> lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        
        if (meta != null) {
            meta.setDisplayName(name);
            
            if (!lore.isEmpty()) {
                meta.setLore(lore);
            }
            
            item.setItemMeta(meta);
        }
        
        return item;
    }
    
    /**
     * Represents a configuration option in the GUI.
     */
    public static class ConfigOption {
        private final String key;
        /**
         * The only mutable field; it holds the pending, unsaved value that saveChanges later
         * writes under key.
         */
        private Object value;
        private final ConfigOptionType type;
        private final ConfigurationSection parent;
        
        public ConfigOption(String key, Object value, ConfigOptionType type, ConfigurationSection parent) {
            this.key = key;
            this.value = value;
            this.type = type;
            this.parent = parent;
        }
        
        public String getKey() {
            return key;
        }
        
        public Object getValue() {
            return value;
        }
        
        public void setValue(Object value) {
            this.value = value;
        }
        
        public ConfigOptionType getType() {
            return type;
        }
        
        public ConfigurationSection getParent() {
            return parent;
        }
    }
    
    /**
     * Represents the type of a configuration option.
     */
    public enum ConfigOptionType {
        SECTION,
        BOOLEAN,
        INTEGER,
        DOUBLE,
        STRING,
        LIST
    }
    
    /**
     * Helper class to listen for chat input.
     */
    private class ChatInputListener implements Listener {
        private final AIDungeon plugin;
        private final Player player;
        private final Consumer<String> callback;
        
        public ChatInputListener(AIDungeon plugin, Player player, Consumer<String> callback) {
            this.plugin = plugin;
            this.player = player;
            this.callback = callback;
            
            // Registers itself on construction, so creating the object is enough to start
            // listening, and it stays registered until this player's next chat message.
            plugin.getServer().getPluginManager().registerEvents(this, plugin);
        }
        
        @EventHandler
        public void onPlayerChat(AsyncPlayerChatEvent event) {
            // Messages from other players pass through untouched and leave the listener waiting.
            if (event.getPlayer().getUniqueId().equals(player.getUniqueId())) {
                // Cancelling keeps the typed value out of public chat.
                event.setCancelled(true);
                
                String input = event.getMessage();
                // Single use: it unregisters on the first matching message, so the player's later
                // chat goes out as normal.
                HandlerList.unregisterAll(this);
                
                // Run on the main thread
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // AsyncPlayerChatEvent can fire off the server thread, so the callback, which
                    // sends messages and schedules the reopen, is run on the main thread through
                    // runTask.
                    callback.accept(input);
                });
            }
        }
    }
}
