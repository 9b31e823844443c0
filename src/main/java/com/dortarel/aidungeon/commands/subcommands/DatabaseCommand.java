/*
 * Runs the /aidungeon database admin actions. The action word is checked against ACTIONS before
 * any connection is opened. One connection and statement then serve the whole switch and are
 * closed when it ends. Info and stats query through that statement, cleanup and validate hand off
 * to DatabaseManager and DatabaseSchemaManager, and backup copies the SQLite file. Any SQL or file
 * error ends the action and sends its message to the sender.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.database.DatabaseManager;
import com.dortarel.aidungeon.database.DatabaseSchemaManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * Database administration: info, stats, cleanup, backup and validate.
 */
public class DatabaseCommand extends SubCommand {
    /**
     * Also the tab-completion source, so suggestions appear in this order.
     */
    private static final List<String> ACTIONS = Arrays.asList("info", "stats", "cleanup", "backup", "validate");
    /**
     * Tables counted by stats; the names are concatenated into SQL, so only fixed names belong
     * here.
     */
    private static final String[] TABLES = {"dungeons", "rooms", "player_progress", "pending_locations", "processed_chunks",
            "quests", "quest_tasks", "entity_reports", "player_statistics", "dungeon_portals", "portal_usage", "dungeon_ratings"};
    private final AIDungeon plugin;

    public DatabaseCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "database";
    }

    @Override
    public String getDescription() {
        return "Manage the plugin database";
    }

    @Override
    public String getUsage() {
        return "/aidungeon database <info|stats|cleanup|backup|validate>";
    }

    @Override
    public String getPermission() {
        return "aidungeon.admin";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // With no second argument the action is blank and, like any unknown word, gets the usage
        // message.
        String action = args.length > 1 ? args[1].toLowerCase() : "";
        if (!ACTIONS.contains(action)) {
            sender.sendMessage("§c[AIDungeon] Usage: " + getUsage());
            return;
        }
        DatabaseManager database = plugin.getDatabaseManager();
        // For SQLite this connection holds the manager's lock until the try ends, so other threads
        // asking for a connection wait; this thread can still open more for cleanup or validate
        // because the lock is reentrant.
        try (Connection conn = database.getConnection(); Statement stmt = conn.createStatement()) {
            switch (action) {
                case "info":
                    sender.sendMessage("§6[AIDungeon] Database type: §f" + (database.isSQLite() ? "SQLite" : "MySQL"));
                    sender.sendMessage("§6[AIDungeon] Location: §f" + database.getLocation());
                    // The row with the highest id is taken as the current version; an empty
                    // db_version table shows "unknown".
                    try (ResultSet rs = stmt.executeQuery("SELECT version FROM db_version ORDER BY id DESC LIMIT 1")) {
                        sender.sendMessage("§6[AIDungeon] Schema version: §f" + (rs.next() ? rs.getString(1) : "unknown"));
                    }
                    break;
                case "stats":
                    sender.sendMessage("§6[AIDungeon] Database statistics:");
                    for (String table : TABLES) {
                        try (ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM " + table)) {
                            // COUNT(*) always returns one row, so the result of next() is not
                            // checked.
                            rs.next();
                            sender.sendMessage("§e" + table + ": §f" + rs.getInt(1));
                        }
                    }
                    break;
                case "cleanup":
                    sender.sendMessage(database.performCleanup() ? "§a[AIDungeon] Database cleanup complete."
                            : "§c[AIDungeon] Database cleanup failed; see the server log.");
                    break;
                case "backup":
                    if (!database.isSQLite()) {
                        sender.sendMessage("§e[AIDungeon] MySQL databases are backed up with the server's own dump tool (mysqldump).");
                        break;
                    }
                    File source = new File(database.getLocation());
                    // Strips a trailing ".db" and appends a timestamp, so "database.db" becomes
                    // "database-backup-<yyyyMMdd-HHmmss>.db" in the data folder.
                    File backup = new File(plugin.getDataFolder(), source.getName().replaceFirst("\\.db$", "")
                            + "-backup-" + new SimpleDateFormat("yyyyMMdd-HHmmss").format(new Date()) + ".db");
                    // Without copy options this throws an IOException if the target exists, which
                    // the catch below reports; the held SQLite connection keeps other users of
                    // this manager waiting during the copy.
                    Files.copy(source.toPath(), backup.toPath());
                    sender.sendMessage("§a[AIDungeon] Database backed up to " + backup.getName());
                    break;
                default:
                    // Only "validate" reaches default, since the action was already checked
                    // against ACTIONS; an empty list means nothing needed repair.
                    List<String> repairs = new DatabaseSchemaManager(plugin, database).validateSchema();
                    sender.sendMessage(repairs.isEmpty() ? "§a[AIDungeon] Database schema is valid."
                            : "§e[AIDungeon] Schema repaired: §f" + String.join(", ", repairs));
            }
        } catch (SQLException | IOException e) {
            sender.sendMessage("§c[AIDungeon] Database " + action + " failed: " + e.getMessage());
        }
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        if (args.length == 2) {
            // Matches by prefix on the second word only, e.g. "s" offers "stats".
            ACTIONS.stream().filter(a -> a.startsWith(args[1].toLowerCase())).forEach(completions::add);
        }
        return completions;
    }
}
