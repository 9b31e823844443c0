/*
 * Implements the plugin's /aidungeon command: onCommand lowercases the first argument, checks any
 * permission, argument count or player-only rule for that subcommand, and passes it to one private
 * handler, while onTabComplete offers the same subcommands filtered by the same permissions. The
 * handlers that take an id read live dungeons from the plugin's DungeonManager first and fall back
 * to SQL queries through the plugin's database manager when the id is not held in memory. Most
 * handlers return early with a message when the manager is not yet available; the pending list
 * queries the database directly and does not need it. Output is coloured chat text sent back to
 * the sender.
 */
package com.dortarel.aidungeon.commands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.dungeon.DungeonManager;
import com.dortarel.aidungeon.model.Dungeon;
import com.dortarel.aidungeon.model.Room;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.command.Command;
import org.bukkit.command.CommandExecutor;
import org.bukkit.command.CommandSender;
import org.bukkit.command.TabCompleter;
import org.bukkit.entity.Player;

public class CommandHandler implements CommandExecutor, TabCompleter {
    
    /**
     * Source of both the DungeonManager and the database manager; each handler asks for them at
     * call time, so a manager that becomes available later is picked up without rebuilding this
     * handler.
     */
    private final AIDungeon plugin;
    
    public CommandHandler(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    /**
     * Returns true on every path, including the usage and permission errors, so the server never
     * prints the command's default usage text; each branch reports its own errors instead.
     */
    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 0) {
            sendHelp(sender);
            return true;
        }
        
        // Lowercasing makes the subcommand case-insensitive, so "INFO" and "Info" both reach the
        // "info" case. The id arguments are passed on unchanged.
        String subCommand = args[0].toLowerCase();
        
        switch (subCommand) {
            case "help":
                sendHelp(sender);
                break;
                
            case "list":
                listDungeons(sender);
                break;
                
            case "info":
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /aidungeon info <dungeonId>");
                    return true;
                }
                showDungeonInfo(sender, args[1]);
                break;
                
            // "tp" falls through to "teleport". The permission check comes before the player
            // check, so a console without the permission is told about permission rather than
            // about being a player.
            case "teleport":
            case "tp":
                if (!sender.hasPermission("aidungeon.teleport")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                
                if (!(sender instanceof Player)) {
                    sender.sendMessage(ChatColor.RED + "This command can only be used by players.");
                    return true;
                }
                
                // The player check above guarantees the cast below succeeds.
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /aidungeon teleport <dungeonId>");
                    return true;
                }
                
                teleportToDungeon((Player) sender, args[1]);
                break;
                
            case "collapse":
                if (!sender.hasPermission("aidungeon.forcecollapse")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                
                if (args.length < 2) {
                    sender.sendMessage(ChatColor.RED + "Usage: /aidungeon collapse <dungeonId>");
                    return true;
                }
                
                forceDungeonCollapse(sender, args[1]);
                break;
                
            case "scan":
                if (!sender.hasPermission("aidungeon.forcescan")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                
                forceScan(sender);
                break;
                
            case "pending":
                if (!sender.hasPermission("aidungeon.admin")) {
                    sender.sendMessage(ChatColor.RED + "You don't have permission to use this command.");
                    return true;
                }
                
                listPendingLocations(sender);
                break;
                
            default:
                sender.sendMessage(ChatColor.RED + "Unknown subcommand. Type /aidungeon help for a list of commands.");
                break;
        }
        
        return true;
    }
    
