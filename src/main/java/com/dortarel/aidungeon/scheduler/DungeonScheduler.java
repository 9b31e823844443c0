package com.dortarel.aidungeon.scheduler;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.config.ConfigManager;
import com.dortarel.aidungeon.dungeon.DungeonManager;

import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.bukkit.Bukkit;
import org.bukkit.World;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitTask;

/**
 * Manages scheduled tasks for dungeon detection
 */
public class DungeonScheduler {
    
    private final AIDungeon plugin;
    private final ConfigManager configManager;
    private final DungeonManager dungeonManager;
    
    private BukkitTask periodicCheckTask;
    private BukkitTask dailyScanTask;
    private BukkitTask pendingLocationsTask;
    
    /**
     * Constructor for DungeonScheduler
     * 
     * @param plugin The main plugin instance
     */
    public DungeonScheduler(AIDungeon plugin) {
        this.plugin = plugin;
        this.configManager = plugin.getConfigManager();
        this.dungeonManager = plugin.getDungeonManager();
    }
    
    /**
     * Starts all scheduled tasks
     */
    public void startSchedulers() {
        // Start the periodic check task
        int periodicCheckMinutes = configManager.getPeriodicCheckMinutes();
        // Minutes times 1200 ticks; for example, 15 minutes gives 18,000 ticks between checks.
        long periodicCheckTicks = (long) periodicCheckMinutes * 60 * 20; // Convert minutes to ticks
        
        periodicCheckTask = Bukkit.getScheduler().runTaskTimer(
            plugin,
            this::runPeriodicCheck,
            20 * 30, // Start after 30 seconds
            periodicCheckTicks
        );
        
        // Start daily full scan task
        scheduleDailyScan();
        
        // Start pending locations processor
        pendingLocationsTask = Bukkit.getScheduler().runTaskTimer(
            plugin,
            () -> dungeonManager.processPendingLocations(),
            20 * 60, // Start after 1 minute
            20 * 60 * 10 // Run every 10 minutes
        );
        
        plugin.getLogger().info("Dungeon schedulers have been started");
    }
    
    /**
     * Stops all scheduled tasks
     */
    public void stopSchedulers() {
        // A task is null until startSchedulers has run, so stopping before starting skips it.
        if (periodicCheckTask != null) {
            periodicCheckTask.cancel();
        }
        
        if (dailyScanTask != null) {
            dailyScanTask.cancel();
        }
        
        if (pendingLocationsTask != null) {
            pendingLocationsTask.cancel();
        }
        
        plugin.getLogger().info("Dungeon schedulers have been stopped");
    }
    
    /**
     * Schedules the daily full world scan
     */
    private void scheduleDailyScan() {
        LocalTime scheduledTime = configManager.getDailyScanTime();
        LocalDateTime now = LocalDateTime.now();
        
        // Calculate time until next scan
        LocalDateTime nextRun = now.with(scheduledTime);
        // When now equals the scheduled time exactly, the scan runs today with zero delay.
        if (now.isAfter(nextRun)) {
            nextRun = nextRun.plusDays(1);
        }
        
        // Convert to ticks (20 ticks = 1 second)
        long delayTicks = (nextRun.toLocalTime().toSecondOfDay() - now.toLocalTime().toSecondOfDay()) * 20;
        // Only the time of day is compared, so an earlier clock time comes out negative. For
        // example, scheduled 03:00 at 22:30 gives 10,800 − 81,000 = −70,200 s, which is −1,404,000
        // ticks. Adding 1,728,000 leaves 324,000 ticks, which is 4.5 hours.
        if (delayTicks < 0) {
            delayTicks += 24 * 60 * 60 * 20; // Add a full day if negative
        }
        
        // Schedule the daily scan
        dailyScanTask = Bukkit.getScheduler().runTaskTimer(
            plugin,
            this::runDailyFullScan,
            delayTicks,
            24 * 60 * 60 * 20 // 24 hours in ticks
        );
        
        // Integer division truncates to whole minutes; 324,000 ticks logs as 270.
        plugin.getLogger().info("Daily scan scheduled for " + scheduledTime + " (in " + (delayTicks / 20 / 60) + " minutes)");
    }
    
