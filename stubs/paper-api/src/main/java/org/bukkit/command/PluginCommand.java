// Stand-in for the Paper API (stubs/paper-api): a command declared in plugin.yml, with its executor and tab completer.
package org.bukkit.command;

import java.util.List;

import org.bukkit.plugin.java.JavaPlugin;

public class PluginCommand extends Command {
    private final JavaPlugin plugin;
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(String name, String usage, JavaPlugin plugin) { super(name, usage); this.plugin = plugin; }

    public JavaPlugin getPlugin() { return plugin; }
    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter completer) { this.completer = completer; }

    /** Runs the executor; when it returns false the usage line is sent, with <command> as the label. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        if (executor == null) return false;
        if (!executor.onCommand(sender, this, label, args) && !getUsage().isEmpty()) {
            for (String line : getUsage().replace("<command>", label).split("\n")) sender.sendMessage(line);
        }
        return true;
    }

    public List<String> tabComplete(CommandSender sender, String alias, String[] args) {
        return completer == null ? List.of() : completer.onTabComplete(sender, this, alias, args);
    }
}
