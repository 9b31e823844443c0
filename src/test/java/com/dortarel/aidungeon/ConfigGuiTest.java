/*
 * Drives the configuration GUI that /aidungeon config opens for an operator, clicking slots found
 * by their item names and answering chat prompts, then checks titles, item types, lore values and
 * what is written to config.yml. The open method boots a fresh server and opens the main menu
 * before every test, and stop closes it afterwards. Edits made inside a section are held while
 * moving between menus and reach the file only when Save Changes is clicked.
 */
package com.dortarel.aidungeon;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The configuration GUI that /aidungeon config opens, driven by the player's clicks and chat in the stand-in server.
 */
class ConfigGuiTest {
    @TempDir
    File root;
    private TestServer test;
    /**
     * The operator for whom the main menu is opened before each test.
     */
    private Player admin;

    @BeforeEach
    void open() throws Exception {
        test = TestServer.start(root, Map.of());
        admin = test.server.addPlayer("Steve", new Location(test.server.getWorld("world"), 0, 65, 0));
        admin.setOp(true);
        test.server.dispatchCommand(admin, "aidungeon config");
    }

    @AfterEach
    void stop() {
        test.close();
    }

    private String title() {
        // Null while no GUI is open, as during a chat prompt.
        return admin.getOpenInventory() == null ? null : admin.getOpenInventory().getTitle();
    }

    /** The names of the open GUI's items by slot (colours removed). */
    private List<String> names() {
        Inventory top = admin.getOpenInventory().getTopInventory();
        List<String> names = new ArrayList<>();
        for (int i = 0; i < top.getSize(); i++) {
            ItemStack item = top.getItem(i);
            // Empty slots and items without meta become empty strings, so each list index matches
            // its slot number.
            names.add(item != null && item.hasItemMeta() ? ChatColor.stripColor(item.getItemMeta().getDisplayName()) : "");
        }
        return names;
    }

    private int slot(String name) {
        int slot = names().indexOf(name);
        // Fails with the current title in the message when no item has that name.
        assertTrue(slot >= 0, name + " is not in " + title());
        return slot;
    }

    private ItemStack item(String name) {
        return admin.getOpenInventory().getTopInventory().getItem(slot(name));
    }

    private void click(String name, boolean right, boolean shift) {
        // The right and shift flags choose which click the slot gets; numbers and list items react
        // differently to left, shift and right clicks.
        admin.clickSlot(slot(name), right, shift);
    }

    private void click(String name) {
        click(name, false, false);
    }

    /** Answers a chat prompt of the GUI; it reopens 5 ticks later. */
    private void answer(String text) {
        // A prompt closes the GUI, and the chat line is cancelled so it does not go out as chat; 7
        // ticks cover the 5-tick reopen.
        assertNull(admin.getOpenInventory());
        assertTrue(admin.chat(text).isCancelled());
        test.server.tick(7);
    }

    private YamlConfiguration saved() {
        // Read from disk each time, so only what was saved is seen.
        return YamlConfiguration.loadConfiguration(new File(test.dataFolder, "config.yml"));
    }

    @Test
    void opensSectionsGoesBackAndOffersCustomMobs() {
        assertEquals("§8AIDungeon Configuration", title());
        assertEquals(Material.ZOMBIE_SPAWN_EGG, item("Custom Mobs Configuration").getType());
        assertEquals(9, slot("Custom Mobs Configuration"));
        assertEquals(Material.BOOK, item("Scheduler").getType());

        click("Scheduler");
        assertEquals("§8AIDungeon: Scheduler", title());
        click("« Back");
        assertEquals("§8AIDungeon Configuration", title());
        click("Custom Mobs Configuration");
        assertEquals("§8Custom Mobs Configuration", title());
    }

    @Test
    void editsNumberAndStringAndSavesThem() {
        click("Scheduler");
        click("Periodiccheckminutes");
        // The plain, shift and right clicks together leave the value at 20, as the lore check
        // shows.
        click("Periodiccheckminutes", false, true);
        click("Periodiccheckminutes", true, false);
        assertTrue(item("Periodiccheckminutes").getItemMeta().getLore().contains("§7Value: §f20"));

        click("Dailyscantime");
        assertTrue(admin.getMessages().toString().contains("Type the new value in chat"));
        answer("04:30");
        assertEquals("§8AIDungeon: Scheduler", title());
        // Leaving the section without saving and coming back still shows both edits.
        click("« Back"); // and into the section again: its edits are kept until saved
        click("Scheduler");
        assertTrue(item("Periodiccheckminutes").getItemMeta().getLore().contains("§7Value: §f20"));
        assertTrue(item("Dailyscantime").getItemMeta().getLore().contains("§7Value: §f04:30"));
        click("Save Changes");
        assertTrue(admin.getMessages().toString().contains("Configuration saved successfully!"));
        assertEquals(20, saved().getInt("scheduler.periodicCheckMinutes"));
        assertEquals("04:30", saved().getString("scheduler.dailyScanTime"));
    }

    @Test
    void togglesBooleanEditsListAndSavesThem() {
        click("Themes");
        click("Usebiomethemes");
        // Clicking a boolean flips it; red wool shows it off, matching false in the saved file.
        assertEquals(Material.RED_WOOL, item("Usebiomethemes").getType());

        click("Options");
        assertEquals("§8Edit List: Options", title());
        click("+ Add Item");
        answer("wizard_tower");
        assertEquals(Material.PAPER, item("wizard_tower").getType());
        // Left-clicking a list item prompts for a replacement that takes its place, so
        // sunken_temple comes first in the saved list.
        click("ancient_temple");
        answer("sunken_temple");
        // A right click removes the item from the list.
        click("abandoned_mine", true, false);
        assertFalse(names().contains("abandoned_mine"));
        click("« Back");
        assertEquals("§8AIDungeon: Themes", title());
        click("Save Changes");

        YamlConfiguration saved = saved();
        assertFalse(saved.getBoolean("themes.useBiomeThemes"));
        // The saved list keeps the order: the replaced item in place, the removed one gone, the
        // added one at the end.
        assertEquals(List.of("sunken_temple", "haunted_mansion", "forgotten_laboratory", "cursed_crypt", "wizard_tower"),
                saved.getStringList("themes.options"));
    }
}
