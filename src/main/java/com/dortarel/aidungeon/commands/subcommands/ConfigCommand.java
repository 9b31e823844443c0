/*
 * Handles /aidungeon config: "reload" as the second argument rereads config.yml through the config
 * manager, which also reapplies migration and upgrades and works from the console; otherwise
 * players get the configuration GUI and other senders get the usage.
 */
package com.dortarel.aidungeon.commands.subcommands;

import com.dortarel.aidungeon.AIDungeon;
import com.dortarel.aidungeon.commands.SubCommand;
import com.dortarel.aidungeon.gui.ConfigGUI;

import java.util.ArrayList;
import java.util.List;

import org.bukkit.command.CommandSender;
import org.bukkit.entity.Player;

/**
 * Opens the configuration GUI, or reloads config.yml from disk.
 */
public class ConfigCommand extends SubCommand {
    private final AIDungeon plugin;

    public ConfigCommand(AIDungeon plugin) {
        this.plugin = plugin;
    }

    @Override
    public String getName() {
        return "config";
    }

    @Override
    public String getDescription() {
        return "Opens the configuration GUI";
    }

    @Override
    public String getUsage() {
        return "/aidungeon config [reload]";
    }

    @Override
    public String getPermission() {
        return "aidungeon.admin";
    }

    @Override
    public void execute(CommandSender sender, String[] args) {
        // The second argument is compared case-insensitively, and any other word falls through to
        // opening the GUI.
        if (args.length > 1 && args[1].equalsIgnoreCase("reload")) {
            plugin.getConfigManager().reloadConfig();
            sender.sendMessage("§a[AIDungeon] Configuration reloaded from disk.");
        } else if (sender instanceof Player) {
            new ConfigGUI(plugin, (Player) sender).open();
        } else {
            sender.sendMessage("§c[AIDungeon] Only players can open the configuration GUI. Use " + getUsage());
        }
    }

    @Override
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        List<String> completions = new ArrayList<>();
        // Suggests "reload" only while the second word is being typed and is a prefix of it, e.g.
        // "re".
        if (args.length == 2 && "reload".startsWith(args[1].toLowerCase())) {
            completions.add("reload");
        }
        return completions;
    }
}
