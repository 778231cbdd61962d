// Stand-in for the server API's PluginCommand: a command from plugin.yml, owned by its plugin.
package org.bukkit.command;

import org.bukkit.plugin.Plugin;

public final class PluginCommand extends Command {
    private final Plugin plugin;
    /**
     * Null until set; Bukkit instead defaults the executor to the owning plugin.
     */
    private CommandExecutor executor;
    private TabCompleter completer;

    public PluginCommand(Plugin plugin) {
        this.plugin = plugin;
    }

    public Plugin getPlugin() {
        return this.plugin;
    }

    public CommandExecutor getExecutor() {
        return this.executor;
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public TabCompleter getTabCompleter() {
        return this.completer;
    }

    public void setTabCompleter(TabCompleter completer) {
        this.completer = completer;
    }
}