    /**
     * Completes only the first two arguments. The first-argument list mirrors the permission
     * checks in onCommand, so a sender is never offered a subcommand it would be refused.
     */
    @Override
    public List<String> onTabComplete(CommandSender sender, Command command, String label, String[] args) {
        if (args.length == 1) {
            List<String> subCommands = new ArrayList<>(Arrays.asList("help", "list", "info"));
            
            if (sender.hasPermission("aidungeon.teleport")) {
                subCommands.add("teleport");
                subCommands.add("tp");
            }
            
            if (sender.hasPermission("aidungeon.forcecollapse")) {
                subCommands.add("collapse");
            }
            
            if (sender.hasPermission("aidungeon.forcescan")) {
                subCommands.add("scan");
            }
            
            if (sender.hasPermission("aidungeon.admin")) {
                subCommands.add("pending");
            }
            
            // Prefix match on the lowercased input. For example, "T" becomes "t" and yields
            // "teleport" and "tp" for a sender with aidungeon.teleport.
            return subCommands.stream()
                    .filter(s -> s.startsWith(args[0].toLowerCase()))
                    .collect(Collectors.toList());
        } else if (args.length == 2) {
            // Only these subcommands take a dungeon id, so only they get id suggestions. "scan"
            // and "pending" fall through to the null return.
            if (args[0].equalsIgnoreCase("info") || 
                args[0].equalsIgnoreCase("teleport") || 
                args[0].equalsIgnoreCase("tp") ||
                args[0].equalsIgnoreCase("collapse")) {
                
                DungeonManager dungeonManager = plugin.getDungeonManager();
                if (dungeonManager == null) {
                    return Collections.emptyList();
                }
                
                // Suggests only ids held in memory; dungeons that exist only in the database can
                // still be typed but are never offered. The ids are digits, so the case-sensitive
                // prefix match is harmless, and "1" matches 1, 12, 105 and so on.
                return dungeonManager.getActiveDungeons().keySet().stream()
                        .map(String::valueOf)
                        .filter(s -> s.startsWith(args[1]))
                        .collect(Collectors.toList());
            }
        }
        
        // A null return, unlike an empty list, lets Bukkit fall back to its default completion,
        // which is online player names.
        return null;
    }
    
    /**
     * Shows each restricted line only under the same permission node that onCommand checks, so the
     * help text never lists a command the sender cannot run.
     */
    private void sendHelp(CommandSender sender) {
        sender.sendMessage(ChatColor.GOLD + "===== AIDungeon Commands =====");
        sender.sendMessage(ChatColor.YELLOW + "/aidungeon help" + ChatColor.WHITE + " - Show this help message");
        sender.sendMessage(ChatColor.YELLOW + "/aidungeon list" + ChatColor.WHITE + " - List all discovered dungeons");
        sender.sendMessage(ChatColor.YELLOW + "/aidungeon info <dungeonId>" + ChatColor.WHITE + " - Show information about a specific dungeon");
        
        if (sender.hasPermission("aidungeon.teleport")) {
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon teleport <dungeonId>" + ChatColor.WHITE + " - Teleport to a dungeon entrance");
        }
        
        if (sender.hasPermission("aidungeon.forcecollapse")) {
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon collapse <dungeonId>" + ChatColor.WHITE + " - Force a dungeon to collapse");
        }
        
        if (sender.hasPermission("aidungeon.forcescan")) {
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon scan" + ChatColor.WHITE + " - Force a world scan for dungeons");
        }
        
        if (sender.hasPermission("aidungeon.admin")) {
            sender.sendMessage(ChatColor.YELLOW + "/aidungeon pending" + ChatColor.WHITE + " - List pending dungeon generation locations");
        }
    }
    
    private void listDungeons(CommandSender sender) {
        DungeonManager dungeonManager = plugin.getDungeonManager();
        if (dungeonManager == null) {
            sender.sendMessage(ChatColor.RED + "Dungeon manager is not initialized yet. Please try again in a few moments.");
            return;
        }
        
        // Lists only dungeons held in memory; ones stored only in the database do not appear here
        // but can still be looked up with info.
        Map<Integer, Dungeon> activeDungeons = dungeonManager.getActiveDungeons();
        
        if (activeDungeons.isEmpty()) {
            sender.sendMessage(ChatColor.YELLOW + "No dungeons have been discovered yet.");
            return;
        }
        
        sender.sendMessage(ChatColor.GOLD + "===== Discovered Dungeons =====");
        
        for (Map.Entry<Integer, Dungeon> entry : activeDungeons.entrySet()) {
            Dungeon dungeon = entry.getValue();
            
            // The switch expression has no default, so it must name every Status constant; adding
            // a constant to the enum stops this from compiling until it gets a case here and in
            // showDungeonInfo.
            String status = switch (dungeon.getStatus()) {
                case GENERATING -> ChatColor.GRAY + "Generating";
                case ACTIVE -> ChatColor.GREEN + "Active";
                case EXPLORED -> ChatColor.BLUE + "Explored";
                case COLLAPSING -> ChatColor.RED + "Collapsing";
                case COLLAPSED -> ChatColor.DARK_RED + "Collapsed";
            };
            
            sender.sendMessage(
                    ChatColor.YELLOW + "ID: " + ChatColor.WHITE + dungeon.getId() +
                    " | " + ChatColor.YELLOW + "Theme: " + ChatColor.WHITE + formatThemeName(dungeon.getTheme()) +
                    " | " + ChatColor.YELLOW + "Status: " + status +
                    " | " + ChatColor.YELLOW + "Location: " + ChatColor.WHITE +
                    dungeon.getXCoord() + ", " + dungeon.getYCoord() + ", " + dungeon.getZCoord() +
                    " in " + dungeon.getWorldName()
            );
        }
    }
    
