// Stand-in for the Bukkit API (not the real library): a command bound from plugin.yml.
package org.bukkit.command;

public class Command {
    private final String name;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name) { this.name = name; }

    public String getName() { return name; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    public CommandExecutor getExecutor() { return executor; }

    public TabCompleter getTabCompleter() { return tabCompleter; }
}
