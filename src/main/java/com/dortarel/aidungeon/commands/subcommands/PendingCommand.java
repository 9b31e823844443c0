/*
 * Handles the "pending" subcommand, which lists queued dungeon locations one page at a time. The
 * optional page number is parsed on the calling thread. All database work then runs in an
 * asynchronous scheduler task: it counts the rows in pending_locations, works out the page count
 * at five rows per page, and fetches the requested page with the newest scan first. Each reply,
 * whether the list, the empty-table notice, the out-of-range notice or the database-error notice,
 * is passed back to the main server thread with runTask before being sent. formatBiome turns the
 * raw biome column into display text.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.logging.Level;

import org.bukkit.command.CommandSender;

public class PendingCommand extends SubCommand {
    /**
     * Supplies the scheduler, the database manager and the logger used by execute.
     */
    private final AIDungeon plugin;
    
    public PendingCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "pending";
    }
    
    @Override
    public String getDescription() {
        return "Lists pending dungeon generation locations";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon pending [page]";
    }
    
    @Override
    public String getPermission() {
        return "aidungeon.admin";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        // Get page from args if provided, default to page 1
        int page = 1;
        // The page comes from args[1]. A missing argument keeps page 1, and a value below 1 is
        // clamped, so "0" or "-3" both become page 1.
        if (args.length >= 2) {
            try {
                page = Integer.parseInt(args[1]);
                if (page < 1) page = 1;
            } catch (NumberFormatException e) {
                sender.sendMessage("§c[AIDungeon] Invalid page number. Using page 1.");
                page = 1;
            }
        }
        
        // The lambda below can only capture an effectively final variable, and page is reassigned
        // above.
        final int finalPage = page;
        
        // Get pending locations from database
        plugin.getServer().getScheduler().runTaskAsynchronously(plugin, () -> {
            // The try-with-resources closes the connection when the task ends, including on the
            // early returns below.
            try (Connection conn = plugin.getDatabaseManager().getConnection()) {
                // Get total count
                int totalLocations = 0;
                try (PreparedStatement countStmt = conn.prepareStatement(
                        "SELECT COUNT(*) FROM pending_locations")) {
                    
                    try (ResultSet rs = countStmt.executeQuery()) {
                        if (rs.next()) {
                            // COUNT(*) yields a single row, and if no row comes back the total
                            // stays 0.
                            totalLocations = rs.getInt(1);
                        }
                    }
                }
                
                // With zero rows the page arithmetic below would give zero pages, so this case
                // replies early with its own message.
                if (totalLocations == 0) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        sender.sendMessage("§6[AIDungeon] There are no pending dungeon generation locations.");
                    });
                    return;
                }
                
                // Calculate pagination
                int locationsPerPage = 5;
                // The cast to double avoids integer division: 12 rows gives 12 / 5 = 2.4, which
                // rounds up to 3 pages instead of truncating to 2.
                int totalPages = (int) Math.ceil((double) totalLocations / locationsPerPage);
                
                // A page beyond the last one is reported and nothing else is sent. totalPages is
                // never reassigned, so the lambda can capture it.
                if (finalPage > totalPages) {
                    plugin.getServer().getScheduler().runTask(plugin, () -> {
                        sender.sendMessage("§c[AIDungeon] There are only " + totalPages + " pages of results.");
                    });
                    return;
                }
                
                // For example, page 3 gives offset 10, so the query returns rows 11 to 15 in
                // scan_time order.
                int offset = (finalPage - 1) * locationsPerPage;
                
                // Get locations for the current page
                List<String> messages = new ArrayList<>();
                // The header is the first entry, so a list of size 1 below means the page query
                // returned no rows.
                messages.add("§6§l===== Pending Dungeon Locations (Page " + finalPage + "/" + totalPages + ") =====");
                
                try (PreparedStatement stmt = conn.prepareStatement(
                        "SELECT * FROM pending_locations ORDER BY scan_time DESC LIMIT ? OFFSET ?")) {
                    
                    // Parameters bind by placeholder position: LIMIT first, then OFFSET.
                    stmt.setInt(1, locationsPerPage);
                    stmt.setInt(2, offset);
                    
                    try (ResultSet rs = stmt.executeQuery()) {
                        // Format for displaying dates
                        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                        
                        while (rs.next()) {
                            int id = rs.getInt("id");
                            String world = rs.getString("world");
                            int x = rs.getInt("x");
                            int z = rs.getInt("z");
                            String biome = rs.getString("biome");
                            // scan_time is read as a long and passed to Date, which treats it as
                            // milliseconds since the epoch. The query also sorts by this column.
                            long scanTime = rs.getLong("scan_time");
                            int attempts = rs.getInt("processing_attempts");
                            
                            // Format scan time
                            String timeString = sdf.format(new Date(scanTime));
                            
                            // Add location to the message list
                            messages.add(String.format("§e#%d: §f%s at (%d, %d) - %s - Scanned: %s - Attempts: %d",
                                    id, world, x, z, formatBiome(biome), timeString, attempts));
                        }
                    }
                }
                
                // Add a message if no locations were found on this page
                if (messages.size() == 1) {
                    // This is reached only when the page query produced no rows even though the
                    // page number was within the counted range.
                    messages.add("§7No pending locations found on this page.");
                }
                
                // Add pagination information
                if (totalPages > 1) {
                    // The navigation hint is added only when more than one page exists.
                    messages.add("§7Use §f/aidungeon pending <page> §7to view other pages.");
                }
                
                // Send all messages to the sender
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    // The list is finished before this task is scheduled, so the main thread only
                    // reads the complete list.
                    for (String message : messages) {
                        sender.sendMessage(message);
                    }
                });
                
            } catch (SQLException e) {
                // The stack trace goes to the server log, while the sender only gets a generic
                // message on the main thread.
                plugin.getLogger().log(Level.WARNING, "Database error retrieving pending locations", e);
                
                plugin.getServer().getScheduler().runTask(plugin, () -> {
                    sender.sendMessage("§c[AIDungeon] An error occurred while retrieving pending locations.");
                });
            }
        });
    }
    
    /**
     * Formats a biome name for display.
     * 
     * @param biome The biome name
     * @return The formatted biome name
     */
    private String formatBiome(String biome) {
        // Null or empty input returns "Unknown", which also keeps substring(0, 1) from throwing on
        // an empty string. Only the first character is uppercased, so "DARK_FOREST" becomes "D" +
        // "ark forest" = "Dark forest".
        if (biome == null || biome.isEmpty()) {
            return "Unknown";
        }
        
        // Capitalize first letter and replace underscores with spaces
        return biome.substring(0, 1).toUpperCase() + biome.substring(1).toLowerCase().replace("_", " ");
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // This subcommand offers no completions for its page argument.
        return new ArrayList<>();
    }
}
