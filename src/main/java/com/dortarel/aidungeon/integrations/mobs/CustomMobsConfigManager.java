/*
 * Keeps customMobs.yml in step with the mobs the registered providers report, and offers a chest
 * menu for editing it. generateCustomMobsConfig loads the file, adds a section with a default
 * biome list and an enabled flag for each mob that lacks them, and saves. With a player, the
 * manager registers itself as a listener, and open draws a 54-slot menu with one wool item per
 * mob. A left click toggles the Enabled flag and a right click asks for biomes in chat. Every
 * toggle or biome edit reloads the file before changing it and saves it at once, so the menu
 * always works on the file's current contents.
 */
package com.dortarel.aidungeon.integrations.mobs;

import com.dortarel.aidungeon.AIDungeon;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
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
 * Manages the custom mobs configuration file and its configuration GUI.
 */
public class CustomMobsConfigManager implements Listener {

    private final AIDungeon plugin;
    /**
     * This is null when the generator constructor is used. The event handlers assume it is set,
     * and only the player constructor registers them.
     */
    private final Player player;
    private final File customMobsFile;
    /**
     * Each loadExistingConfiguration call replaces this object wholesale, so edits made in memory
     * but not yet saved are dropped by the next load.
     */
    private FileConfiguration customMobsConfig;
    /**
     * Stays null until open is called. The click and close handlers compare event inventories
     * against it by identity.
     */
    private Inventory inventory;

    private static final int INVENTORY_SIZE = 54;
    /**
     * Written as BiomeList for new mob entries. These are uppercase names, matching the uppercased
     * query in isMobEnabledForBiome.
     */
    private static final String[] DEFAULT_BIOMES = {
        "DESERT", "FOREST", "PLAINS", "MOUNTAINS", "SNOW", "JUNGLE", "SWAMP",
        "OCEAN", "BEACH", "RIVER", "NETHER", "END", "MUSHROOM"
    };

    /**
     * Built during class initialization through the static createItem. The click handler treats
     * this pane material as empty space.
     */
    private static final ItemStack FILLER = createItem(
        Material.GRAY_STAINED_GLASS_PANE, " "
    );
    private static final ItemStack BACK_BUTTON = createItem(
        Material.ARROW, "§e« Back"
    );
    private static final ItemStack SAVE_BUTTON = createItem(
        Material.EMERALD, "§aSave Changes", "§7Click to save configuration changes"
    );

    /**
     * Creates a manager without a player context, for generating configurations
     */
    public CustomMobsConfigManager(AIDungeon plugin) {
        this.plugin = plugin;
        this.player = null;
        this.customMobsFile = new File(plugin.getDataFolder(), "customMobs.yml");
    }

    /**
     * Creates a manager that opens the configuration GUI for a player
     */
    public CustomMobsConfigManager(AIDungeon plugin, Player player) {
        this.plugin = plugin;
        this.player = player;
        this.customMobsFile = new File(plugin.getDataFolder(), "customMobs.yml");
        // Registration happens at construction, before open. Closing the menu unregisters the
        // manager, and the editBiomes flow registers it again before reopening.
        plugin.getServer().getPluginManager().registerEvents(this, plugin);
    }

    /**
     * Opens the configuration GUI
     */
    public void open() {
        if (player == null) return;

        String title = "§8Custom Mobs Configuration";
        inventory = Bukkit.createInventory(null, INVENTORY_SIZE, title);

        // Fill background
        for (int i = 0; i < INVENTORY_SIZE; i++) {
            inventory.setItem(i, FILLER);
        }

        // Navigation buttons
        inventory.setItem(0, BACK_BUTTON);
        inventory.setItem(8, SAVE_BUTTON);

        // Populate custom mobs list
        loadExistingConfiguration(); // also for the save button when no provider lists a mob
        populateCustomMobsList();

        player.openInventory(inventory);
    }

