/*
 * Builds a one-shot status report and sends it directly on the calling thread. Scheduler settings
 * are read from config with fallback defaults, 10 minutes and "03:00". The task scheduler supplies
 * the next periodic check time and the pending-location count, and the dungeon generator supplies
 * the dungeon count. A warning is appended when the configured interval is high.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bukkit.command.CommandSender;

public class StatusCommand extends SubCommand {
    private final AIDungeon plugin;
    
    public StatusCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }
    
    @Override
    public String getName() {
        return "status";
    }
    
    @Override
    public String getDescription() {
        return "Shows the status of dungeon generation";
    }
    
    @Override
    public String getUsage() {
        return "/aidungeon status";
    }
    
    @Override
    public String getPermission() {
        // A lower permission than the admin-only pending listing, so ordinary command users can
        // view this summary.
        return "aidungeon.command";
    }
    
    @Override
    public void execute(CommandSender sender, String[] args) {
        sender.sendMessage("§6§l===== AIDungeon Status =====");
        
        // Get the frequency of player checks
        int checkInterval = plugin.getConfigManager().getConfig().getInt("scheduler.periodicCheckMinutes", 10);
        String dailyScanTime = plugin.getConfigManager().getConfig().getString("scheduler.dailyScanTime", "03:00");
        
        sender.sendMessage("§eAutomatic player scan: §fEvery " + checkInterval + " minutes");
        sender.sendMessage("§eDaily world scan: §fAt " + dailyScanTime);
        
        // Get next check time
        Date nextScanTime = plugin.getTaskScheduler().getNextPeriodicCheckTime();
        // The pattern shows only the time of day, so a next check falling on the following day
        // shows just its clock time.
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss");
        
        // A null time from the scheduler is shown as "Unknown" rather than being formatted.
        if (nextScanTime != null) {
            sender.sendMessage("§eNext automatic scan: §f" + sdf.format(nextScanTime));
        } else {
            sender.sendMessage("§eNext automatic scan: §fUnknown");
        }
        
        // Get pending locations count
        int pendingCount = plugin.getTaskScheduler().getPendingLocationCount();
        sender.sendMessage("§ePending dungeon locations: §f" + pendingCount);
        
        // Get active dungeons
        int activeDungeons = plugin.getDungeonGenerator().getAllDungeons().size();
        // This counts every entry getAllDungeons returns, without the isCollapsed filter that
        // teleport tab completion applies.
        sender.sendMessage("§eActive dungeons: §f" + activeDungeons);
        
        // Show whether debug mode is enabled
        boolean debugEnabled = plugin.getConfigManager().getConfig().getBoolean("debug.enabled", false);
        sender.sendMessage("§eDebug mode: §f" + (debugEnabled ? "Enabled" : "Disabled"));
        
        // Add recommendation if check interval is too high
        if (checkInterval > 30) {
            // The warning appears only for intervals strictly above 30, so exactly 30 minutes
            // produces no warning.
            sender.sendMessage("§c⚠ The automatic scan interval is set to " + checkInterval + " minutes, which is quite high.");
            sender.sendMessage("§c⚠ Consider lowering it to 5-10 minutes for more frequent dungeon generation.");
        }
    }
    
    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // The command takes no arguments, so there is nothing to complete.
        return new ArrayList<>();
    }
}