    /**
     * Turns an underscore-separated theme into capitalised words. For example, "ancient_CRYPT"
     * splits into "ancient" and "CRYPT" and becomes "Ancient Crypt". Empty pieces from doubled,
     * leading or trailing underscores are skipped, so "_a__b_" gives "A B".
     */
    private String formatThemeName(String theme) {
        String[] words = theme.split("_");
        StringBuilder formatted = new StringBuilder();
        
        for (String word : words) {
            if (!word.isEmpty()) {
                formatted.append(Character.toUpperCase(word.charAt(0)))
                        .append(word.substring(1).toLowerCase())
                        .append(" ");
            }
        }
        
        // Each word is appended with a trailing space; trim removes the last one.
        return formatted.toString().trim();
    }
    
    /**
     * Resolves the dungeon from memory or, failing that, rebuilds it from the dungeons and rooms
     * tables. It then prints the shared details, and for a player it adds that player's own
     * progress row if one exists.
     */
    private void showDungeonInfo(CommandSender sender, String dungeonIdStr) {
        int dungeonId;
        try {
            dungeonId = Integer.parseInt(dungeonIdStr);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid dungeon ID. Must be a number.");
            return;
        }
        
        DungeonManager dungeonManager = plugin.getDungeonManager();
        if (dungeonManager == null) {
            sender.sendMessage(ChatColor.RED + "Dungeon manager is not initialized yet. Please try again in a few moments.");
            return;
        }
        
        Dungeon dungeon = dungeonManager.getDungeon(dungeonId);
        
        // Not in memory. The rebuilt Dungeon is used only for this display and is not handed back
        // to the manager.
        if (dungeon == null) {
            sender.sendMessage(ChatColor.YELLOW + "Looking up dungeon in database...");
            
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT * FROM dungeons WHERE id = ?")) {
                
                stmt.setInt(1, dungeonId);
                // The ResultSet is closed with its statement when the try block exits, as JDBC
                // requires, so it needs no try-with-resources of its own.
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    dungeon = new Dungeon();
                    dungeon.setId(rs.getInt("id"));
                    dungeon.setWorldName(rs.getString("world_name"));
                    dungeon.setBiomeType(rs.getString("biome_type"));
                    dungeon.setTheme(rs.getString("theme"));
                    dungeon.setXCoord(rs.getInt("x_coord"));
                    dungeon.setYCoord(rs.getInt("y_coord"));
                    dungeon.setZCoord(rs.getInt("z_coord"));
                    dungeon.setCreatedAt(rs.getTimestamp("created_at").toLocalDateTime());
                    // The status column must hold an exact Status constant name, because valueOf
                    // matches names case-sensitively and throws on anything else. The same holds
                    // for exploration_status below.
                    dungeon.setStatus(Dungeon.Status.valueOf(rs.getString("status")));
                    dungeon.setBossDefeated(rs.getBoolean("boss_defeated"));
                    
                    // Runs on the same connection, before it is closed. A dungeon with no room
                    // rows ends up with an empty list, so the room count below prints 0.
                    try (PreparedStatement roomStmt = conn.prepareStatement(
                            "SELECT * FROM rooms WHERE dungeon_id = ?")) {
                        
                        roomStmt.setInt(1, dungeonId);
                        ResultSet roomRs = roomStmt.executeQuery();
                        
                        List<Room> rooms = new ArrayList<>();
                        while (roomRs.next()) {
                            Room room = new Room();
                            room.setId(roomRs.getInt("id"));
                            room.setDungeonId(roomRs.getInt("dungeon_id"));
                            room.setRoomType(roomRs.getString("room_type"));
                            room.setXCoord(roomRs.getInt("x_coord"));
                            room.setYCoord(roomRs.getInt("y_coord"));
                            room.setZCoord(roomRs.getInt("z_coord"));
                            room.setWidth(roomRs.getInt("width"));
                            room.setHeight(roomRs.getInt("height"));
                            room.setLength(roomRs.getInt("length"));
                            room.setExplorationStatus(Room.ExplorationStatus.valueOf(roomRs.getString("exploration_status")));
                            
                            rooms.add(room);
                        }
                        
                        dungeon.setRooms(rooms);
                    }
                } else {
                    // Returning here skips all output below, which needs a dungeon.
                    sender.sendMessage(ChatColor.RED + "Dungeon with ID " + dungeonId + " not found.");
                    return;
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error fetching dungeon info: ", e);
                sender.sendMessage(ChatColor.RED + "Error fetching dungeon information from database.");
                // On a database error nothing else is printed. The player-progress section is
                // skipped as well, since it depends on the same lookup succeeding.
                return;
            }
        }
        