    /**
     * Populate the inventory with available custom mobs
     */
    private void populateCustomMobsList() {
        MobIntegrationManager mobManager = plugin.getMobIntegrationManager();
        
        // Layout: slot 0 holds the back button and slot 8 the save button. From slot 9 onward
        // there is one book header per provider with mobs, followed by one wool item per mob, up
        // to slot 53. Example: providers with 3 and 2 mobs fill slots 9 to 12 and 13 to 15.
        int slot = 9;
        for (CustomMobProvider provider : mobManager.getProviders()) {
            Map<String, String> availableMobs = provider.getAvailableMobs();
            
            // Providers with no mobs get no header. Because the size check follows, a full
            // inventory stops before any further header is written.
            if (availableMobs.isEmpty()) continue;
            
            if (slot >= INVENTORY_SIZE) break;
            
            ItemStack providerItem = createItem(
                Material.BOOK, 
                "§e" + provider.getProviderName(), 
                "§7Click to configure custom mobs"
            );
            inventory.setItem(slot++, providerItem);

            for (Map.Entry<String, String> mobEntry : availableMobs.entrySet()) {
                if (slot >= INVENTORY_SIZE) break;
                
                List<String> lore = new ArrayList<>();
                lore.add("§7Plugin: " + provider.getProviderName());
                lore.add("§7ID: " + mobEntry.getKey());
                lore.add("§7Left-click to toggle enabled/disabled");
                lore.add("§7Right-click to configure biomes");
                
                // The wool colour reflects the Enabled flag, which defaults to enabled (lime) when
                // the mob has no section. isMobEnabled rereads the file for each mob.
                boolean isEnabled = isMobEnabled(provider.getProviderName(), mobEntry.getKey());
                Material material = isEnabled ? Material.LIME_WOOL : Material.RED_WOOL;
                
                ItemStack mobItem = createItem(
                    material, 
                    "§f" + mobEntry.getValue(), 
                    lore.toArray(new String[0])
                );
                inventory.setItem(slot++, mobItem);
            }
        }
    }

    /**
     * Generate custom mobs configuration from installed plugins
     */
    public void generateCustomMobsConfig() {
        // Loading first keeps every value already in the file. The update step only fills gaps.
        loadExistingConfiguration();

        Map<String, List<String>> providerMobs = getAvailableCustomMobs();
        updateCustomMobsConfiguration(providerMobs);

        saveCustomMobsConfig();
    }

    /**
     * Check if a mob is enabled
     */
    private boolean isMobEnabled(String providerName, String mobId) {
        loadExistingConfiguration();
        ConfigurationSection mobSection = customMobsConfig.getConfigurationSection(providerName + "." + mobId);
        return mobSection != null ? mobSection.getBoolean("Enabled", true) : true;
    }

    /**
     * Load existing configuration or create a new one
     */
    private void loadExistingConfiguration() {
        if (customMobsFile.exists()) {
            customMobsConfig = YamlConfiguration.loadConfiguration(customMobsFile);
        } else {
            customMobsConfig = new YamlConfiguration();
        }
    }

    /**
     * Get available custom mobs from installed providers
     */
    private Map<String, List<String>> getAvailableCustomMobs() {
        MobIntegrationManager mobManager = plugin.getMobIntegrationManager();
        Map<String, List<String>> providerMobs = new HashMap<>();
        
        for (CustomMobProvider provider : mobManager.getProviders()) {
            Map<String, String> availableMobs = provider.getAvailableMobs();
            // Every registered provider is listed, including those that report no mobs. Such
            // providers then get an empty section in the file.
            providerMobs.put(provider.getProviderName(), new ArrayList<>(availableMobs.keySet()));
        }

        return providerMobs;
    }