    /**
     * Runs the periodic check around online players
     */
    private void runPeriodicCheck() {
        plugin.getLogger().info("Running periodic dungeon scan around players...");
        
        // Run a scan around each online player
        for (Player player : Bukkit.getOnlinePlayers()) {
            dungeonManager.scanAroundPlayer(player);
        }
    }
    
    /**
     * Runs the daily full world scan
     */
    private void runDailyFullScan() {
        plugin.getLogger().info("Running daily full world scan...");
        
        // Get all worlds that should be scanned
        List<World> worldsToScan = new ArrayList<>();
        
        for (World world : Bukkit.getWorlds()) {
            // Skip worlds that should not have dungeons
            if (world.getEnvironment() != World.Environment.NORMAL && 
                !configManager.getConfig().getBoolean("generation.allowInOtherDimensions", false)) {
                continue;
            }
            
            worldsToScan.add(world);
        }
        
        // Schedule scans to spread the load over time (players are read on the main thread)
        Bukkit.getScheduler().runTask(plugin, () -> {
            // Control the scan rate to avoid severe performance impact
            int chunksPerBatch = 100;
            int ticksBetweenBatches = 20; // 1 second between batches
            
            for (World world : worldsToScan) {
                scanWorldOverTime(world, chunksPerBatch, ticksBetweenBatches);
            }
        });
    }
    
    /**
     * Scans a world's chunks over time to avoid lag spikes
     * 
     * @param world The world to scan
     * @param chunksPerBatch How many chunks to process per batch
     * @param ticksBetweenBatches How many ticks to wait between batches
     */
    private void scanWorldOverTime(World world, int chunksPerBatch, int ticksBetweenBatches) {
        plugin.getLogger().info("Scanning chunks in world: " + world.getName());
        
        // Scan around the players in the world
        for (Player player : world.getPlayers()) {
            // Get player's chunk coords
            int playerChunkX = player.getLocation().getBlockX() >> 4;
            int playerChunkZ = player.getLocation().getBlockZ() >> 4;
            
            // Scan in expanding rings around the player
            int maxRadius = 500 >> 4; // 500 block radius in chunks
            
            // Schedule ring scans with delay
            for (int radius = 0; radius <= maxRadius; radius++) {
                final int currentRadius = radius;
                // Each ring runs on its own later tick, so one player's area is spread over about
                // 31 seconds at 20 ticks apart.
                Bukkit.getScheduler().runTaskLater(plugin, () -> {
                    scanChunkRing(world, playerChunkX, playerChunkZ, currentRadius);
                }, radius * ticksBetweenBatches);
            }
        }
    }
    
    /**
     * Scans a ring of chunks at a specific distance from a center point
     */
    private void scanChunkRing(World world, int centerChunkX, int centerChunkZ, int radius) {
        // A radius-0 ring would be a single cell, so the centre chunk is processed directly.
        if (radius == 0) {
            // Special case for center chunk
            processChunk(world, centerChunkX, centerChunkZ);
            return;
        }
        
        // Scan the perimeter of the ring
        for (int x = -radius; x <= radius; x++) {
            for (int z = -radius; z <= radius; z++) {
                // Skip if not on the perimeter
                if (Math.abs(x) != radius && Math.abs(z) != radius) {
                    continue;
                }
                
                processChunk(world, centerChunkX + x, centerChunkZ + z);
            }
        }
    }
    
    /**
     * Processes a single chunk for potential dungeons
     */
    private void processChunk(World world, int chunkX, int chunkZ) {
        // Convert chunk coordinates to block coordinates at the corner of the chunk
        int blockX = chunkX << 4;
        // The left shift multiplies by 16; chunk −2 starts at block −32.
        int blockZ = chunkZ << 4;
        
        // Pick a random point within the chunk
        Random random = new Random();
        // The offset is 0 to 15, so the chosen point always falls inside this chunk.
        int x = blockX + random.nextInt(16);
        int z = blockZ + random.nextInt(16);
        
        // Load the chunk if it is not loaded yet
        if (!world.isChunkLoaded(chunkX, chunkZ)) {
            // Loading first means the point handed on lies in a loaded chunk.
            world.loadChunk(chunkX, chunkZ);
        }
        
        // Use the dungeon manager to process the chosen point (block coordinates, as its own scan passes them)
        dungeonManager.processChunk(world, x, z);
    }
}
