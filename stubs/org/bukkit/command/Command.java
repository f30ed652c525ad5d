// Stand-in for the Bukkit API (not the real library): a command bound from plugin.yml.
package org.bukkit.command;

import java.util.List;

public class Command {
    private final String name;
    private final List<String> aliases;
    private CommandExecutor executor;
    private TabCompleter tabCompleter;

    public Command(String name, List<String> aliases) { this.name = name; this.aliases = aliases; }

    public String getName() { return name; }

    public List<String> getAliases() { return aliases; }

    public void setExecutor(CommandExecutor executor) { this.executor = executor; }

    public void setTabCompleter(TabCompleter tabCompleter) { this.tabCompleter = tabCompleter; }

    public CommandExecutor getExecutor() { return executor; }

    public TabCompleter getTabCompleter() { return tabCompleter; }
}