    /**
     * Update the custom mobs configuration with available mobs
     */
    private void updateCustomMobsConfiguration(Map<String, List<String>> providerMobs) {
        for (Map.Entry<String, List<String>> providerEntry : providerMobs.entrySet()) {
            String providerName = providerEntry.getKey();
            List<String> mobList = providerEntry.getValue();

            ConfigurationSection providerSection = customMobsConfig.getConfigurationSection(providerName);
            if (providerSection == null) {
                providerSection = customMobsConfig.createSection(providerName);
            }

            for (String mobId : mobList) {
                ConfigurationSection mobSection = providerSection.getConfigurationSection(mobId);
                if (mobSection == null) {
                    mobSection = providerSection.createSection(mobId);
                }

                // Existing BiomeList and Enabled values are never overwritten, so rerunning the
                // generator keeps whatever a player has edited.
                if (!mobSection.contains("BiomeList")) {
                    mobSection.set("BiomeList", Arrays.asList(DEFAULT_BIOMES));
                }

                if (!mobSection.contains("Enabled")) {
                    mobSection.set("Enabled", true);
                }
            }
        }
    }

    /**
     * Save the configuration file
     */
    public void saveCustomMobsConfig() {
        // This requires customMobsConfig to be loaded first. Every path in this class loads it
        // before saving.
        try {
            customMobsConfig.save(customMobsFile);
            plugin.getLogger().info("Custom Mobs configuration file updated successfully.");
        } catch (IOException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save custom mobs configuration", e);
        }
    }

    /**
     * Get biomes for a specific mob
     */
    public List<String> getMobBiomes(String providerName, String mobId) {
        loadExistingConfiguration();
        ConfigurationSection mobSection = customMobsConfig.getConfigurationSection(providerName + "." + mobId);
        // A missing mob section gives an empty list, which makes isMobEnabledForBiome false for
        // that mob.
        return mobSection != null ? mobSection.getStringList("BiomeList") : new ArrayList<>();
    }

    /**
     * Check if a mob is enabled for a specific biome
     */
    public boolean isMobEnabledForBiome(String providerName, String mobId, String biome) {
        if (biome == null) return false;

        List<String> biomes = getMobBiomes(providerName, mobId);
        // Only the query is uppercased, while stored entries are compared as written. Defaults and
        // chat input are stored uppercase. Example: "desert" becomes DESERT and matches the
        // default list.
        return biomes.contains(biome.toUpperCase());
    }