        sender.sendMessage(ChatColor.GOLD + "===== Dungeon #" + dungeon.getId() + " =====");
        sender.sendMessage(ChatColor.YELLOW + "Theme: " + ChatColor.WHITE + formatThemeName(dungeon.getTheme()));
        sender.sendMessage(ChatColor.YELLOW + "Biome: " + ChatColor.WHITE + dungeon.getBiomeType());
        sender.sendMessage(ChatColor.YELLOW + "Location: " + ChatColor.WHITE +
                dungeon.getXCoord() + ", " + dungeon.getYCoord() + ", " + dungeon.getZCoord() +
                " in " + dungeon.getWorldName());
        
        String status = switch (dungeon.getStatus()) {
            case GENERATING -> ChatColor.GRAY + "Generating";
            case ACTIVE -> ChatColor.GREEN + "Active";
            case EXPLORED -> ChatColor.BLUE + "Explored";
            case COLLAPSING -> ChatColor.RED + "Collapsing";
            case COLLAPSED -> ChatColor.DARK_RED + "Collapsed";
        };
        sender.sendMessage(ChatColor.YELLOW + "Status: " + status);
        
        sender.sendMessage(ChatColor.YELLOW + "Boss Defeated: " + ChatColor.WHITE +
                (dungeon.isBossDefeated() ? "Yes" : "No"));
        
        DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
        sender.sendMessage(ChatColor.YELLOW + "Created: " + ChatColor.WHITE +
                dungeon.getCreatedAt().format(formatter));
        
        sender.sendMessage(ChatColor.YELLOW + "Rooms: " + ChatColor.WHITE + dungeon.getRooms().size());
        // One decimal place, rounded. For example, 66.666 prints as "66.7%".
        sender.sendMessage(ChatColor.YELLOW + "Exploration: " + ChatColor.WHITE +
                String.format("%.1f%%", dungeon.getExplorationPercentage()));
        
        // Counts rooms per type. For example, rooms typed combat, combat and treasure give combat:
        // 2 and treasure: 1. groupingBy returns a HashMap, so the listing order is not fixed.
        Map<String, Long> roomTypes = dungeon.getRooms().stream()
                .collect(Collectors.groupingBy(Room::getRoomType, Collectors.counting()));
        
        sender.sendMessage(ChatColor.YELLOW + "Room Types: ");
        for (Map.Entry<String, Long> entry : roomTypes.entrySet()) {
            sender.sendMessage("  " + ChatColor.WHITE + entry.getKey() + ": " + entry.getValue());
        }
        
