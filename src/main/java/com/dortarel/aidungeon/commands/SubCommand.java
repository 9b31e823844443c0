package com.dortarel.aidungeon.commands;

import java.util.Collections;
import java.util.List;

import org.bukkit.command.CommandSender;

/**
 * A sub-command of /aidungeon, dispatched by CommandManager on its name.
 */
public abstract class SubCommand {

    /**
     * Must be lower case, because CommandManager lower-cases the typed name before looking it up.
     */
    public abstract String getName();

    public abstract String getDescription();

    public abstract String getUsage();

    /**
     * @return The permission a sender needs; CommandManager checks it before execute
     */
    public abstract String getPermission();

    /**
     * Runs the sub-command.
     * @param sender Who ran it
     * @param args The whole argument array; args[0] is the sub-command's name
     */
    public abstract void execute(CommandSender sender, String[] args);

    /**
     * @param sender Who is typing
     * @param args The whole argument array, the last one being typed
     * @return The completions of the last argument
     */
    public List<String> getTabCompletions(CommandSender sender, String[] args) {
        // When CommandManager calls this, args always holds at least two elements.
        return Collections.emptyList();
    }
}
