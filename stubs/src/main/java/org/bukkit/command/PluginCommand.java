// Stands in for the server API (org.bukkit), which no reachable registry serves; not the real server.
package org.bukkit.command;

/** A command declared in plugin.yml; the server hands it to the executor and tab completer set here. */
public class PluginCommand extends Command {

    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }
    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }
    public CommandExecutor getExecutor() { return executor; }
    public TabCompleter getTabCompleter() { return tabCompleter; }
}