        // Only players have a UUID with progress rows; the console sees just the dungeon-wide
        // details.
        if (sender instanceof Player player) {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT * FROM player_progress WHERE player_uuid = ? AND dungeon_id = ?")) {
                
                stmt.setString(1, player.getUniqueId().toString());
                stmt.setInt(2, dungeonId);
                
                // No row means the player has never been tracked for this dungeon, and nothing
                // more is printed.
                ResultSet rs = stmt.executeQuery();
                if (rs.next()) {
                    double explorationPercent = rs.getDouble("exploration_percent");
                    String lastVisit = rs.getTimestamp("last_visit").toLocalDateTime().format(formatter);
                    
                    sender.sendMessage(ChatColor.GOLD + "Your progress: ");
                    sender.sendMessage(ChatColor.YELLOW + "Exploration: " + ChatColor.WHITE +
                            String.format("%.1f%%", explorationPercent));
                    sender.sendMessage(ChatColor.YELLOW + "Last Visit: " + ChatColor.WHITE + lastVisit);
                }
            } catch (SQLException e) {
                // Failures here are only logged, because the main dungeon details have already
                // been sent to the sender.
                plugin.getLogger().log(Level.SEVERE, "Error fetching player progress: ", e);
            }
        }
    }
    
    /**
     * Looks in memory first and otherwise in the database. The two paths choose the target
     * differently: the in-memory dungeon supplies its own entrance location, while the database
     * path uses the stored x, y and z as they are.
     */
    private void teleportToDungeon(Player player, String dungeonIdStr) {
        int dungeonId;
        try {
            dungeonId = Integer.parseInt(dungeonIdStr);
        } catch (NumberFormatException e) {
            player.sendMessage(ChatColor.RED + "Invalid dungeon ID. Must be a number.");
            return;
        }
        
        DungeonManager dungeonManager = plugin.getDungeonManager();
        if (dungeonManager == null) {
            player.sendMessage(ChatColor.RED + "Dungeon manager is not initialized yet. Please try again in a few moments.");
            return;
        }
        
        Dungeon dungeon = dungeonManager.getDungeon(dungeonId);
        
        if (dungeon == null) {
            // The database path reads only the world and coordinates it needs rather than
            // rebuilding a full Dungeon as showDungeonInfo does.
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT * FROM dungeons WHERE id = ?")) {
                
                stmt.setInt(1, dungeonId);
                ResultSet rs = stmt.executeQuery();
                
                if (rs.next()) {
                    String worldName = rs.getString("world_name");
                    int x = rs.getInt("x_coord");
                    int y = rs.getInt("y_coord");
                    int z = rs.getInt("z_coord");
                    
                    // A stored world name may refer to a world that is not currently loaded, and a
                    // Location needs a live World.
                    World world = Bukkit.getWorld(worldName);
                    if (world == null) {
                        player.sendMessage(ChatColor.RED + "World '" + worldName + "' does not exist or is not loaded.");
                        return;
                    }
                    
                    // The integer coordinates become doubles at the block's corner, and yaw and
                    // pitch start at zero.
                    Location entranceLocation = new Location(world, x, y, z);
                    player.teleport(entranceLocation);
                    player.sendMessage(ChatColor.GREEN + "Teleported to dungeon #" + dungeonId + " entrance.");
                } else {
                    player.sendMessage(ChatColor.RED + "Dungeon with ID " + dungeonId + " not found.");
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error teleporting to dungeon: ", e);
                player.sendMessage(ChatColor.RED + "Error teleporting to dungeon.");
            }
        } else {
            World world = Bukkit.getWorld(dungeon.getWorldName());
            if (world == null) {
                player.sendMessage(ChatColor.RED + "World '" + dungeon.getWorldName() + "' does not exist or is not loaded.");
                return;
            }
            
            Location entranceLocation = dungeon.getEntranceLocation(world);
            player.teleport(entranceLocation);
            player.sendMessage(ChatColor.GREEN + "Teleported to dungeon #" + dungeonId + " entrance.");
        }
    }
    
    /**
     * Checks the database only to confirm the id exists when it is not in memory; in both cases
     * the collapse itself is delegated to the DungeonManager.
     */
    private void forceDungeonCollapse(CommandSender sender, String dungeonIdStr) {
        int dungeonId;
        try {
            dungeonId = Integer.parseInt(dungeonIdStr);
        } catch (NumberFormatException e) {
            sender.sendMessage(ChatColor.RED + "Invalid dungeon ID. Must be a number.");
            return;
        }
        
        DungeonManager dungeonManager = plugin.getDungeonManager();
        if (dungeonManager == null) {
            sender.sendMessage(ChatColor.RED + "Dungeon manager is not initialized yet. Please try again in a few moments.");
            return;
        }
        
        Dungeon dungeon = dungeonManager.getDungeon(dungeonId);
        
        if (dungeon == null) {
            try (Connection conn = plugin.getDatabaseManager().getConnection();
                 PreparedStatement stmt = conn.prepareStatement(
                         "SELECT * FROM dungeons WHERE id = ?")) {
                
                stmt.setInt(1, dungeonId);
                ResultSet rs = stmt.executeQuery();
                
                // Only existence matters here, so no columns are read from the row.
                if (!rs.next()) {
                    sender.sendMessage(ChatColor.RED + "Dungeon with ID " + dungeonId + " not found.");
                    return;
                }
            } catch (SQLException e) {
                plugin.getLogger().log(Level.SEVERE, "Error checking dungeon existence: ", e);
                sender.sendMessage(ChatColor.RED + "Error checking dungeon existence.");
                return;
            }
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Initiating collapse of dungeon #" + dungeonId + "...");

        // Called for ids found in memory and for ids found only in the database alike. The success
        // message that follows is sent once this call returns and does not depend on any result
        // from it.
        dungeonManager.collapseDungeon(dungeonId);
        
        sender.sendMessage(ChatColor.GREEN + "Dungeon #" + dungeonId + " is now collapsing.");
    }
    
    /**
     * The final "completed" message is sent after the loop has called scanAroundPlayer for every
     * online player. If no one is online it is still sent, with no scan started.
     */
    private void forceScan(CommandSender sender) {
        DungeonManager dungeonManager = plugin.getDungeonManager();
        if (dungeonManager == null) {
            sender.sendMessage(ChatColor.RED + "Dungeon manager is not initialized yet. Please try again in a few moments.");
            return;
        }
        
        sender.sendMessage(ChatColor.YELLOW + "Initiating full world scan...");
        
        Bukkit.getScheduler().runTask(plugin, () -> { // the players are read on the main thread; each scan runs async
            for (Player player : Bukkit.getOnlinePlayers()) {
                dungeonManager.scanAroundPlayer(player);
            }
            
            sender.sendMessage(ChatColor.GREEN + "World scan completed!");
        });
    }
    
    /**
     * Reads the pending_locations table directly, oldest discovery first, and prints at most ten
     * rows followed by a count of the rest.
     */
    private void listPendingLocations(CommandSender sender) {
        try (Connection conn = plugin.getDatabaseManager().getConnection();
             PreparedStatement stmt = conn.prepareStatement(
                     "SELECT * FROM pending_locations ORDER BY discovered_at")) {
            
            ResultSet rs = stmt.executeQuery();
            
            // The first row is consumed here to test for emptiness, so the loop below is a
            // do-while that prints this row before it advances.
            if (!rs.next()) {
                sender.sendMessage(ChatColor.YELLOW + "No pending dungeon generation locations found.");
                return;
            }
            
            sender.sendMessage(ChatColor.GOLD + "===== Pending Dungeon Locations =====");
            
            int count = 0;
            do {
                int id = rs.getInt("id");
                String worldName = rs.getString("world_name");
                String biomeType = rs.getString("biome_type");
                int x = rs.getInt("x_coord");
                int z = rs.getInt("z_coord");
                String discoveredAt = rs.getTimestamp("discovered_at").toLocalDateTime()
                        .format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
                
                // The height is shown as "?" because only the x and z columns are read for a
                // pending location.
                sender.sendMessage(
                        ChatColor.YELLOW + "ID: " + ChatColor.WHITE + id +
                        " | " + ChatColor.YELLOW + "World: " + ChatColor.WHITE + worldName +
                        " | " + ChatColor.YELLOW + "Biome: " + ChatColor.WHITE + biomeType +
                        " | " + ChatColor.YELLOW + "Location: " + ChatColor.WHITE + x + ", ?, " + z +
                        " | " + ChatColor.YELLOW + "Discovered: " + ChatColor.WHITE + discoveredAt
                );
                
                count++;
                // Caps the output at ten rows and then counts the remaining rows without printing
                // them. For example, 14 rows print 10 followed by "... and 4 more locations."
                // Exactly 10 rows leave remaining at 0, so no trailing line is sent.
                if (count >= 10) {
                    int remaining = 0;
                    while (rs.next()) {
                        remaining++;
                    }
                    
                    if (remaining > 0) {
                        sender.sendMessage(ChatColor.YELLOW + "... and " + remaining + " more locations.");
                    }
                    
                    // Leaves the do-while at once; the counting loop has already exhausted the
                    // ResultSet, so the while condition must not run again.
                    break;
                }
            } while (rs.next());
            
        } catch (SQLException e) {
            // A database error after some rows have been printed leaves a partial list above the
            // error message.
            plugin.getLogger().log(Level.SEVERE, "Error listing pending locations: ", e);
            sender.sendMessage(ChatColor.RED + "Error listing pending locations.");
        }
    }
}
