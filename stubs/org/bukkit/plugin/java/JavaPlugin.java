// Stand-in for the Bukkit API (not the real library): the base of a plug-in's main class; the
// stand-in Server creates it from plugin.yml and hands it its name, folder and commands.
package org.bukkit.plugin.java;

import java.io.File;
import java.util.Map;
import java.util.logging.Handler;
import java.util.logging.Logger;

import org.bukkit.Server;
import org.bukkit.command.Command;
import org.bukkit.plugin.Plugin;

public abstract class JavaPlugin implements Plugin {
    private Server server;
    private File dataFolder;
    private Logger logger;
    private Map<String, Command> commands;

    public void init(Server server, File dataFolder, Handler logHandler, Map<String, Command> commands) {
        this.server = server;
        this.dataFolder = dataFolder;
        this.commands = commands;
        // Log records go only to the given handler, without the plug-in name prefix Bukkit adds.
        this.logger = Logger.getAnonymousLogger();
        logger.setUseParentHandlers(false);
        logger.addHandler(logHandler);
    }

    public void onEnable() {}

    public void onDisable() {}

    public Logger getLogger() { return logger; }

    public File getDataFolder() { return dataFolder; }

    public Server getServer() { return server; }

    /** The command of that name in plugin.yml, or null. */
    public Command getCommand(String name) { return commands.get(name); }
}