    /**
     * Create an ItemStack with specified material, name, and lore
     */
    private static ItemStack createItem(Material material, String name, String... lore) {
        ItemStack item = new ItemStack(material);
        ItemMeta meta = item.getItemMeta();
        // When getItemMeta returns null, the item is returned without a name or lore.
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
     * Handle inventory click events
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The identity check limits handling to this manager's own menu instance.
        if (event.getInventory() != inventory) return;

        // Cancelling first stops the player from taking or moving menu items, even when the click
        // is ignored further down.
        event.setCancelled(true);
        Player clicker = (Player) event.getWhoClicked();

        // player is non-null here, because only the player constructor registers this listener.
        if (!clicker.getUniqueId().equals(player.getUniqueId())) return;

        int slot = event.getRawSlot();
        if (slot < 0 || slot >= inventory.getSize()) return; // Click outside the menu (the player's own inventory)

        // Back button
        if (slot == 0) {
            closeWithoutHandling();
            return;
        }

        // Save button
        if (slot == 8) {
            saveCustomMobsConfig();
            clicker.sendMessage("§a[AIDungeon] Custom mobs configuration saved!");
            return;
        }

        // Handle mob toggle and biome configuration
        ItemStack clickedItem = event.getCurrentItem();
        if (clickedItem != null && clickedItem.getType() != Material.GRAY_STAINED_GLASS_PANE) {
            // Find the mob and provider based on the clicked item's display name
            MobIntegrationManager mobManager = plugin.getMobIntegrationManager();
            for (CustomMobProvider provider : mobManager.getProviders()) {
                Map<String, String> availableMobs = provider.getAvailableMobs();
                for (Map.Entry<String, String> mobEntry : availableMobs.entrySet()) {
                    // Items are matched by display name: substring(2) strips the two-character
                    // colour prefix that populateCustomMobsList adds before each mob name. When
                    // two mobs share a display name, the first match across the providers is the
                    // one acted on.
                    if (mobEntry.getValue().equals(clickedItem.getItemMeta().getDisplayName().substring(2))) {
                        if (event.isLeftClick()) {
                            // Toggle enabled status
                            toggleMobEnabled(provider.getProviderName(), mobEntry.getKey());
                            // Rewrites the items in place from slot 9, so the new colour shows
                            // without reopening the menu.
                            populateCustomMobsList();
                        } else if (event.isRightClick()) {
                            editBiomes(provider.getProviderName() + "." + mobEntry.getKey());
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Asks the player for a mob's biomes in chat (comma-separated), saves them and reopens the GUI
     */
    private void editBiomes(String mobPath) {
        // Unregistering before the close keeps onInventoryClose from firing for it. The biome list
        // shown comes from the configuration as last loaded.
        closeWithoutHandling();
        player.sendMessage("§e[AIDungeon] Biomes: §f" + String.join(", ", customMobsConfig.getStringList(mobPath + ".BiomeList")));
        player.sendMessage("§e[AIDungeon] Type the biomes in chat, separated by commas, or 'cancel' to cancel:");
        plugin.getServer().getPluginManager().registerEvents(new Listener() {
            @EventHandler
            public void onPlayerChat(AsyncPlayerChatEvent event) {
                if (!event.getPlayer().getUniqueId().equals(player.getUniqueId())) return;
                event.setCancelled(true);
                // The one-shot listener removes itself on the player's first chat message, so
                // later messages are delivered as usual.
                HandlerList.unregisterAll(this);
                String input = event.getMessage();
                // AsyncPlayerChatEvent can fire off the main thread, so the file write, the
                // messages and the reopening of the menu are moved onto the server thread.
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    if (!input.equalsIgnoreCase("cancel")) {
                        loadExistingConfiguration();
                        // Example: the input "desert , forest,plains" is uppercased and then split
                        // on commas with any surrounding whitespace, giving [DESERT, FOREST,
                        // PLAINS].
                        customMobsConfig.set(mobPath + ".BiomeList", Arrays.asList(input.toUpperCase().split("\\s*,\\s*")));
                        saveCustomMobsConfig();
                        player.sendMessage("§a[AIDungeon] Biomes set to: §f" + input.toUpperCase());
                    }
                    // Re-registering before open is required, because the manager was unregistered
                    // when the menu closed for editing. The menu reopens after a cancel as well.
                    plugin.getServer().getPluginManager().registerEvents(CustomMobsConfigManager.this, plugin);
                    open();
                });
            }
        }, plugin);
    }

    /**
     * Toggle mob enabled/disabled status
     */
    private void toggleMobEnabled(String providerName, String mobId) {
        loadExistingConfiguration();
        ConfigurationSection mobSection = customMobsConfig.getConfigurationSection(providerName + "." + mobId);
        // Mobs with no section in the file are left unchanged, since only generateCustomMobsConfig
        // creates sections. Toggles are saved at once, so they do not depend on the Save button.
        if (mobSection != null) {
            boolean currentStatus = mobSection.getBoolean("Enabled", true);
            mobSection.set("Enabled", !currentStatus);
            saveCustomMobsConfig();
        }
    }

    /**
     * Handle inventory close events
     */
    @EventHandler
    public void onInventoryClose(InventoryCloseEvent event) {
        if (event.getInventory() != inventory) return;
        // Closing the menu by any path ends this manager's event handling. Only the editBiomes
        // flow registers it again.
        HandlerList.unregisterAll(this);
    }

    /**
     * Close without triggering additional handlers
     */
    private void closeWithoutHandling() {
        HandlerList.unregisterAll(this);
        player.closeInventory();
    }
}
